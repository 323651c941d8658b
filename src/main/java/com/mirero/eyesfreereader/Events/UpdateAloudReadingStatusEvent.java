/*
 * Immutable snapshot of the read-aloud state. It holds busy and playing flags, whether next and
 * previous pieces exist, the piece count, the current piece number, an end-of-playback flag and
 * the offered locales. The constructor stores the locale list reference as given, so later changes
 * to that list show through getAvailableLocales.
 */
package com.mirero.eyesfreereader.Events;

import java.util.ArrayList;
import java.util.Locale;

public class UpdateAloudReadingStatusEvent {
	private boolean mIsProcessing;
	private boolean mIsPlaying;
	private boolean mHaveNext;
	private boolean mHavePrev;
	private int mTextPiecesCount;
	private int mCurrentTextPieceNumber;
	private boolean mIsFinishedPlayback;
	private ArrayList<Locale> mAvailableLocales;
	
	public UpdateAloudReadingStatusEvent(boolean isProcessing,
			boolean isPlaying, boolean haveNext, boolean havePrev,
			int textPiecesCount, int currentTextPieceNumber,
			boolean isFinishedPlayback, ArrayList<Locale> availableLocales) {
		this.mIsProcessing = isProcessing;
		this.mIsPlaying = isPlaying;
		this.mHaveNext = haveNext;
		this.mHavePrev = havePrev;
		this.mTextPiecesCount = textPiecesCount;
		this.mCurrentTextPieceNumber = currentTextPieceNumber;
		this.mIsFinishedPlayback = isFinishedPlayback;
		this.mAvailableLocales = availableLocales;
	}
	public boolean isProcessing() {
		return mIsProcessing;
	}
	public boolean isPlaying() {
		return mIsPlaying;
	}
	public boolean isHaveNext() {
		return mHaveNext;
	}
	public boolean isHavePrev() {
		return mHavePrev;
	}
	public int getTextPiecesCount() {
		return mTextPiecesCount;
	}
	public int getCurrentTextPieceNumber() {
		return mCurrentTextPieceNumber;
	}
	public boolean isFinishedPlayback() {
		return mIsFinishedPlayback;
	}
	
	public ArrayList<Locale> getAvailableLocales() {
		return mAvailableLocales;
	}
	
	/**
	 * Includes only the processing and playing flags and leaves the other fields out.
	 */
	@Override
	public String toString() {
		return "mIsProcessing: " + mIsProcessing + "mIsPlaying: " + mIsPlaying;
	}
}
