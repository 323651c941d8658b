/*
 * Checks the parts that work outside the reader screen. The share target saves a link and starts a
 * fetch, and links are found in shared text and on the clipboard. The app starts its services, and
 * the clipboard overlay offers a copied link for a time. Media buttons, audio focus and removal of
 * the task control the reading. Reading tests first open a saved article with readSavedArticle().
 * Key presses go straight to HandSetButtonReceiver, and laterOn() separates presses that must not
 * count as a double press.
 */
package com.mirero.eyesfreereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

public class BackgroundPartsTest extends ReaderTestCase {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void aSharedLinkIsSavedAndFetchedForOfflineReading() {
        // The link sits inside other words, and the share screen must still find it, bookmark it
        // and finish at once.
        String url = mServer.serve("/river", PageServer.article("Quiet Rivers", 5));
        AddToReadingListActivity activity = share(AddToReadingListActivity.class, "Look at this: " + url);
        assertTrue(activity.isFinishing());
        assertTrue(History.getInstance().isBookmarked(url));

        Intent fetch = nextStartedService(AddToReadingListService.class);
        // Runs the fetch the share asked for, then stops the server, so the reader can only show
        // the article from the saved offline copy.
        Robolectric.buildIntentService(AddToReadingListService.class, fetch).create().handleIntent();
        mServer.stop();
        ReaderActivityArticle reader = openLink(url);
        waitUntilReading(reader);
        assertEquals("Current article: Quiet Rivers", title(reader));
    }

    @Test
    public void anEmptyShareOrOneWithoutALinkEndsQuietly() {
        // Both an empty share and one with no link finish with no bookmark and no fetch service
        // started.
        for (String text : new String[]{"", "no link in here"}) {
            assertTrue(share(AddToReadingListActivity.class, text).isFinishing());
        }
        assertTrue(History.getInstance().getBookmarks().isEmpty());
        assertNull(nextStartedService(AddToReadingListService.class));
    }

    @Test
    public void linksAreFoundInSharedTextAndOnlyWholeLinksOnTheClipboard() {
        // A link ends at whitespace, a quote or a line break, and one at the very end of the text
        // is found whole.
        assertEquals("http://a.example/x", Utils.findUrl("see http://a.example/x now"));
        assertEquals("https://a.example/y", Utils.findUrl("0;url='https://a.example/y'"));
        assertEquals("http://a.example/z", Utils.findUrl("http://a.example/z\nnext"));
        assertEquals("http://a.example/z", Utils.findUrl("http://a.example/z\nread it later"));
        assertEquals("http://a.example/end", Utils.findUrl("at the end http://a.example/end"));
        assertNull(Utils.findUrl("no link"));

        // The clipboard yields a link only when the whole clip is one: with nothing clipped, or
        // with words around the link, it gives null.
        assertNull(Utils.getClippedUrl());
        clip("see http://a.example/x");
        assertNull(Utils.getClippedUrl());
        clip("http://a.example/x");
        assertEquals("http://a.example/x", Utils.getClippedUrl());
    }

    @Test
    public void theAppStartsItsWatchersAndTheClipboardOneOnlyWithOverlays() {
        // MyApplication.onCreate has already run for this test, without the overlay permission, so
        // only KilledTaskService was started. Running onCreate again after granting the permission
        // starts ClipboardService too.
        assertTrue(nextStartedService(KilledTaskService.class) != null);
        assertNull(nextStartedService(ClipboardService.class));
        ShadowSettings.setCanDrawOverlays(true);
        app().onCreate();
        assertTrue(nextStartedService(ClipboardService.class) != null);
    }

