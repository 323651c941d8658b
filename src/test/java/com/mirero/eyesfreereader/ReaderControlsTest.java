/*
 * Checks the article reader's controls and its lifetime. It covers play, pause, piece steps,
 * bookmarking, speech rate and pitch, the chosen voice language and speech engine, a device with
 * no voices, letting go of the engine, event bus and audio focus, and the back button. Settings
 * are checked in the default shared preferences, then in a second reader, to show they carry over.
 * Language and engine choices go through a list screen started for a result. choose() plays that
 * screen and feeds its result back to the reader.
 */
package com.mirero.eyesfreereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;

import com.mirero.eyesfreereader.Events.UpdateAloudReadingStatusEvent;
import com.mirero.eyesfreereader.Presenters.ReaderPresenter;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import stubs.speech.ShadowSpeechEngine;

public class ReaderControlsTest extends ReaderTestCase {

    /**
     * Serves an eight-paragraph page at /river, replacing any earlier page there, and returns the
     * reader once it speaks.
     */
    private ReaderActivityArticle readArticle() {
        ReaderActivityArticle reader = openLink(mServer.serve("/river", PageServer.article("Quiet Rivers", 8)));
        waitUntilReading(reader);
        return reader;
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Picks a row in the list the reader started, and hands its result back to the reader. */
    private static void choose(Activity reader, int row) {
        // The reader's pending request is read first so the result can be matched to it; the list
        // screen is then launched from what the reader started.
        Intent listIntent = shadowOf(reader).peekNextStartedActivityForResult().intent;
        SingleListActivity list = launchStarted(SingleListActivity.class).get();
        ((RecyclerView) list.findViewById(R.id.languages_recycler_view))
                .findViewHolderForAdapterPosition(row).itemView.performClick();
        // A row click alone must finish the list. Its result code and intent are then delivered to
        // the reader, and idle() lets the reader act on them.
        assertTrue(list.isFinishing());
        shadowOf(reader).receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
    }

    @Test
    public void playPauseNextPreviousAndBookmark() {
        ReaderActivityArticle reader = readArticle();
        assertFalse(reader.findViewById(R.id.fragment_aloud_btn_pause_resume).isActivated());
        // Pause stops speech and activates the button; a second click resumes and deactivates it.
        reader.findViewById(R.id.fragment_aloud_btn_pause_resume).performClick();
        idle();
        assertFalse(speech().isSpeaking());
        assertTrue(reader.findViewById(R.id.fragment_aloud_btn_pause_resume).isActivated());
        reader.findViewById(R.id.fragment_aloud_btn_pause_resume).performClick();
        waitUntilReading(reader);
        assertFalse(reader.findViewById(R.id.fragment_aloud_btn_pause_resume).isActivated());

        // Short 50 ms presses move one piece forward and back from wherever reading began.
        int start = piece();
        press(reader, R.id.fragment_aloud_btn_next, 50);
        waitUntil(() -> piece() == start + 1);
        waitUntilReading(reader);
        press(reader, R.id.fragment_aloud_btn_prev, 50);
        waitUntil(() -> piece() == start);

        // The bookmark toggles: the second click removes it from History and clears the button.
        reader.findViewById(R.id.add_to_bookmarks).performClick();
        assertTrue(reader.findViewById(R.id.add_to_bookmarks).isActivated());
        reader.findViewById(R.id.add_to_bookmarks).performClick();
        assertFalse(History.getInstance().isBookmarked(mServer.url("/river")));
        assertFalse(reader.findViewById(R.id.add_to_bookmarks).isActivated());
    }

    @Test
    public void rateAndPitchAreKeptForTheNextReader() {
        ReaderActivityArticle reader = readArticle();
        reader.findViewById(R.id.rate_up).performClick();
        reader.findViewById(R.id.pitch_down).performClick();
        // One step up of rate is expected to give 1.2 and one step down of pitch 0.9, within 0.01.
        assertEquals(1.2f, preferences().getFloat(ReaderPresenter.PREF_SPEECH_RATE, 0), 0.01f);
        assertEquals(0.9f, preferences().getFloat(ReaderPresenter.PREF_SPEECH_PITCH, 0), 0.01f);

        // The next reader's presenter must load both values from preferences into its fields.
        ReaderActivityArticle next = readArticle();
        assertEquals(1.2f, (float) ReflectionHelpers.getField(presenter(next), "mSpeechRate"), 0.01f);
        assertEquals(0.9f, (float) ReflectionHelpers.getField(presenter(next), "mPitch"), 0.01f);
    }

    @Test
    public void theChosenLanguageIsKeptAndSpoken() {
        // Three voices are offered; going by the asserts, row 2 of the language list is German.
        ShadowSpeechEngine.setVoices(Locale.US, Locale.GERMANY, Locale.FRANCE);
        ReaderActivityArticle reader = readArticle();
        reader.findViewById(R.id.language).performClick();
        choose(reader, 2);
        waitUntilReading(reader);

        // The choice is stored as "de_DE_", applied to the engine and spoken in the button's
        // content description, and a later reader applies it again.
        assertEquals("de_DE_", preferences().getString(ReaderPresenter.PREF_LANGUAGE, null));
        ShadowTextToSpeech engine = Shadow.extract(speech());
        assertEquals(Locale.GERMANY, engine.getCurrentLanguage());
        assertEquals("Language German Germany", reader.findViewById(R.id.language).getContentDescription());

        readArticle();
        assertEquals(Locale.GERMANY, ((ShadowTextToSpeech) Shadow.extract(speech())).getCurrentLanguage());
    }

    @Test
    public void theChosenEngineIsKeptAndUsed() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Each name becomes a service answering the speech-engine intent with the default
        // category, so the package manager reports it among installed services.
        for (String engine : new String[]{"org.example.voices", "org.example.speech"}) {
            ComponentName service = new ComponentName(engine, engine + ".Engine");
            packages.addServiceIfNotPresent(service);
            IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packages.addIntentFilterForService(service, filter);
        }
        ReaderActivityArticle reader = readArticle();
        reader.findViewById(R.id.tts_engine).performClick();
        // The name on row 1 is read from the reader's own engine list before choosing, to compare
        // with what gets stored and requested.
        String chosen = aloudReader(reader).getInstalledEnginesList().get(1).name;
        choose(reader, 1);
        waitUntilReading(reader);

        assertEquals(chosen, preferences().getString(ReaderPresenter.PREF_TTS_ENGINE, null));
        assertEquals(chosen, ReflectionHelpers.getField(speech(), "mRequestedEngine"));
    }

