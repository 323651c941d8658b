/*
 * Immutable event holding a single page number, set once at construction.
 */
package com.mirero.eyesfreereader.Events;

public class GoToBookPageNumberEvent {
	private int mPageNumber;

	public GoToBookPageNumberEvent(int pageNumber) {
		this.mPageNumber = pageNumber;
	}

	public int getPageNumber() {
		return mPageNumber;
	}
}
