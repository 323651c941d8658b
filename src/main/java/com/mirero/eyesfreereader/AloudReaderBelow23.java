/*
 * Reads a list of paragraphs aloud through Android TextToSpeech and reports progress as sticky
 * UpdateAloudReadingStatusEvent posts. init releases any previous engine and task, registers on
 * EventBus and starts recomposeTexts. That task turns the paragraphs into pieces in the
 * background: it splits long ones, merges short ones and appends the end-of-article phrase. Only
 * after that does it create the engine, whose onInit lists the locales, applies language, pitch
 * and rate, and calls play. Each piece is spoken with QUEUE_FLUSH and its index as utterance ID.
 * The progress listener advances mCurrentTextPiece on onDone, and mIsShouldContinueReading and
 * mIsAfterUserInput decide whether reading continues or a delayed ResumeTask restarts it.
 */
package com.mirero.eyesfreereader;

import android.os.AsyncTask;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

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

public class AloudReaderBelow23 extends AbstractAloudReader {

    /**
     * Target piece length: splitText cuts windows of this many characters, and merging stops once
     * a piece reaches it or a merge would reach twice it.
     */
    public static final int TEXT_PIECE_SIZE = 200;

    private static final int SDK_VERSION = Build.VERSION.SDK_INT;
    private TextToSpeech mTTS;
    private ArrayList<String> mTexts = new ArrayList<>();
    private ArrayList<Locale> mAvailableLocales = new ArrayList<>();
    /**
     * Index of the piece in mTexts being read, also sent as utterance ID; -1 marks a finished
     * reading, which play wraps back to 0.
     */
    private int mCurrentTextPiece = 0;
    boolean mIsFinishedPlayback;
    /**
     * When true, onDone does not advance the index and onStop schedules no resume; onStop resets
     * it to false after each stop.
     */
    private boolean mIsAfterUserInput;
    private Locale mLocale;
    private float mRate = 1.0F;
    private float mPitch = 1.0F;
    /**
     * Tells onDone to call play again; play clears it, so only a later action or an automatic
     * advance sets it anew.
     */
    private boolean mIsShouldContinueReading;
    private ResumeTask mResumeTask;
    /**
     * Reused speak parameters holding only the utterance ID, overwritten on every speak.
     */
    private HashMap<String, String> mTtsIdMap;
    private String mEngine;
    /**
     * Kept so clean can cancel a recomposition still running.
     */
    AsyncTask<Void, Void, ArrayList<String>> mRecomposeTextsTask;
    private boolean mIsPlaying;

    public AloudReaderBelow23(Locale locale) {
        mLocale = locale;
        mTtsIdMap = new HashMap<>();
    }

    public AloudReaderBelow23(Locale locale, String engine) {
        this(locale);

        mEngine = engine;
    }

