package com.mirero.eyesfreereader;

import android.content.Context;
import android.content.Intent;

public class ReaderActivityBook extends BaseReaderActivity {
    @Override
    void addToHistory(String url) {

    }

    @Override
    protected History.DataType getDataType() {
        return History.DataType.BOOK;
    }

    /**
     * For books EXTRA_TEXT holds the content id passed straight to the reader, not a URL to parse.
     */
    private void processBookIntent(Intent intent) {
        String link = intent.getStringExtra(Intent.EXTRA_TEXT);
        showReadAloudFragment(link);
    }

    @Override
    protected void processIntent(Intent intent) {
        processBookIntent(intent);
    }

    public static Intent newIntent(Context activity, String contentId, String title) {
        Intent i = new Intent(activity, ReaderActivityBook.class);
        i = BaseReaderActivity.newIntent(i, contentId, title);
        return i;
    }
}
