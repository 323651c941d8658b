/*
 * Event carrying a single long time value, set once at construction.
 */
package com.mirero.eyesfreereader.Events;

public class MediabuttonTimeEvent {

	long mTime;

	public MediabuttonTimeEvent(long time) {
		mTime = time;
	}

	public long getTime() {
		return mTime;
	}
}
