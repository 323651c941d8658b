/*
 * Carries one direction code, ACTION_NEXT (0) or ACTION_PREV (1). Other values are accepted as
 * given.
 */
package com.mirero.eyesfreereader.Events;

public class NextPreviousArticleEvent {
	public static final int ACTION_NEXT = 0;
	public static final int ACTION_PREV = 1;
	private int mEventAction;

	public NextPreviousArticleEvent(int action) {
		this.mEventAction = action;
	}

	public int getEventAction() {
		return mEventAction;
	}
}
