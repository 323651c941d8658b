/*
 * Drives the book reader over FB2, EPUB and plain text files written straight into the app's book
 * storage. openBook() adds the file to History, launches the reader for it and waits for speech,
 * while goToPage() works the options popup and the go-to-page dialog. Going by the asserts, a page
 * spans ten pieces, so piece 10 starts page 2 and piece 20 starts page 3. The tests check the
 * title line, the current piece, toasts and the position resumed after a restart.
 */
package com.mirero.eyesfreereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubWriter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ReaderBookTest extends ReaderTestCase {

    /**
     * The path the app reads a book from, as OfflineArticleHandler gives it.
     */
    static File bookFile(String fileName) {
        return OfflineArticleHandler.getInstance(RuntimeEnvironment.getApplication()).getBookFile(fileName);
    }

    /** An FB2 book with one piece per paragraph. */
    static String fb2(String title, int paragraphs) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><FictionBook><description>"
                + "<title-info><book-title>" + title + "</book-title></title-info></description><body>");
        for (int i = 1; i <= paragraphs; i++) {
            xml.append("<p>").append(PageServer.paragraph(title + " paragraph " + i)).append("</p>");
        }
        return xml.append("</body></FictionBook>").toString();
    }

    /**
     * Writes a one-section EPUB titled through its metadata, with one paragraph per argument
     * followed by a last paragraph holding only an asterisk.
     */
    static void writeEpub(File file, String title, String... paragraphs) throws IOException {
        Book book = new Book();
        book.getMetadata().addTitle(title);
        StringBuilder html = new StringBuilder("<html><head><title>" + title + "</title></head><body>");
        for (String paragraph : paragraphs) {
            html.append("<p>").append(paragraph).append("</p>");
        }
        html.append("<p>*</p></body></html>");
        book.addSection("One", new Resource(html.toString().getBytes("UTF-8"), "one.html"));
        try (OutputStream out = new FileOutputStream(file)) {
            new EpubWriter().write(book, out);
        }
    }

    private static ReaderActivityBook openBook(String fileName) {
        History.getInstance().addBook(fileName);
        ReaderActivityBook reader = launch(ReaderActivityBook.class,
                ReaderActivityBook.newIntent(RuntimeEnvironment.getApplication(), fileName, null)).get();
        waitUntilReading(reader);
        return reader;
    }

    /** Types a page in the "go to page" dialog; gives the dialog's current page line. */
    private static String goToPage(ReaderActivityBook reader, String typed) {
        reader.findViewById(R.id.options).performClick();
        clickPopupItem(R.id.reader_book_go_page);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) reader.getSupportFragmentManager()
                .findFragmentByTag("go_to_page")).getDialog();
        ((EditText) dialog.findViewById(R.id.dialog_go_to_page_number_edit)).setText(typed);
        // The current-page line is read before confirming, so it shows the page the reader was on,
        // not the one typed.
        String currentPage = ((TextView) dialog.findViewById(R.id.dialog_go_to_current_page)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() lets the jump and its toast happen before the caller checks them.
        idle();
        return currentPage;
    }

    @Test
    public void readsABookByPagesFromItsSavedPosition() throws IOException {
        // Twenty paragraphs make pieces 0 to 19, two pages of ten.
        BooksTest.write(bookFile("tale.fb2"), fb2("A Tale", 20));
        ReaderActivityBook reader = openBook("tale.fb2");
        assertEquals("Page 1 / 2 A Tale", title(reader));
        assertEquals("A Tale", History.getInstance().getBookItemByFileName("tale.fb2").getTitle());

        // A 400 ms press of next jumps a whole page, from piece 0 to 10, where the 50 ms presses
        // in the other tests move one piece.
        press(reader, R.id.fragment_aloud_btn_next, 400);
        waitUntil(() -> piece() == 10);
        waitUntilReading(reader);
        assertEquals("Page 2 / 2 A Tale", title(reader));
        // a long touch on the text area is no long press of next
        press(reader, R.id.swipe_receiver, 400);
        waitUntilReading(reader);
        assertEquals(10, piece());
        // A long press of previous from piece 10 returns to the start of page 1, piece 0.
        press(reader, R.id.fragment_aloud_btn_prev, 400);
        waitUntil(() -> piece() == 0);
        waitUntilReading(reader);

        // Going to page 2 jumps to piece 10 and shows a toast. Text that is no number gets an
        // error toast and leaves the piece at 10.
        assertEquals("Current page: 1 / 2", goToPage(reader, "2"));
        waitUntil(() -> piece() == 10);
        assertEquals("Page 2", ShadowToast.getTextOfLatestToast());
        waitUntilReading(reader);
        goToPage(reader, "ten");
        assertEquals("Enter a valid page number", ShadowToast.getTextOfLatestToast());
        assertEquals(10, piece());

        reader.findViewById(R.id.options).performClick();
        // Show text lists the ten pieces of the current page, one child view each.
        clickPopupItem(R.id.reader_book_show_text);
        ViewGroup texts = reader.findViewById(R.id.fragment_text_texts_layout);
        assertEquals(10, texts.getChildCount());

        // After a restart the book reopens at piece 10, its last position.
        restartApp();
        openBook("tale.fb2");
        assertEquals(10, piece());
    }

    @Test
    public void pageMovesPastTheEndOrFromInsideAPageLandOnAPageStart() throws IOException {
        // Twenty-five paragraphs give three pages starting at pieces 0, 10 and 20, and page 3
        // holds only five.
        BooksTest.write(bookFile("tale.fb2"), fb2("A Tale", 25));
        ReaderActivityBook reader = openBook("tale.fb2");
        // Page 9 is past the end, so the reader lands on the start of the last page, piece 20, and
        // reports Page 3.
        goToPage(reader, "9");
        waitUntilReading(reader);
        assertEquals(20, piece());
        assertEquals("Page 3", ShadowToast.getTextOfLatestToast());

        press(reader, R.id.fragment_aloud_btn_next, 50);
        waitUntil(() -> piece() == 21);
        waitUntilReading(reader);
        // From piece 21, inside page 3, a long press of previous goes to piece 10, the start of
        // page 2, not back to piece 20.
        press(reader, R.id.fragment_aloud_btn_prev, 400);
        waitUntil(() -> piece() != 21);
        waitUntilReading(reader);
        assertEquals(10, piece());
    }

    @Test
    public void anEpubIsReadUnderItsOwnTitle() throws IOException {
        // The title line and History take the title from the EPUB metadata, not the file name.
        writeEpub(bookFile("story.epub"), "Epub Story",
                PageServer.paragraph("First"), PageServer.paragraph("Second"));
        ReaderActivityBook reader = openBook("story.epub");
        assertEquals("Page 1 / 1 Epub Story", title(reader));
        assertEquals("Epub Story", History.getInstance().getBookItemByFileName("story.epub").getTitle());
        assertTrue(aloudReader(reader).getTexts().get(0).startsWith("First"));
    }

    @Test
    public void aMissingBookShowsTheErrorWithItsRetry() throws IOException {
        History.getInstance().addBook("gone.txt");
        ReaderActivityBook reader = launch(ReaderActivityBook.class,
                ReaderActivityBook.newIntent(RuntimeEnvironment.getApplication(), "gone.txt", null)).get();
        // The file does not exist yet, so loading fails into the error state.
        waitUntil(() -> "Something went wrong".equals(stateTitle(reader, R.id.reader_activity_state_view)));
        // with nothing read there is no page text to show
        reader.findViewById(R.id.options).performClick();
        clickPopupItem(R.id.reader_book_show_text);
        assertEquals(null, reader.getSupportFragmentManager().findFragmentById(R.id.text_fragment_container));

        // Once the file is written, retry reads it. A plain text file has no title, so the file
        // name stands in the title line.
        BooksTest.write(bookFile("gone.txt"), PageServer.paragraph("Found again"));
        clickStateAction(reader, R.id.reader_activity_state_view);
        waitUntilReading(reader);
        assertEquals("Page 1 / 1 gone.txt", title(reader));
    }
}

