// Stands in for the app's missing server reply model: {"code":0,"msg":"","data":...}.
package com.fennovel.app.entitys;

public class PackageModel<T> {

	public int code;
	public T data;
	public String msg;

}
