/*
 * Holds a value or an exception; each constructor sets one field, leaving the other null.
 */
package com.dalrerix.cfbookreader.c;

public class AsyncResult<T> {

	private Exception exception;
	private T value;

	public AsyncResult(Exception exception) {
		this.exception = exception;
	}

	public AsyncResult(T value) {
		this.value = value;
	}

	public Exception getException() {
		return this.exception;
	}

	public T getValue() {
		return this.value;
	}
}
