/*
 * Drives the Books tab of the main screen end to end: books put into History show up as list rows,
 * rows open the book reader, the overflow menu deletes books, and a document opened from outside
 * is imported and later listed. booksTab() is the shared entry point. It launches the main screen,
 * dismisses the tutorial and pages to the Books list before any row is read. Tests that seed
 * History call restartApp() before looking at the list, and check that changes persist by
 * restarting again.
 */
package com.mirero.eyesfreereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BooksTest extends AppTestCase {

    /**
     * Clicks the tutorial's dismiss button first, then moves the pager to page 1, the second tab,
     * which MainActivityTest shows is titled Books. idle() lets the page settle before rows are
     * looked up.
     */
    private static MainActivity booksTab() {
        MainActivity activity = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        activity.findViewById(R.id.tutorial_got_it).performClick();
        ((ViewPager) activity.findViewById(R.id.activity_main_view_pager)).setCurrentItem(1);
        idle();
        return activity;
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.fragment_books_recyclerview);
    }

    /**
     * Overwrites the file with the text in the platform default charset, and the writer is closed
     * even when writing fails. ReaderBookTest uses it to place book files.
     */
    static void write(File file, String text) throws IOException {
        try (Writer writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    @Test
    public void booksTabListsBooksByTitleOrFileNameAndOpensThem() {
        // novel.epub gets a title and notes.txt none. notes.txt is added after the pause, and the
        // asserts expect it on row 0. So the list runs newest first and shows a title where one is
        // set, else the file name.
        History.getInstance().addBook("novel.epub");
        History.getInstance().updateBookTitle("novel.epub", "A Novel");
        pause();
        History.getInstance().addBook("notes.txt");
        restartApp();

        MainActivity activity = booksTab();
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertEquals("A Novel", text(row(activity, R.id.fragment_books_recyclerview, 1), R.id.item_book_title_text));
        assertEquals("notes.txt", text(row(activity, R.id.fragment_books_recyclerview, 0), R.id.item_book_title_text));

        // Tapping the title of row 0 must start the book reader with the file name, not the shown
        // title, as EXTRA_TEXT.
        row(activity, R.id.fragment_books_recyclerview, 0).findViewById(R.id.item_book_title_text).performClick();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivityBook.class.getName(), reader.getComponent().getClassName());
        assertEquals("notes.txt", reader.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deletingBooksOneAfterAnother() {
        assertEquals("No books yet", stateTitle(booksTab(), R.id.books_fragment_state_view));
        // Added in the order third, second, first, so row 0 should be first.txt, then second.txt
        // once first.txt is deleted.
        String[] books = {"third.txt", "second.txt", "first.txt"};
        for (String book : books) {
            History.getInstance().addBook(book);
            pause();
        }
        restartApp();

        MainActivity activity = booksTab();
        // Each pass deletes whatever sits on row 0 through its overflow popup, so the remaining
        // rows shift up before the next pass checks row 0 again.
        for (String book : new String[]{"first.txt", "second.txt"}) {
            assertEquals(book, text(row(activity, R.id.fragment_books_recyclerview, 0), R.id.item_book_title_text));
            row(activity, R.id.fragment_books_recyclerview, 0).findViewById(R.id.item_book_overflow).performClick();
            clickPopupItem(R.id.item_book_overflow_delete);
        }
        assertEquals(1, list(activity).getChildCount());
        assertEquals("third.txt", text(row(activity, R.id.fragment_books_recyclerview, 0), R.id.item_book_title_text));
        // After a restart History still holds one book, so the deletions reached storage and not
        // just the adapter.
        restartApp();
        assertEquals(1, History.getInstance().getBooks().size());
    }

    @Test
    public void openingADocumentImportsItAsABookAndReadsIt() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File download = new File(context.getCacheDir(), "story.txt");
        write(download, "Once upon a time there was a story that was read aloud.");
        // An ACTION_VIEW of a plain text file must resolve, through the app's declared filters, to
        // the book reader.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(download), "text/plain");
        ResolveInfo reader = context.getPackageManager().resolveActivity(view, 0);
        assertEquals(ReaderActivityBook.class.getName(), reader.activityInfo.name);

        ReaderActivityBook activity = launch(ReaderActivityBook.class, view.setClassName(context, reader.activityInfo.name)).get();
        // The title line reads "Page ..." only once the book is loaded. A one-paragraph text is a
        // single page named after the file.
        waitUntil(() -> text(activity.getWindow().getDecorView(), R.id.article_title).startsWith("Page"));
        assertEquals("Page 1 / 1 story.txt", text(activity.getWindow().getDecorView(), R.id.article_title));
        assertTrue(OfflineArticleHandler.getInstance(context).getBookFile("story.txt").exists());

        restartApp();
        assertEquals("story.txt", text(row(booksTab(), R.id.fragment_books_recyclerview, 0), R.id.item_book_title_text));
    }
}
