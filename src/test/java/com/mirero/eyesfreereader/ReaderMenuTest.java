/*
 * Drives the article reader end to end through its options menu, its long presses and its
 * clipboard banner. Each test serves articles from the local PageServer and opens them as a
 * browser link would. A menu item is picked by clicking the options view and then the popup item.
 * The intent the reader starts is then read back from Robolectric's queue of started activities.
 * Results the user only sees briefly are checked through the latest toast, after the main looper
 * is idled so that the toast gets posted.
 */
package com.mirero.eyesfreereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mirero.eyesfreereader.Events.NextPreviousArticleEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ReaderMenuTest extends ReaderTestCase {

    /**
     * Serves an article at path and waits, through waitUntilReading, until the engine speaks and
     * the reader has left its start phase, since the reader ignores input given during that phase.
     */
    private ReaderActivityArticle read(String path, String title) {
        ReaderActivityArticle reader = openLink(mServer.serve(path, PageServer.article(title, 12)));
        waitUntilReading(reader);
        return reader;
    }

    /**
     * Returns null when the item starts no activity; getNextStartedActivity takes the intent off
     * the queue, so a later pick does not see it again.
     */
    private static Intent pick(ReaderActivityArticle reader, int itemId) {
        reader.findViewById(R.id.options).performClick();
        clickPopupItem(itemId);
        return shadowOf(reader).getNextStartedActivity();
    }

    private static String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void menuOpensSharesAndReports() {
        ReaderActivityArticle reader = read("/river", "Quiet Rivers");
        String url = mServer.url("/river");

        // Open in browser gives a plain VIEW intent on the served URL; the four items below each
        // start a chooser, so the intent checked is the one wrapped in its EXTRA_INTENT.
        Intent browser = pick(reader, R.id.reader_article_open_in_browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());

        Intent shareUrl = pick(reader, R.id.reader_aricle_share_url).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shareUrl.getAction());
        assertEquals(url, shareUrl.getStringExtra(Intent.EXTRA_TEXT));

        Intent shareText = pick(reader, R.id.reader_article_share_text).getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing the text sends the article's words, so the text of paragraph 12 of the served
        // article shows up in it.
        assertTrue(shareText.getStringExtra(Intent.EXTRA_TEXT).contains("Quiet Rivers paragraph 12"));

        Intent feedback = pick(reader, R.id.reader_article_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", feedback.getData().getScheme());

        Intent report = pick(reader, R.id.reader_article_report_the_problem_with_article).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, report.getAction());
        // The report is a SENDTO whose URI carries the article URL in encoded form, so the raw URL
        // is encoded before the search.
        assertTrue(report.getDataString().contains(android.net.Uri.encode(url)));
    }

    @Test
    public void showTextListsThePiecesAtTheCurrentOne() {
        ReaderActivityArticle reader = read("/river", "Quiet Rivers");
        // A 50 ms press is a short one, which moves on by one piece; the 400 ms presses in the
        // test below move between articles instead.
        press(reader, R.id.fragment_aloud_btn_next, 50);
        waitUntil(() -> piece() == 1);
        pick(reader, R.id.reader_article_show_text);
        idle();

        ViewGroup texts = reader.findViewById(R.id.fragment_text_texts_layout);
        assertEquals(aloudReader(reader).getTexts().size(), texts.getChildCount());
        // Child 1 is piece 1, and its expected start shows that short paragraphs were joined:
        // piece 0 took paragraphs 1 and 2, so piece 1 begins at paragraph 3.
        TextView current = (TextView) texts.getChildAt(1);
        assertTrue(current.getText().toString().startsWith("Quiet Rivers paragraph 3"));
        // The text view is scrolled so that the current piece sits at its top.
        assertEquals(current.getTop(), ((ScrollView) reader.findViewById(R.id.fragment_text_scroll_view)).getScrollY());
    }

    @Test
    public void openClippedUrlFromTheMenu() {
        ReaderActivityArticle reader = read("/river", "Quiet Rivers");
        // The three clips cover the three answers: text with no URL, the URL already open, and a
        // newly served URL, which the reader opens in place of the current article.
        clip("no link here");
        pick(reader, R.id.reader_article_open_clipped);
        assertEquals("No URL found on the clipboard", toast());

        clip(mServer.url("/river"));
        pick(reader, R.id.reader_article_open_clipped);
        assertEquals("This URL is already open", toast());

        clip(mServer.serve("/lake", PageServer.article("Still Lake", 5)));
        pick(reader, R.id.reader_article_open_clipped);
        waitUntil(() -> title(reader).equals("Current article: Still Lake"));
    }

    @Test
    public void longPressesMoveBetweenSavedArticles() {
        String first = mServer.url("/first");
        String last = mServer.url("/last");
        // History and bookmarks are filled before the reader opens; the asserts below show that
        // the saved list runs from the latest added, First one, through the river to Last one.
        History.getInstance().addToHistory(last, "Last one");
        pause();
        History.getInstance().addToBookmarks(last);
        pause();
        History.getInstance().addToBookmarks(mServer.url("/river"));
        pause();
        History.getInstance().addToHistory(first, "First one");
        pause();
        History.getInstance().addToBookmarks(first);
        ReaderActivityArticle reader = read("/river", "Quiet Rivers");

        // From the river, a long press on next opens the article below it: the toast names that
        // article, and the application starts an activity with its URL in EXTRA_TEXT.
        press(reader, R.id.fragment_aloud_btn_next, 400);
        assertEquals("Next article: Last one", toast());
        assertEquals(last, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Previous is sent straight as an EventBus event rather than by a press.
        EventBus.getDefault().post(new NextPreviousArticleEvent(NextPreviousArticleEvent.ACTION_PREV));
        assertEquals("Previous article: First one", toast());
        assertEquals(first, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // At either end of the list, and on an article that is not saved, the long press only
        // shows a toast. Because the intents above were taken off the queue, the final assertNull
        // shows that none of these three presses started an activity.
        ReaderActivityArticle newest = read("/first", "First one");
        press(newest, R.id.fragment_aloud_btn_prev, 400);
        assertEquals("Top of the list", toast());
        ReaderActivityArticle oldest = read("/last", "Last one");
        press(oldest, R.id.fragment_aloud_btn_next, 400);
        assertEquals("End of the list", toast());
        ReaderActivityArticle unsaved = read("/lake", "Still Lake");
        press(unsaved, R.id.fragment_aloud_btn_next, 400);
        assertEquals("This article is not saved", toast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theClipboardBannerOffersAnotherLinkOnce() {
        // The clip is set before the reader opens, so the banner is offered as soon as the river
        // article is read; its button hides the banner and opens the clipped article.
        String lake = mServer.serve("/lake", PageServer.article("Still Lake", 5));
        clip(lake);
        ReaderActivityArticle reader = read("/river", "Quiet Rivers");
        assertTrue(isShown(reader, R.id.open_clipped_url_layout));
        reader.findViewById(R.id.open_clipped_url_button).performClick();
        assertFalse(isShown(reader, R.id.open_clipped_url_layout));
        waitUntil(() -> title(reader).equals("Current article: Still Lake"));

        // A new clip is offered again. Once it is closed, it is not shown on the next read of the
        // same clip, nor when the clipboard holds the URL of the open article itself.
        clip(mServer.serve("/sea", PageServer.article("Open Sea", 5)));
        ReaderActivityArticle again = read("/river", "Quiet Rivers");
        assertTrue(isShown(again, R.id.open_clipped_url_layout));
        again.findViewById(R.id.close_clipped_url).performClick();
        assertFalse(isShown(again, R.id.open_clipped_url_layout));
        assertFalse(isShown(read("/river", "Quiet Rivers"), R.id.open_clipped_url_layout));
        clip(mServer.url("/river"));
        assertFalse(isShown(read("/river", "Quiet Rivers"), R.id.open_clipped_url_layout));
    }
}
