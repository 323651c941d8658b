/*
 * Checks the saved-articles list on the main screen and the history screen against History.
 * Entries are written through History, with pause() between writes so each gets a later time and
 * the newest-first order is fixed. restartApp() then makes the screens read the entries back from
 * the database. Rows are tapped and row menus are chosen as a user would, and restartApp()
 * afterwards confirms that each change was stored.
 */
package com.mirero.eyesfreereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.io.IOException;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ArticleListsTest extends AppTestCase {
    private static final String FIRST = "http://example.com/first";
    private static final String SECOND = "http://example.com/second";

    private static MainActivity mainScreen() {
        MainActivity activity = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        // Every test starts with a new data folder, so the tutorial covers the main screen and is
        // dismissed before any row is touched.
        activity.findViewById(R.id.tutorial_got_it).performClick();
        return activity;
    }

    /**
     * Counts the adapter's items, not the rows laid out on screen.
     */
    private static int rowCount(android.app.Activity activity, int listId) {
        return ((RecyclerView) activity.findViewById(listId)).getAdapter().getItemCount();
    }

    @Test
    public void savedArticlesListNewestBookmarkFirstAndOpenOnTap() {
        // FIRST is read and then bookmarked, and SECOND is only bookmarked, later. So SECOND comes
        // first, and having no title it shows "Tap to download".
        History.getInstance().addToHistory(FIRST, "First article");
        pause();
        History.getInstance().addToBookmarks(FIRST);
        pause();
        History.getInstance().addToBookmarks(SECOND);
        restartApp();

        MainActivity activity = mainScreen();
        assertEquals(2, rowCount(activity, R.id.history_recyclerview));
        assertEquals("Tap to download", text(row(activity, R.id.history_recyclerview, 0), R.id.title_text));
        assertEquals(SECOND, text(row(activity, R.id.history_recyclerview, 0), R.id.url_text));
        assertEquals("First article", text(row(activity, R.id.history_recyclerview, 1), R.id.title_text));

        // Tapping a row's text starts the reader with the row's address as EXTRA_TEXT.
        row(activity, R.id.history_recyclerview, 1).findViewById(R.id.item_text).performClick();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivityArticle.class.getName(), reader.getComponent().getClassName());
        assertEquals(FIRST, reader.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deletingASavedArticleDropsItsBookmarkAndOfflineCopy() throws IOException {
        History.getInstance().addToBookmarks(FIRST);
        OfflineArticleHandler offline = OfflineArticleHandler.getInstance(RuntimeEnvironment.getApplication());
        offline.saveHtmlOnThisThread(FIRST, Jsoup.parse("<p>Saved</p>"), false);
        // The offline copy is stored in the files folder under the decimal hash code of its
        // address.
        File copy = new File(RuntimeEnvironment.getApplication().getFilesDir(), String.valueOf(FIRST.hashCode()));
        assertTrue(copy.exists());
        // audio kept beside the copy goes with it
        assertTrue(offline.getAudioFile(copy.getName(), "piece0.wav").createNewFile());

        MainActivity activity = mainScreen();
        row(activity, R.id.history_recyclerview, 0).findViewById(R.id.item_overflow).performClick();
        clickPopupItem(R.id.menu_delete_from_bookmarks);
        // The app deletes the copy and the bookmark on its own threads, so the checks wait for
        // them.
        waitForAppThreads();

        assertFalse(copy.exists());
        assertFalse(History.getInstance().isBookmarked(FIRST));
        // With its only row gone, the list gives way to the empty state view.
        assertTrue(isShown(activity, R.id.status_state_view));
        restartApp();
        assertTrue(History.getInstance().getBookmarks().isEmpty());
    }

    @Test
    public void savedArticlesShowTheEmptyStateAndFollowBookmarkChanges() {
        MainActivity activity = mainScreen();
        // Nothing is bookmarked in a fresh data folder, so the empty state shows its title.
        assertEquals("No saved articles", stateTitle(activity, R.id.status_state_view));

        // The open screen picks up a new bookmark without being relaunched; idle() runs the update
        // posted to the main looper.
        History.getInstance().addToBookmarks(FIRST);
        idle();
        assertFalse(isShown(activity, R.id.status_state_view));
        assertEquals(FIRST, text(row(activity, R.id.history_recyclerview, 0), R.id.url_text));
    }

    @Test
    public void historyListsReadArticlesNewestFirstAndOpensThem() {
        History.getInstance().addToHistory(FIRST, "First article");
        pause();
        History.getInstance().addToHistory(SECOND, "Second article");
        restartApp();

        HistoryActivity activity = launch(HistoryActivity.class, new Intent()).get();
        assertEquals("Second article", text(row(activity, R.id.history_recyclerview, 0), R.id.title_text));
        assertEquals("First article", text(row(activity, R.id.history_recyclerview, 1), R.id.title_text));
        row(activity, R.id.history_recyclerview, 1).findViewById(R.id.item_text).performClick();
        assertEquals(FIRST, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void historyRowMenuAddsToTheReadingListOrDeletes() {
        History.getInstance().addToHistory(FIRST, "First article");
        pause();
        History.getInstance().addToHistory(SECOND, "Second article");
        // No restart here, so the screen reads History as held in memory.
        HistoryActivity activity = launch(HistoryActivity.class, new Intent()).get();

        row(activity, R.id.history_recyclerview, 1).findViewById(R.id.item_overflow).performClick();
        // Bookmarking from history also starts AddToReadingListService with the address, to fetch
        // the page for offline reading.
        clickPopupItem(R.id.add_to_bookmarks_history);
        assertTrue(History.getInstance().isBookmarked(FIRST));
        assertEquals(FIRST, nextStartedService(AddToReadingListService.class).getStringExtra(Intent.EXTRA_TEXT));

        // Row 0 is SECOND, the newest, so after the restart only FIRST is left in history.
        row(activity, R.id.history_recyclerview, 0).findViewById(R.id.item_overflow).performClick();
        clickPopupItem(R.id.delete_from_history);
        assertEquals(1, rowCount(activity, R.id.history_recyclerview));
        restartApp();
        assertEquals(1, History.getInstance().getHistory().size());
        assertEquals(null, History.getInstance().getItemByUrl(SECOND));
    }

    @Test
    public void clearingHistoryKeepsSavedArticles() {
        History.getInstance().addToHistory(FIRST, "First article");
        pause();
        History.getInstance().addToBookmarks(FIRST);
        History.getInstance().addToHistory(SECOND, "Second article");
        HistoryActivity activity = launch(HistoryActivity.class, new Intent()).get();

        // Clearing history empties this list but must leave the bookmark on FIRST.
        shadowOf(activity).clickMenuItem(R.id.clear_history);
        assertEquals(0, rowCount(activity, R.id.history_recyclerview));
        assertTrue(isShown(activity, R.id.status_state_view));
        assertTrue(History.getInstance().isBookmarked(FIRST));
        assertEquals(1, History.getInstance().getBookmarks().size());

        restartApp();
        assertTrue(History.getInstance().getHistory().isEmpty());
        assertEquals(FIRST, History.getInstance().getBookmarks().get(0).getUrl());
        // After the restart the remaining bookmark reports a date of -1.
        assertEquals(-1, History.getInstance().getBookmarks().get(0).getDate());
    }
}