    @Test
    public void theClipboardWatcherOffersACopiedLinkForFiveSeconds() {
        ShadowSettings.setCanDrawOverlays(true);
        ClipboardService watcher = Robolectric.buildService(ClipboardService.class).create().get();
        clip("just words");
        idle();
        // Plain words never build the overlay, so its layout stays null.
        assertNull(watcher.mOverlayLayout);

        String url = mServer.url("/river");
        clip(url);
        idle();
        assertTrue(watcher.mOverlayLayout.isAttachedToWindow());
        watcher.mOverlayLayout.findViewById(R.id.float_button_add_to_reading_list).performClick();
        idle();
        // The add button takes the overlay down, bookmarks the link and starts the fetch service.
        assertFalse(watcher.mOverlayLayout.isAttachedToWindow());
        assertTrue(History.getInstance().isBookmarked(url));
        assertEquals(url, nextStartedService(AddToReadingListService.class).getStringExtra(Intent.EXTRA_TEXT));

        clip(mServer.url("/lake"));
        idle();
        watcher.mOverlayLayout.findViewById(R.id.float_button_open).performClick();
        assertEquals(mServer.url("/lake"), shadowOf(app()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        clip(mServer.url("/sea"));
        idle();
        // The overlay is still attached after 4.9 s of looper time and gone by 5.1 s, which
        // brackets a five-second limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(watcher.mOverlayLayout.isAttachedToWindow());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(watcher.mOverlayLayout.isAttachedToWindow());

        ShadowSettings.setCanDrawOverlays(false);
        clip(mServer.url("/river"));
        idle();
        // Once the permission is revoked, the next clip makes the watcher stop itself.
        assertTrue(shadowOf(watcher).isStoppedBySelf());
    }

    /**
     * Bookmarks /last first and /river later, so /river is the newer one, and the next-article
     * check expects /last to follow it. It then opens /river and waits until it is spoken.
     */
    private ReaderActivityArticle readSavedArticle() {
        History.getInstance().addToHistory(mServer.url("/last"), "Last one");
        pause();
        History.getInstance().addToBookmarks(mServer.url("/last"));
        pause();
        History.getInstance().addToBookmarks(mServer.serve("/river", PageServer.article("Quiet Rivers", 8)));
        ReaderActivityArticle reader = openLink(mServer.url("/river"));
        waitUntilReading(reader);
        return reader;
    }

    @Test
    public void mediaButtonsControlTheReading() {
        ReaderActivityArticle reader = readSavedArticle();
        // Reading started MediaSessionService. Building and starting one here gives the test its
        // media session to check.
        assertTrue(nextStartedService(MediaSessionService.class) != null);
        ServiceController<MediaSessionService> service = Robolectric.buildService(MediaSessionService.class).create().startCommand(0, 1);
        assertTrue(service.get().mMediaSession.isActive());

        // A single headset hook press stops the speech. laterOn() then keeps the play/pause press
        // from pairing with it as a double press.
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(speech().isSpeaking());
        laterOn();
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitUntilReading(reader);
        int start = piece();
        laterOn();
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        // A single next press does not move at once. The piece advances by one only after 300 ms
        // of looper time, once no second press came.
        assertEquals(start, piece());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitUntil(() -> piece() == start + 1);

        laterOn();
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        // Two quick next presses count as a double press. It opens the next saved article, /last,
        // with a toast, and does not also skip a piece.
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Next article: Last one", ShadowToast.getTextOfLatestToast());
        assertEquals(mServer.url("/last"), shadowOf(app()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(start + 1, piece());
        service.destroy();
    }

    @Test
    public void losingAudioFocusStopsTheReading() {
        ReaderActivityArticle reader = readSavedArticle();
        // Focus changes sent straight to the reader pause the speech on a transient loss and
        // resume it on a gain.
        reader.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertFalse(speech().isSpeaking());
        reader.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitUntilReading(reader);

        ServiceController<MediaSessionService> service = Robolectric.buildService(MediaSessionService.class).create().startCommand(0, 1);
        ShadowAudioManager audio = shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE));
        // Through the last focus request's listener, a transient loss leaves the speech going. A
        // full loss stops it and deactivates the media session.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertTrue(speech().isSpeaking());
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();
        assertFalse(speech().isSpeaking());
        assertFalse(service.get().mMediaSession.isActive());
        service.destroy();
    }

    @Test
    public void removingTheTaskStopsTheReading() {
        readSavedArticle();
        ServiceController<KilledTaskService> service = Robolectric.buildService(KilledTaskService.class,
                nextStartedService(KilledTaskService.class)).create().startCommand(0, 1);
        // Removing the task makes the service stop itself and stop the speech. After a minute of
        // looper time the speech has still not resumed.
        service.get().onTaskRemoved(new Intent());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        idle();
        assertFalse(speech().isSpeaking());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        idle();
        assertFalse(speech().isSpeaking());
    }

    /** Lets more than the double-press time pass between two presses. */
    private static void laterOn() {
        try {
            // Moves both the real clock and the main looper's clock on by 350 ms, more than the
            // 300 ms waited after a single next press above.
            Thread.sleep(350);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
    }

    /** A key of a headset or media remote, as the system hands it to the media button receiver. */
    private static void press(int keyCode) {
        // Only the key-down event is sent, with no key-up. idle() then runs whatever the receiver
        // posted to the main looper.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        new HandSetButtonReceiver().onReceive(app(), button);
        idle();
    }
}
