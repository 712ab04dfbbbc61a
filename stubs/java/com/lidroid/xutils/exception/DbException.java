// Stand-in for the xUtils 2 library: DbException, the checked exception of DbUtils.
package com.lidroid.xutils.exception;

public class DbException extends Exception {

	public DbException() {
		super();
	}

	public DbException(String message) {
		super(message);
	}

	public DbException(String message, Throwable cause) {
		super(message, cause);
	}

	public DbException(Throwable cause) {
		super(cause);
	}
}
