/*
 * Pairs an id with a name, and toString returns only the name, so anything that renders items
 * through toString shows the name while getId carries the id.
 */
package com.dalrerix.cfbookreader.c;

/**
 * A country of the sign-up form: the server's id, sent with the form, and the name, shown in the
 * spinner.
 */
public class CountryItem {

	private String id;
	private String name;

	public CountryItem(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return name;
	}
}
