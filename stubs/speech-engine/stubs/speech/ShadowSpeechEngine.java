/*
 * Stand-in for the device's text-to-speech engine, a host part that does not run on the JVM. It is
 * a Robolectric shadow of TextToSpeech, named in robolectric.properties, and builds on
 * Robolectric's own ShadowTextToSpeech, which never calls the OnInitListener and leaves the real
 * getAvailableLanguages() answering null while no engine is bound.
 *
 * Here the engine binds at once: onInit(SUCCESS) is posted to the main looper. The device's voices
 * are the locales given to setVoices (English by default; none is a device without speech). Each
 * utterance takes a time that follows its length and the speech rate on the main looper's clock:
 * isSpeaking() is true until then, and the progress listener hears onStart and then onDone;
 * stop() cuts it short. Once shutdown() has been called, speak() answers ERROR and speaks nothing,
 * as a device's engine does.
 * The engines list stays the real one, from the services registered in the package manager.
 */
package stubs.speech;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@Implements(TextToSpeech.class)
public class ShadowSpeechEngine extends ShadowTextToSpeech {
    /** Speaking time of one character at rate 1. */
    private static final long MILLIS_PER_CHARACTER = 50;
    private static final Locale[] DEFAULT_VOICES = {Locale.US, Locale.UK};
    private static final Set<Locale> sVoices = new LinkedHashSet<>(Arrays.asList(DEFAULT_VOICES));

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private float mRate = 1;
    private long mSpeakingUntil;
    private Runnable mPendingDone;

    public static void setVoices(Locale... voices) {
        sVoices.clear();
        sVoices.addAll(Arrays.asList(voices));
    }

    /** Back to the default voices; Robolectric runs no resetter of a shadow named in properties. */
    public static void resetVoices() {
        setVoices(DEFAULT_VOICES);
    }

    @Implementation
    protected int initTts() {
        mMainHandler.post(() -> getOnInitListener().onInit(TextToSpeech.SUCCESS));
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected Set<Locale> getAvailableLanguages() {
        return new LinkedHashSet<>(sVoices);
    }

    @Implementation
    protected int setSpeechRate(float rate) {
        mRate = rate;
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        if (isShutdown()) {
            return TextToSpeech.ERROR;
        }
        stop();
        long duration = (long) (text.length() * MILLIS_PER_CHARACTER / mRate);
        mSpeakingUntil = SystemClock.uptimeMillis() + duration;
        mMainHandler.post(() -> {
            UtteranceProgressListener listener = getUtteranceProgressListener();
            if (listener != null) {
                listener.onStart(utteranceId);
            }
        });
        mPendingDone = () -> {
            UtteranceProgressListener listener = getUtteranceProgressListener();
            if (listener != null) {
                listener.onDone(utteranceId);
            }
        };
        mMainHandler.postDelayed(mPendingDone, duration);
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected boolean isSpeaking() {
        return SystemClock.uptimeMillis() < mSpeakingUntil;
    }

    @Implementation
    @Override
    protected int stop() {
        mSpeakingUntil = 0;
        if (mPendingDone != null) {
            mMainHandler.removeCallbacks(mPendingDone);
            mPendingDone = null;
        }
        return super.stop();
    }
}
