/*
 * Immutable pair built by BookDatabase.getChaptersFor from a row's _key and name; getId returns
 * that key, not the server_id column.
 */
package model;

/**
 * A chapter of the book as BookDatabase stores it: its own key, under which its subchapters and
 * pages are found, and its title.
 */
public class Chapter {

	private String id;
	private String name;

	public Chapter(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
