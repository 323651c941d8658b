/*
 * Pairs a list of text pieces with the index to scroll to. ArticlePresenterHelper fills it with
 * the reader's texts and its current piece number.
 */
package com.mirero.eyesfreereader.Events;

import java.util.List;

public class ShowTextEvent {

	private List<String> mTexts;
	private int mTextIndexToScrollTo;
	public ShowTextEvent(List<String> texts, int textIndexToScrollTo) {
		this.mTexts = texts;
		this.mTextIndexToScrollTo = textIndexToScrollTo;
	}
	public List<String> getTexts() {
		return mTexts;
	}
	public int getTextIndexToScrollTo() {
		return mTextIndexToScrollTo;
	}
}
