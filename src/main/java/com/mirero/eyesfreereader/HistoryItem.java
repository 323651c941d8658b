/*
 * Holds one saved article entry: its URL, title, two timestamps and an int text position, all
 * changeable through setters. Equality and hashing use only the URL, so two items with different
 * titles or dates but the same URL count as the same entry in lists and hash collections.
 */
package com.mirero.eyesfreereader;

public class HistoryItem {
    private String mUrl;
    private String mTitle;
    private long mDate;
    private long mBookmarkedDate;
    private int mTextIndex;

    public HistoryItem(String url,String title,long date,long bookmarkDate, int textIndex) {
        mUrl=url;
        mTitle=title;
        mDate=date;
        mBookmarkedDate=bookmarkDate;
        mTextIndex=textIndex;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long date){
        mDate=date;
    };

    public long getBookmarkedDate() {
        return mBookmarkedDate;
    }

    public void setBookmarkedDate(long bookmarkedDate) {
        mBookmarkedDate=bookmarkedDate;
    }

    public int getTextIndex() {
        return mTextIndex;
    }

    public void setTextIndex(int index) {
        mTextIndex=index;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj!=null && obj.getClass()==HistoryItem.class) {
            return ((HistoryItem)obj).getUrl().equals(getUrl());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the URL alone.
        return getUrl().hashCode();
    }

    public void setTitle(String title) {
        mTitle=title;
    }

    /**
     * Changing the URL changes equals and hashCode, so an item should not be altered while it sits
     * in a hash-based collection.
     */
    public void setUrl(String url) {
        mUrl=url;
    }
}
