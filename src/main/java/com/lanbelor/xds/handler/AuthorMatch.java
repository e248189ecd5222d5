/*
 * Immutable outcome of comparing an organisation id with author institutions; the no-argument
 * constructor gives the no-match result with a null author.
 */
package com.lanbelor.xds.handler;

/**
 * The result of comparing an organisation id with author institutions: whether one matched, and which.
 */
public class AuthorMatch {

	private final boolean matched;
	private final String author;

	/** no match */
	public AuthorMatch() {
		this(false, null);
	}

	public AuthorMatch(boolean matched, String author) {
		this.matched = matched;
		this.author = author;
	}

	public boolean isTrue() {
		return matched;
	}

	/** the matching author institution (XON), or null */
	public String getAuthor() {
		return author;
	}
}
