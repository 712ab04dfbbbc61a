// Stands in for the app's missing pair holder (a name and a value of a request parameter for HttpRequest).
package com.fennovel.app.common;

public class TwoValues<A, B> {
	public A mFirst;
	public B mSecond;

	public TwoValues(A first, B second) {
		mFirst = first;
		mSecond = second;
	}
}
