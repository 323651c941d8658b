/*
 * Reads a list of pieces aloud through Android TextToSpeech, using the pieces as given, and drives
 * playback from a polling task instead of utterance callbacks. init replaces the engine, and
 * onInit lists the locales, applies the settings and calls play. The first play starts ResumeTask
 * on the thread pool; it ticks every 50 ms until cancelled. Public actions only set
 * mIsShouldBeResumed and mResumeMode and stop speech. The next tick after speech has ended moves
 * the index by the mode and calls play again. mCurrentTextPiece is static, so all instances and
 * getCurrentTextPieceIndex share one position.
 */
package com.mirero.eyesfreereader;

import android.os.AsyncTask;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.mirero.eyesfreereader.Events.ChangePlayerStateEvent;
import com.mirero.eyesfreereader.Events.TaskKilledEvent;
import com.mirero.eyesfreereader.Events.UpdateAloudReadingStatusEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AloudReaderUniversal {

    public static final int TEXT_PIECE_SIZE = 200;

    private static final int SDK_VERSION = Build.VERSION.SDK_INT;
    private TextToSpeech mTTS;
    private List<String> mTexts;
    private ArrayList<Locale> mAvailableLocales = new ArrayList<>();
    /**
     * Static, so it outlives each reader and is shared by all instances. It starts at -1, which
     * play wraps to 0.
     */
    private static int mCurrentTextPiece = -1;
    private boolean mIsFinishedPlayback;
    private Locale mLocale;
    private float mRate = 1.0F;
    private float mPitch = 1.0F;
    /**
     * A tick restarts playback when this is true and nothing is speaking. It is cleared on the
     * last piece unless moving back, and by stopNotToResume.
     */
    private boolean mIsShouldBeResumed = true;
    private HashMap<String, String> mTtsIdMap;
    private String mEngine;
    private boolean mIsPlaying;
    private ResumeTask mResumeTask;
    /**
     * True from play until a tick sees the engine speaking; next, prev, togglePlayback and
     * resumePlaying do nothing meanwhile.
     */
    private boolean mIsPlayInitiating;
    /**
     * Tells the next restarting tick how to move the index; it falls back to PLAY_NEXT after each
     * restart.
     */
    private int mResumeMode = PLAY_NEXT;

    private static final int PLAY_CURRENT = 0;
    private static final int PLAY_PREV = 1;
    private static final int PLAY_NEXT = 2;

    public AloudReaderUniversal(Locale locale) {
        mLocale = locale;
        mTtsIdMap = new HashMap<>();
    }

    public AloudReaderUniversal(Locale locale, String engine) {
        this(locale);

        mEngine = engine;
    }

    private void postAvailableLocales() {
        // From API level 23 the engine lists its languages directly; older levels scan every JVM
        // locale instead.
        if (SDK_VERSION >= Build.VERSION_CODES.M) {
            mAvailableLocales = new ArrayList<>(mTTS.getAvailableLanguages());
        } else {
            // Built anew, so a second init does not add the same locales again.
            mAvailableLocales = new ArrayList<>();
            Locale[] allLocales = Locale.getAvailableLocales();
            LinkedHashSet<String> tempSet = new LinkedHashSet<>();
            for (Locale l : allLocales) {
                if (l.getISO3Language().length() == 3) {
                    int availabilityCode = mTTS.isLanguageAvailable(l);
                    if (availabilityCode != TextToSpeech.LANG_MISSING_DATA && availabilityCode != TextToSpeech.LANG_NOT_SUPPORTED) {
                        if (tempSet.add(l.getDisplayLanguage())) {
                            mAvailableLocales.add(l);
                        }
                    }
                }
            }
        }

        if (mAvailableLocales.size() > 0) {
            Collections.sort(mAvailableLocales, new Comparator<Locale>() {
                @Override
                public int compare(Locale lhs, Locale rhs) {
                    return lhs.getDisplayLanguage().compareTo(rhs.getDisplayLanguage());
                }
            });
        }

        postStatus();
    }

    /**
     * Starts the polling task once per init. An out-of-range index is wrapped to 0: prev at piece
     * 0 makes the tick store -1, which is played as piece 0.
     */
    private void play() {
        mIsPlayInitiating = true;

        if (mTTS != null) {
            if (mResumeTask == null) {
                mResumeTask = new ResumeTask();
                mResumeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            if (mCurrentTextPiece >= mTexts.size() || mCurrentTextPiece < 0) {
                mCurrentTextPiece = 0;
            }

            speak(mTexts.get(mCurrentTextPiece));
            mIsPlaying = true;
            postStatus();
        }
    }

    private void speak(String textToSpeak) {
        mTTS.setSpeechRate(mRate);
        mTTS.setPitch(mPitch);

        mTtsIdMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(mCurrentTextPiece));
        mTTS.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, mTtsIdMap);
    }

    public void next(boolean isAfterUserInput) {
        // Speech is only stopped here; the next tick adds one to the index and plays.
        if (!mIsPlayInitiating) {
            if (mCurrentTextPiece < mTexts.size()) {
                    mIsShouldBeResumed = true;
                    mResumeMode = PLAY_NEXT;
                    stop();
                }
        }
    }

    public void prev() {
        if (!mIsPlayInitiating) {
            mIsShouldBeResumed = true;
            mResumeMode = PLAY_PREV;
            stop();
        }
    }

    public void moveForward(int offset) {
        // Example: at piece 3 with offset 2, goToTextPiece(5) stores 4 and the tick moves to 5.
        goToTextPiece(mCurrentTextPiece + offset);
    }

    public void goToTextPiece(int textPieceNumber) {
        // Stores one less than the target because next makes the tick add one; a target past the
        // end is clamped to the last index first.
        mCurrentTextPiece = textPieceNumber - 1;
        if (mCurrentTextPiece > mTexts.size() - 1) {
            mCurrentTextPiece = mTexts.size() - 1;
        }

        next(true);
    }

    /**
     * Stores target plus one, clamped to 0, because prev makes the polling task subtract one; from
     * 0 that gives -1, which play wraps to 0.
     */
    public void moveBackward(int offset) {
        // Example: at piece 7 with offset 3, the index becomes 7 - 2 = 5, and the tick's
        // subtraction lands on 4.
        mCurrentTextPiece -= offset - 1;
        if (mCurrentTextPiece < 0) {
            mCurrentTextPiece = 0;
        }

        prev();
    }

    public void togglePlayback() {
        if (!mIsPlayInitiating) {
            if (mIsPlaying) {
                stopNotToResume();
            } else {
                resumePlaying();
            }
        }
    }

    /**
     * Only arms the polling task, which plays on its next tick. On the last piece it stores -1
     * with PLAY_NEXT so the tick starts over at piece 0; otherwise PLAY_CURRENT replays the
     * current piece.
     */
    public void resumePlaying() {
        if (!mIsPlaying && !mIsPlayInitiating) {
            if (mCurrentTextPiece == mTexts.size() - 1 ) {
                mCurrentTextPiece = -1;
                mResumeMode = PLAY_NEXT;
            } else {
                mResumeMode = PLAY_CURRENT;
            }

            mIsShouldBeResumed = true;
        }
    }

    /**
     * Clearing mIsShouldBeResumed stops the polling task from restarting playback.
     */
    public void stopNotToResume() {
        mIsPlaying = false;
        mIsShouldBeResumed = false;
        mResumeMode = PLAY_CURRENT;
        stop();
    }

    public void stop() {
        // Does nothing before init has created an engine.
        if (mTTS != null) {
            mTTS.stop();
            postStatus();

            mIsPlaying = false;
        }
    }

    public void applyRate(float rate, boolean setByUser) {
        mRate = rate;

        if (mTTS != null) {
            mTTS.setSpeechRate(rate);
            // PLAY_CURRENT makes the tick replay the same piece at the new rate, provided
            // mIsShouldBeResumed is still set.
            mResumeMode = PLAY_CURRENT;
            stop();
        }
    }

    public void applyPitch(float pitch, boolean setByUser) {
        mPitch = pitch;

        if (mTTS != null) {
            mTTS.setPitch(pitch);
            mResumeMode = PLAY_CURRENT;
            stop();
        }
    }

    public void init(List<String> texts, int startFromText) {
        clean();
        stopReading();
        // The cancelled polling task is dropped, so the first play of the new engine starts one.
        mResumeTask = null;

        EventBus.getDefault().register(this);

        mCurrentTextPiece = startFromText;
        // The list is kept as passed; getTexts returns the same reference.
        mTexts = texts;

        if (mEngine == null) {
            mTTS = new TextToSpeech(MyApplication.getAppContext(), new TtsListener());
        } else {
            mTTS = new TextToSpeech(MyApplication.getAppContext(), new TtsListener(), mEngine);
        }
    }

    public void stopReading() {
        if (mTTS != null) {
            mTTS.stop();
        }
    }

    public void clean() {
        EventBus.getDefault().unregister(this);

        if (mTTS != null) {
            stopReading();
            mTTS.shutdown();
        }

        if (mResumeTask != null) {
            mResumeTask.cancel(true);
        }
    }

    private void postStatus() {
        // Reports the tracked mIsPlaying rather than querying the engine. It is posted sticky so a
        // later subscriber still gets the latest status.
        EventBus.getDefault()
                .postSticky(new UpdateAloudReadingStatusEvent(false,
                        mIsPlaying,
                        mCurrentTextPiece < mTexts.size() - 1,
                        true,
                        mTexts.size(),
                        mCurrentTextPiece,
                        mIsFinishedPlayback,
                        mAvailableLocales));
    }

    @Subscribe
    public void onTaskKilled(TaskKilledEvent event) {
        stopReading();
        clean();
    }

    @Subscribe
    public void onRemoteButton(ChangePlayerStateEvent event) {

        switch (event.getState()) {
            case ChangePlayerStateEvent.PLAY_STOP:
                togglePlayback();
                break;
            case ChangePlayerStateEvent.NEXT:
                next(true);
                break;
            case ChangePlayerStateEvent.PREV:
                prev();
                break;
            case ChangePlayerStateEvent.PLAY:
                resumePlaying();
                break;
            case ChangePlayerStateEvent.STOP:
                stopNotToResume();
                break;
        }
    }

    public void setRate(float rate) {
        mRate = rate;
    }

    public List<TextToSpeech.EngineInfo> getInstalledEnginesList() {
        return mTTS.getEngines();
    }

    public void setPitch(float pitch) {
        mPitch = pitch;
    }

    public String getCurrentText() {
        // Precondition: when mTexts is set, the index must be within its bounds.
        return mTexts != null ? mTexts.get(mCurrentTextPiece) : null;
    }

    public static int getCurrentTextPieceIndex() {
        return mCurrentTextPiece;
    }

    public List<String> getTexts() {
        return mTexts;
    }

    public int getCurrentTextPieceNumber() {
        return mCurrentTextPiece;
    }

    private class TtsListener implements TextToSpeech.OnInitListener
    {
        @Override
        public void onInit(int status)
        {
            if (status != TextToSpeech.ERROR) {

                postAvailableLocales();

                mTTS.setLanguage(mLocale);
                mTTS.setPitch(mPitch);
                mTTS.setSpeechRate(mRate);

                play();
                // This listener only tracks the playing flag; moving to other pieces is left to
                // ResumeTask.
                mTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        mIsPlaying = true;
                        postStatus();
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        mIsPlaying = false;
                        postStatus();
                    }

                    @Override
                    public void onError(String utteranceId) {

                    }
                });
            }
        }
    }

    // Polls the TTS state every 50ms and resumes playback when needed
    private class ResumeTask extends AsyncTask<Void, Boolean, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            synchronized (this) {
                try {
                    do {
                        wait(50);

                        publishProgress(true);
                    } while (true);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Boolean... b) {
            // A tick still queued when clean cancelled the task neither plays nor posts a status
            // that the next reader's presenter would take for its own.
            if (isCancelled()) {
                return;
            }
            // On the last piece automatic resumption is switched off unless moving back, so
            // reading stops after that piece ends.
            boolean isTheLastText = mCurrentTextPiece == mTexts.size() - 1;
            if (isTheLastText) {
                if (mResumeMode != PLAY_PREV) {
                    mIsShouldBeResumed = false;
                }
                postStatus();
            }

            // While play is starting, the tick only waits for the engine to report speaking.
            if (mIsPlayInitiating) {
                mIsPlayInitiating = !mTTS.isSpeaking();
            } else {
                if (mIsPlaying) {
                    mIsPlaying = mTTS.isSpeaking();

                    if (!mIsPlaying) {
                        postStatus();
                        // Speech that ends by itself has finished its piece, so reading moves on
                        // whether or not onDone has come yet.
                        mResumeMode = PLAY_NEXT;
                    }
                }

                if (mIsShouldBeResumed && !mIsPlaying) {
                    // PLAY_CURRENT leaves the index unchanged, so the same piece is spoken again.
                    switch (mResumeMode) {
                        case PLAY_PREV:
                            mCurrentTextPiece--;
                            break;
                        case PLAY_NEXT:
                            mCurrentTextPiece++;
                            break;
                    }

                    mResumeMode = PLAY_NEXT;
                    play();
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }
}
