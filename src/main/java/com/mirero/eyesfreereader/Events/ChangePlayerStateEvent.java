/*
 * Carries one int player command, meant to be one of the five constants here, from PLAY_STOP (0)
 * to STOP (4). The constructor does not check the value.
 */
package com.mirero.eyesfreereader.Events;

public class ChangePlayerStateEvent {
	public static final int PLAY_STOP = 0;
	public static final int NEXT = 1;
	public static final int PREV = 2;
	public static final int PLAY = 3;
	public static final int STOP = 4;
	
	int mState;

	public ChangePlayerStateEvent(int state) {
		mState = state;
	}
	
	public int getState() {
		return mState;
	}
}
