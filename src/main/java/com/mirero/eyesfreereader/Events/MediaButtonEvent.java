/*
 * Wraps one Android KeyEvent. The int constants repeat the command codes of
 * ChangePlayerStateEvent, but an instance stores only the key event.
 */
package com.mirero.eyesfreereader.Events;

import android.view.KeyEvent;

public class MediaButtonEvent {
		public static final int PLAY_STOP = 0;
		public static final int NEXT = 1;
		public static final int PREV = 2;
		public static final int PLAY = 3;
		public static final int STOP = 4;
		private KeyEvent mKeyEvent;

	    public MediaButtonEvent(KeyEvent keyEvent) {
	        mKeyEvent = keyEvent;
	    }

	    public KeyEvent getKeyEvent() {
	        return mKeyEvent;
	    }
}
