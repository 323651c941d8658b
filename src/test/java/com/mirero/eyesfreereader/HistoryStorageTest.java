/*
 * Checks History's ordering, removal and reading-position rules, along with DataBaseHelper's
 * merging of rows and its upgrade of an old database. Most tests act on History.getInstance(),
 * then call restartApp() and fetch the instance again. That way each rule is checked both in
 * memory and after reloading from storage. The article URLs are never fetched; only their strings
 * are stored.
 */
package com.mirero.eyesfreereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.mirero.eyesfreereader.History.DataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HistoryStorageTest extends AppTestCase {
    private static final String A = "http://example.com/a";
    private static final String B = "http://example.com/b";
    private static final String C = "http://example.com/c";

    /**
     * Keeps the order of the items, so asserts on the returned list check ordering as well as
     * membership.
     */
    private static List<String> urls(List<HistoryItem> items) {
        List<String> urls = new ArrayList<>();
        for (HistoryItem item : items) {
            urls.add(item.getUrl());
        }
        return urls;
    }

    @Test
    public void historyIsNewestReadFirstAndBookmarksNewestSavedFirst() {
        // The sequence is A read, B saved, C read, A saved. History lists only read items, newest
        // first, giving [C, A]. Bookmarks list saved items newest first, giving [A, B], and B
        // never shows in history.
        History history = History.getInstance();
        history.addToHistory(A, "A");
        pause();
        history.addToBookmarks(B);
        pause();
        history.addToHistory(C, "C");
        pause();
        history.addToBookmarks(A);

        // Run 0 checks the live instance. Run 1 checks the instance rebuilt after the restart at
        // the end of run 0.
        for (int run = 0; run < 2; run++) {
            history = History.getInstance();
            assertEquals(Arrays.asList(C, A), urls(history.getData(DataType.HISTORY)));
            assertEquals(Arrays.asList(A, B), urls(history.getData(DataType.BOOKMARKED)));
            restartApp();
        }
    }

    @Test
    public void articlesNeitherReadNorSavedAreDropped() {
        History history = History.getInstance();
        history.addToHistory(A, "A");
        pause();
        history.addToBookmarks(A);
        pause();
        // A stays because it is still bookmarked, though the history list no longer shows it.
        history.removeFromHistory(A);
        assertTrue(history.isBookmarked(A));
        assertTrue(history.getHistory().isEmpty());

        history.addToBookmarks(B);
        pause();
        // B was only bookmarked, so unbookmarking leaves it neither read nor saved. The item is
        // then gone, in memory and after the restart.
        history.removeFromBookmarks(B);
        assertNull(history.getItemByUrl(B));
        restartApp();
        assertNull(History.getInstance().getItemByUrl(B));
        // The kept bookmark reloads with date -1, the value its stored row carries once it is out
        // of the read history.
        assertEquals(-1, History.getInstance().getItemByUrl(A).getDate());
    }

    @Test
    public void readingPositionsAreKeptPerArticleAndPerBook() {
        History history = History.getInstance();
        history.addToHistory(A, "A");
        history.addBook("book.txt");
        pause();
        history.setLastListenedText(DataType.HISTORY, A, 7);
        history.setLastListenedText(DataType.BOOK, "book.txt", 3);
        restartApp();
        history = History.getInstance();
        // Each position is kept per kind of entry and per key. B, a URL never added, reads as
        // index 0.
        assertEquals(7, history.getCurrentTextIndex(DataType.HISTORY, A));
        assertEquals(3, history.getCurrentTextIndex(DataType.BOOK, "book.txt"));
        assertEquals(0, history.getCurrentTextIndex(DataType.HISTORY, B));
    }

    @Test
    public void articlesAreUpdatedByUrlWithoutLosingTheirTitle() {
        DataBaseHelper database = DataBaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // Going by the asserts, the HistoryItem arguments are URL, title, read date, bookmark date
        // and text index. This second update uses the same URL and a null title. It replaces date
        // 10 with 20, bookmark date -1 with 30 and index 0 with 4, but keeps "Title", all in one
        // row.
        database.updateArticle(new HistoryItem(A, "Title", 10, -1, 0));
        database.updateArticle(new HistoryItem(A, null, 20, 30, 4));

        List<HistoryItem> rows = database.getHistory();
        assertEquals(1, rows.size());
        assertEquals("Title", rows.get(0).getTitle());
        assertEquals(20, rows.get(0).getDate());
        assertEquals(30, rows.get(0).getBookmarkedDate());
        assertEquals(4, rows.get(0).getTextIndex());
    }

    @Test
    public void aVersionOneDatabaseGetsItsBooksTable() {
        Context context = RuntimeEnvironment.getApplication();
        // Lets pending app work finish and closes the helper, so the database file can be deleted
        // and rebuilt by hand.
        waitForAppThreads();
        DataBaseHelper.getInstance(context).close();
        context.deleteDatabase("ArticleReader.db");
        // Builds a version-1 file by hand: only the article table, one row with date 5 and no
        // bookmark date, and the database version set to 1, so the next open finds version 1.
        SQLiteDatabase version1 = context.openOrCreateDatabase("ArticleReader.db", Context.MODE_PRIVATE, null);
        version1.execSQL(DataBaseHelper.SQL_CREATE_ARTICLE_TABLE);
        version1.execSQL("INSERT INTO articles (url, title, date) VALUES (?, ?, ?)", new Object[]{A, "A", 5});
        version1.setVersion(1);
        version1.close();

        restartApp();
        // The old article survives the reopen, and a book can be added and reloaded, so the books
        // table now exists. The old row, lacking a bookmark date, reads as not bookmarked.
        assertEquals(A, History.getInstance().getHistory().get(0).getUrl());
        History.getInstance().addBook("book.txt");
        restartApp();
        assertEquals("book.txt", History.getInstance().getBooks().get(0).getFileName());
        assertFalse(History.getInstance().isBookmarked(A));
    }
}
