/*
 * Reader screen for books and documents. When opened with a document URI, it copies the content
 * into the books folder under the provider's display name and adds that name to History as a book.
 * The reader fragment is then shown with that name; without a URI it uses EXTRA_TEXT as is.
 * addToHistory is empty here because books are recorded through addBook.
 */
package com.mirero.eyesfreereader;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;

public class ReaderActivityBook extends BaseReaderActivity {
    /**
     * Left empty because processBookIntent records books with addBook.
     */
    @Override
    void addToHistory(String url) {

    }

    @Override
    protected History.DataType getDataType() {
        return History.DataType.BOOK;
    }

    /**
     * For books EXTRA_TEXT holds the content id passed straight to the reader, not a URL to parse.
     * A document opened with the app is first copied into the books folder under its own name.
     */
    private void processBookIntent(Intent intent) {
        String link = intent.getStringExtra(Intent.EXTRA_TEXT);
        Uri document = intent.getData();
        if (document != null) {
            // Last path segment is the fallback name when the provider gives no display name.
            link = document.getLastPathSegment();
            Cursor cursor = getContentResolver().query(document, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getString(0) != null) {
                    link = cursor.getString(0);
                }
                cursor.close();
            }
            try {
                // The copy runs on the calling thread and saveEpub closes the stream; if
                // openInputStream throws, addBook is skipped but the reader is still shown with
                // the name.
                OfflineArticleHandler.getInstance(this).saveEpub(getContentResolver().openInputStream(document), link);
                History.getInstance().addBook(link);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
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
