/*
 * Drives the article reader against pages PageServer serves on loopback. It covers resuming from a
 * saved piece, opening shared text, offline copies of saved articles, the error and
 * content-problem states with their actions, and a meta refresh. Each test serves its page, opens
 * it through ReaderTestCase helpers and waits until speech runs. It then checks the title line,
 * the current piece, History and the files the reader keeps.
 */
package com.mirero.eyesfreereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ReaderArticleTest extends ReaderTestCase {

    /**
     * Where the tests expect the offline copy of a page: a folder named by the URL's String hash
     * under the app's files directory, holding a file named html.
     */
    private static File offlineCopy(String url) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), url.hashCode() + "/html");
    }

    @Test
    public void readsALinkPieceAfterPieceFromTheSavedPosition() {
        String url = mServer.serve("/river", PageServer.article("Quiet Rivers", 6));
        History.getInstance().addToHistory(url, null);
        pause();
        // A saved position of 2 must be picked up when the link opens.
        History.getInstance().setLastListenedTextArticle(url, 2);

        ReaderActivityArticle reader = openLink(url);
        waitUntilReading(reader);
        assertEquals("Current article: Quiet Rivers", title(reader));
        assertEquals(2, piece());
        // the title, the site and the first two paragraphs make the first piece
        assertTrue(aloudReader(reader).getCurrentText().startsWith("Quiet Rivers paragraph 4"));
        assertTrue(isShown(reader, R.id.controls));

        // Ending the current piece must move on to piece 3, paragraph 5, and keep speaking without
        // a press. By then History lists the URL first with the page title in place of the null
        // stored above, and the offline copy is written.
        finishPiece();
        waitUntil(() -> piece() == 3);
        assertTrue(speech().isSpeaking());
        assertTrue(aloudReader(reader).getCurrentText().startsWith("Quiet Rivers paragraph 5"));
        assertEquals(url, History.getInstance().getHistory().get(0).getUrl());
        assertEquals("Quiet Rivers", History.getInstance().getItemByUrl(url).getTitle());
        assertTrue(offlineCopy(url).exists());
    }

    @Test
    public void sharedTextOpensTheLinkThatStartsIt() {
        String url = mServer.serve("/river", PageServer.article("Quiet Rivers", 4));
        // The URL starts the shared text and a description follows on the next line; only the URL
        // goes into History.
        ReaderActivityArticle reader = share(ReaderActivityArticle.class, url + "\nA calm read for the evening");
        assertEquals(url, History.getInstance().getHistory().get(0).getUrl());
        waitUntilReading(reader);
    }

    @Test
    public void aSavedArticleOpensOfflineWhileOtherCopiesAreDropped() {
        String lake = mServer.serve("/lake", PageServer.article("Still Lake", 5));
        String river = mServer.serve("/river", PageServer.article("Quiet Rivers", 5));
        waitUntilReading(openLink(lake));
        assertTrue(offlineCopy(lake).exists());

        // Opening river after lake drops lake's offline copy, since lake was never bookmarked.
        // waitForAppThreads() lets that deletion finish before the check.
        ReaderActivityArticle reader = openLink(river);
        waitUntilReading(reader);
        waitForAppThreads();
        assertFalse(offlineCopy(lake).exists());
        assertFalse(reader.findViewById(R.id.add_to_bookmarks).isActivated());
        reader.findViewById(R.id.add_to_bookmarks).performClick();
        assertTrue(History.getInstance().isBookmarked(river));
        assertTrue(reader.findViewById(R.id.add_to_bookmarks).isActivated());

        // With the server down, the unsaved lake page can only fail. The bookmarked river page
        // still reads from its copy, with its title and bookmark state.
        mServer.stop();
        ReaderActivityArticle unreachable = openLink(lake);
        waitUntil(() -> "Something went wrong".equals(stateTitle(unreachable, R.id.reader_activity_state_view)));
        ReaderActivityArticle offline = openLink(river);
        waitUntilReading(offline);
        assertEquals("Current article: Quiet Rivers", title(offline));
        assertTrue(offline.findViewById(R.id.add_to_bookmarks).isActivated());
    }

    @Test
    public void aPageThatCannotBeHadShowsTheErrorWithItsRetry() {
        // Nothing is served at /later yet, so the request gets a 404 and the reader shows its
        // error state.
        String url = mServer.url("/later");
        ReaderActivityArticle reader = openLink(url);
        waitUntil(() -> "Something went wrong".equals(stateTitle(reader, R.id.reader_activity_state_view)));

        // The page exists now, so the state view's retry action must load and read it.
        mServer.serve("/later", PageServer.article("Later Today", 4));
        clickStateAction(reader, R.id.reader_activity_state_view);
        waitUntilReading(reader);
        assertEquals("Current article: Later Today", title(reader));
    }

    @Test
    public void aPageWithoutAnArticleShowsTheContentProblemWithItsReport() {
        // There is no article element here, only a nav, so the reader reports it cannot find the
        // article.
        String url = mServer.serve("/blank", "<html><head><title>Blank</title></head>"
                + "<body><nav><a href='/'>Home</a></nav></body></html>");
        ReaderActivityArticle reader = openLink(url);
        waitUntil(() -> "Couldn't find the article on this page".equals(stateTitle(reader, R.id.reader_activity_state_view)));

        // The report action starts a chooser wrapping a SENDTO intent whose data carries the
        // encoded page URL.
        clickStateAction(reader, R.id.reader_activity_state_view);
        Intent report = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, report.getAction());
        assertTrue(report.getDataString().contains(Uri.encode(url)));
    }

    @Test
    public void aMetaRefreshRenamesTheHistoryEntryAndTitlesIt() {
        String real = mServer.serve("/real", PageServer.article("Real Page", 5));
        // The redirect page refreshes at once to the real one. The reader must read that page,
        // drop the History entry of the old URL and title the entry of the new one.
        String redirect = mServer.serve("/old", "<html><head><title>Moved</title>"
                + "<meta http-equiv=\"refresh\" content=\"0; url=" + real + "\"></head><body></body></html>");

        ReaderActivityArticle reader = openLink(redirect);
        waitUntilReading(reader);
        assertEquals("Current article: Real Page", title(reader));
        assertNull(History.getInstance().getItemByUrl(redirect));
        assertEquals("Real Page", History.getInstance().getItemByUrl(real).getTitle());
    }
}