    /**
     * Needs an initialized engine and runs from onInit: it keeps every locale the engine reports
     * as usable, one per display language, sorts them by that name and posts the status.
     */
    private void postAvailableLocales() {
        // Built anew, so a second init does not add the same locales again.
        mAvailableLocales = new ArrayList<>();
        Locale[] allLocales = Locale.getAvailableLocales();
        LinkedHashSet<String> tempSet = new LinkedHashSet<>();
        for (Locale l : allLocales) {
            if (l.getISO3Language().length() == 3) {
                int availabilityCode = mTTS.isLanguageAvailable(l);
                if (availabilityCode != TextToSpeech.LANG_MISSING_DATA && availabilityCode != TextToSpeech.LANG_NOT_SUPPORTED) {
                    // LinkedHashSet.add returns false for a display language already seen, so of
                    // two locales sharing a language only the first found is kept.
                    if (tempSet.add(l.getDisplayLanguage())) {
                        mAvailableLocales.add(l);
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
     * Precondition: mTexts is not empty, which holds after recomposition because the end phrase is
     * always appended. An index of -1 or one past the end restarts at 0 and clears the finished
     * flag.
     */
    private void play() {
        mIsShouldContinueReading = false;
        mIsAfterUserInput = false;

        if (mCurrentTextPiece == -1 || mCurrentTextPiece == mTexts.size()) {
            mIsFinishedPlayback = false;
            mCurrentTextPiece = 0;
        }

        speak(mTexts.get(mCurrentTextPiece));
        mIsPlaying = true;
        postStatus();
    }

    private void speak(String textToSpeak) {
        // Rate and pitch are set again before every utterance, so values changed by setRate or
        // setPitch apply from the next piece.
        mTTS.setSpeechRate(mRate);
        mTTS.setPitch(mPitch);

        // onDone parses this ID back with Integer.valueOf to know which piece ended.
        mTtsIdMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(mCurrentTextPiece));
        mTTS.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, mTtsIdMap);
    }

    @Override
    public void next(boolean isAfterUserInput) {
        afterUserInput(isAfterUserInput);
        mIsShouldContinueReading = true;

        // On the last piece there is no next: the index becomes -1 and two seconds of silence
        // replace the current speech. The params map still carries the last piece's ID, so its
        // onDone counts as the last piece ending.
        if (mCurrentTextPiece == mTexts.size() - 1) {
            mCurrentTextPiece = -1;
            mTTS.playSilence(2000, TextToSpeech.QUEUE_FLUSH, mTtsIdMap);
        } else {
            mCurrentTextPiece++;
            // Stopping triggers onStop; because mIsShouldContinueReading is set, playback
            // continues with the new index.
            stop();
        }
    }

    @Override
    public void prev() {
        afterUserInput(true);
        mIsShouldContinueReading = true;

        // At the first piece only the flags change and speech goes on.
        if (mCurrentTextPiece != 0) {
            mCurrentTextPiece--;
            stop();
        }
    }

    @Override
    public void togglePlayback() {
        afterUserInput(true);

        // The engine's own speaking state decides the toggle, not mIsPlaying.
        if (mTTS.isSpeaking()) {
            mIsShouldContinueReading = false;
            stop();
        } else {
            play();
        }
    }

    @Override
    public void stop() {
        mTTS.stop();
        postStatus();
    }

    @Override
    void applyRate(float rate, boolean setByUser) {
        mIsShouldContinueReading = true;
        afterUserInput(setByUser);

        mRate = rate;
        if (mTTS != null) {
            mTTS.setSpeechRate(rate);
            stop();
        }
    }

    @Override
    void applyPitch(float pitch, boolean setByUser) {
        mIsShouldContinueReading = true;
        afterUserInput(setByUser);

        mPitch = pitch;
        if (mTTS != null) {
            mTTS.setPitch(pitch);
            stop();
        }
    }

    private void afterUserInput(boolean isAfterUserInput) {
        mIsAfterUserInput = isAfterUserInput;
    }

    @Override
    public void init(ArrayList<String> texts, int startFromText) {
        clean();
        stopReading();

        EventBus.getDefault().register(this);

        mCurrentTextPiece = startFromText;

        recomposeTexts(texts);
    }

    /**
     * Example: paragraphs of 50, 80 and 300 characters. 50 is under 100, and 50+80 is under 400,
     * so they merge into 131 characters joined by a newline. 131+300 reaches 400, so merging
     * stops. The 300-character paragraph stays whole and the end phrase follows, giving three
     * pieces.
     */
    private void recomposeTexts(final ArrayList<String> texts) {
        mRecomposeTextsTask = new AsyncTask<Void, Void, ArrayList<String>>() {

            @Override
            protected ArrayList<String> doInBackground(Void... voids) {
                ArrayList<String> result = new ArrayList<>();

                // Iterate through texts
                for (int i = 0; i < texts.size(); i++) {
                    // A cancelled task returns early; AsyncTask then skips onPostExecute, and the
                    // check there guards the same case.
                    if (isCancelled()) {
                        return null;
                    }

                    String currentText = texts.get(i);
                    if (currentText.length() > 600) {
                        // Split text longer than 600 chars
                        result.addAll(splitText(currentText));
                    } else {

                        if (currentText.length() < 100) {
                            // If text has less then 100 chars - we try to merge it with next paragraph
                            do {
                                // Merging ends when the piece reaches TEXT_PIECE_SIZE, when adding
                                // the next paragraph would reach twice that, or when no paragraph
                                // is left.
                                if (currentText.length() >= TEXT_PIECE_SIZE) {
                                    break;
                                }

                                if (i + 1 < texts.size()) {
                                    String nextText = texts.get(i + 1);
                                    if (currentText.length() + nextText.length() >= TEXT_PIECE_SIZE * 2) {
                                        break;
                                    } else {
                                        currentText = currentText + "\n" + nextText;
                                        // Skips the merged paragraph so the outer loop does not
                                        // read it a second time.
                                        i++;
                                    }
                                } else {
                                    break;
                                }
                            } while (i != texts.size());
                        }

                        result.add(currentText);
                    }
                }

                // After all pieces add the end-of-article phrase
                result.add(MyApplication.getAppContext().getString(R.string.the_end_article));

                return result;
            }

            @Override
            protected void onPostExecute(ArrayList<String> strings) {
                if (!isCancelled()) {
                    mTexts = strings;

                    if (mEngine == null) {
                        mTTS = new TextToSpeech(MyApplication.getAppContext(), new TtsListener());
                    } else {
                        mTTS = new TextToSpeech(MyApplication.getAppContext(), new TtsListener(), mEngine);
                    }
                }
            }
        }.execute();
    }

    /**
     * Cuts at the last '.' inside each 200-character window and drops that dot. A window without a
     * dot makes the whole remaining text one piece. Example: 250 characters with the last window
     * dot at 120 give characters 0–119, then the 129 after the dot.
     */
    private ArrayList<String> splitText(String text) {
        ArrayList<String> texts = new ArrayList<>();

        if (text.length() <= TEXT_PIECE_SIZE) {
            texts.add(text);
            text = "";
        }

        while (text.length() > 0) {
            String toCut = text.substring(0, Math.min(TEXT_PIECE_SIZE, text.length()));

            int indexOfLastDot = toCut.lastIndexOf(".");
            if (indexOfLastDot != -1) {
                toCut = toCut.substring(0, indexOfLastDot);
                text = text.substring(indexOfLastDot + 1, text.length());
            } else {
                toCut = text;
                text = "";
            }

            texts.add(toCut);
        }

        return texts;
    }

    @Override
    public void stopReading() {
        // The engine exists only after recomposition finishes, so it may still be null.
        if (mTTS != null) {
            mTTS.stop();
        }
    }

    @Override
    public void clean() {
        // cancel(false) lets the background loop see isCancelled. ResumeTask is cancelled with
        // true so its wait is interrupted.
        EventBus.getDefault().unregister(this);

        if (mRecomposeTextsTask != null) {
            mRecomposeTextsTask.cancel(false);
        }

        if (mTTS != null) {
            stopReading();
            mTTS.shutdown();
        }

        if (mResumeTask != null) {
            mResumeTask.cancel(true);
        }
    }

    private void postStatus() {
        // The speaking state comes from the engine, not the flags. A sticky post lets a subscriber
        // that registers later still receive the latest status.
        mIsPlaying = mTTS != null && mTTS.isSpeaking();

        EventBus.getDefault()
                .postSticky(new UpdateAloudReadingStatusEvent(false,
                                                              mIsPlaying,
                                                              mCurrentTextPiece < mTexts.size() - 1,
                                                              mCurrentTextPiece > 0,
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

    @Override
    public void setRate(float rate) {
        mRate = rate;
    }

    @Override
    public List<TextToSpeech.EngineInfo> getInstalledEnginesList() {
        // Needs an engine, so it works only after recomposition has created one.
        return mTTS.getEngines();
    }

    @Override
    public void setPitch(float pitch) {
        mPitch = pitch;
    }

    private class TtsListener implements TextToSpeech.OnInitListener
    {
        @Override
        public void onInit(int status)
        {
            // After an ERROR status nothing is set up and nothing is played.
            if (status != TextToSpeech.ERROR) {

                postAvailableLocales();

                mTTS.setLanguage(mLocale);
                mTTS.setPitch(mPitch);
                mTTS.setSpeechRate(mRate);

                play();
                mTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        mIsPlaying = true;
                        postStatus();
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        // Example: with five pieces, ID "4" is the last. Reading counts as
                        // finished only when that piece ended without a user action in between.
                        boolean isLast = Integer.valueOf(utteranceId) == mTexts.size() - 1;
                        mIsFinishedPlayback = isLast && !mIsAfterUserInput;

                        postStatus();

                        // The reading ends after the last piece; -1 makes the next play start
                        // again from the first piece.
                        if (mIsFinishedPlayback) {
                            mCurrentTextPiece = -1;
                            return;
                        }

                        // Automatic advance; after user input, next or prev has already moved the
                        // index and set the continue flag.
                        if (!mIsAfterUserInput) {
                            mCurrentTextPiece++;
                            mIsShouldContinueReading = true;
                        }

                        if (mIsShouldContinueReading) {
                            play();
                        }
                    }

                    @Override
                    public void onError(String utteranceId) {

                    }

                    @Override
                    public void onStop(String utteranceId, boolean interrupted) {
                        // Fires when stop interrupts speech. mIsAfterUserInput is reset at the end
                        // so that the next interruption not caused by the user resumes again.
                        super.onStop(utteranceId, interrupted);
                        mIsPlaying = false;
                        postStatus();

                        // Resume playback shortly after an interruption not caused by the user
                        if (interrupted && !mIsAfterUserInput) {
                            // A pending resume is cancelled first so that only one delayed play
                            // runs.
                            if (mResumeTask != null) { mResumeTask.cancel(true); }

                            mResumeTask = new ResumeTask();
                            mResumeTask.execute();
                        }

                        afterUserInput(false);
                    }
                });
            }
        }
    }

    /**
     * Waits one second on a background thread, then calls play on the main thread unless
     * cancelled. cancel(true) interrupts the wait, and a cancelled task skips onPostExecute.
     */
    private class ResumeTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            synchronized (this) {
                try {
                    wait(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return null;
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (!isCancelled()) {
                play();
            }
        }
    }
}
