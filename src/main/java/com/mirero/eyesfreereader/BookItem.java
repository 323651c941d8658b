/*
 * Holds one imported book's file name, title, date and text index. Two items are equal exactly
 * when their file names are equal.
 */
package com.mirero.eyesfreereader;

public class BookItem {
    private String mFileName;
    private int mTextIndex;
    private String mTitle;
    private long mDate;

    public BookItem(String fileName, String title, long time, int textIndex) {
        this.mFileName = fileName;
        this.mTitle = title;
        this.mDate = time;
        this.mTextIndex = textIndex;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getTitle() {
        return mTitle;
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long time) {
        this.mDate = time;
    }

    public int getTextIndex() {
        return mTextIndex;

    }

    public void setTextIndex(int textIndex) {
        this.mTextIndex = textIndex;
    }

    /**
     * Title, date and index are ignored, and a subclass instance never equals a BookItem. hashCode
     * also uses the file name, so calling setFileName while the item sits in a hash-based set or
     * map makes it unreachable there.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == BookItem.class && ((BookItem) o).getFileName().equals(this.getFileName());
    }

    @Override
    public int hashCode() {
        return this.getFileName().hashCode();
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }
}