    @Test
    public void aDeviceWithoutSpeechShowsTheProblem() {
        // With no voices at all, the reader must show the engine problem and hide the playback
        // controls.
        ShadowSpeechEngine.setVoices();
        ReaderActivityArticle reader = openLink(mServer.serve("/river", PageServer.article("Quiet Rivers", 4)));
        waitUntil(() -> isShown(reader, R.id.tts_engine_problem_text));
        assertFalse(isShown(reader, R.id.controls));
    }

    /** Keeps what the bus reports of a subscriber that failed on an event. */
    public static class SubscriberFailures extends ArrayList<SubscriberExceptionEvent> {
        @Subscribe
        public void onFailure(SubscriberExceptionEvent failure) {
            add(failure);
        }
    }

    @Test
    public void aTurnedOrClosedReaderLetsGoOfItsEngineTheBusAndTheFocus() {
        SubscriberFailures failures = new SubscriberFailures();
        EventBus.getDefault().register(failures);
        // statuses still pending on the bus when the reader starts, as of a device without speech
        EventBus.getDefault().postSticky(new UpdateAloudReadingStatusEvent(false, false, true, false, 8, 0, false, new ArrayList<>()));
        // The reader is opened by an outside ACTION_VIEW intent, and the sticky status above must
        // be handled without any subscriber failure.
        ActivityController<ReaderActivityArticle> controller = launch(ReaderActivityArticle.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(mServer.serve("/river", PageServer.article("Quiet Rivers", 8)))));
        waitUntilReading(controller.get());
        assertEquals(0, failures.size());
        TextToSpeech before = speech();

        // Recreating the activity, as on a screen turn, must shut down the previous activity's
        // speech engine.
        controller.recreate();
        waitUntilReading(controller.get());
        assertTrue("the reader of the turned screen is shut down", shadowOf(before).isShutdown());

        ReaderActivityArticle turned = controller.get();
        // Destroying the new activity must unregister it from the bus and abandon audio focus with
        // itself as the listener.
        controller.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(turned));
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertSame(turned, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void backLeavesForTheMainScreenWhenOpenedFromOutside() {
        // A reader opened by ACTION_VIEW, from outside, goes back by starting the main screen and
        // finishing.
        ReaderActivityArticle reader = readArticle();
        reader.findViewById(R.id.back).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
        assertTrue(reader.isFinishing());

        // Opened with the app's own intent, back only finishes and starts nothing.
        ActivityController<ReaderActivityArticle> internal = launch(ReaderActivityArticle.class,
                ReaderActivityArticle.newIntent(RuntimeEnvironment.getApplication(), mServer.url("/river"), null));
        internal.get().findViewById(R.id.back).performClick();
        assertTrue(internal.get().isFinishing());
        assertEquals(null, shadowOf(internal.get()).getNextStartedActivity());
    }
}
