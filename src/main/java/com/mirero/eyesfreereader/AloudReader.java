/*
 * Reads a list of text paragraphs aloud with Android TextToSpeech, one piece at a time. init tears
 * down earlier work, registers with EventBus and regroups the texts on a background task; when
 * that finishes, an engine is created and its onInit applies locale, pitch and rate and plays the
 * current piece. Each finished utterance calls next(), moving the shared index, and every state
 * change is posted as a sticky UpdateAloudReadingStatusEvent. Interruptions not caused by the user
 * resume after about a second through ResumeTask, and clean() or a TaskKilledEvent releases the
 * engine and tasks.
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
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AloudReader extends AbstractAloudReader {
    /**
     * Target piece length in characters: recomposeTexts splits texts longer than three times this
     * (600) and merges texts shorter than half of it (100) with the ones that follow.
     */
    public static final int TEXT_PIECE_SIZE = 200;
    private static final int SDK_VERSION = Build.VERSION.SDK_INT;
    private TextToSpeech mTTS;
    private Locale mLocale;
    private ArrayList<String> mTexts = new ArrayList<>();
    private ArrayList<Locale> mAvailableLocales = new ArrayList<>();
    /**
     * Index into mTexts of the piece being read; it is set to -1 after the last piece so the next
     * play() starts again from 0.
     */
    private int mCurrentTextPiece = 0;
    private boolean mIsPlaying;
    private float mRate = 1.0f;
    private float mPitch = 1.0f;
    /**
     * True when the latest action came from the user; onStop reads it to decide on auto-resume and
     * then resets it to false.
     */
    private boolean mIsAfterUserInput;
    /**
     * Parameter map for the legacy speak API; its utterance id is the current piece index as a
     * string.
     */
    private HashMap<String, String> mTtsIdMap;
    AsyncTask<Void, Void, ArrayList<String>> mRecomposeTextsTask;
    private String mEngine;
    private ResumeTask mResumeTask;
    private static List<TextToSpeech.EngineInfo> sInstalledEngines = null;
    boolean mIsFinishedPlayback;

    public AloudReader(Locale locale) {
        this.mLocale = locale;
        mTtsIdMap = new HashMap<>();
    }

    public AloudReader(Locale locale, String engine) {
        this(locale);
        this.mEngine = engine;
    }

    private void postAvailableLocales() {
        // getAvailableLanguages exists only from API 23; on older devices the list keeps its
        // earlier contents.
        if (SDK_VERSION >= 23) {
            mAvailableLocales = new ArrayList<>(mTTS.getAvailableLanguages());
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

    @SuppressWarnings("deprecation")
    private void play() {

        // -1 means next() already passed the last piece, so playback starts over from the first
        // piece.
        if (mCurrentTextPiece == -1) {
            mCurrentTextPiece = 0;
        }

        speak(mTexts.get(mCurrentTextPiece));
        mIsPlaying = true;
        postStatus();
    }

    @SuppressWarnings("deprecation")
    private void speak(String textToSpeak) {
        mTTS.setPitch(mPitch);
        mTTS.setSpeechRate(mRate);
        // QUEUE_FLUSH drops anything still queued, so only one piece is pending at a time and the
        // listener callbacks refer to it.
        mTtsIdMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(mCurrentTextPiece));
        mTTS.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, mTtsIdMap);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void next(boolean afterUserInput) {
        afterUserInput(afterUserInput);
        // At the last piece the index becomes -1 and a 2000 ms silence is queued instead of
        // speech; e.g. with 5 pieces, index 4 becomes -1 rather than 5.
        if (mCurrentTextPiece == mTexts.size() - 1) {
            mCurrentTextPiece = -1;
            mTTS.playSilence(2000, TextToSpeech.QUEUE_FLUSH, mTtsIdMap);
        } else {
            mCurrentTextPiece++;
            play();
        }
    }

    @Override
    public void prev() {
        afterUserInput(true);
        // At piece 0 nothing happens and the current speech goes on.
        if (mCurrentTextPiece != 0) {
            mCurrentTextPiece--;
            play();
        }
    }

    @Override
    public void togglePlayback() {
        afterUserInput(true);
        // play() restarts the current piece from its beginning, not from the word where it
        // stopped.
        if (mTTS.isSpeaking()){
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

    /**
     * Stores the rate and, once the engine exists, restarts the current piece so the new rate is
     * heard at once; before that the value is kept for onInit and speak().
     */
    @Override
    void applyRate(float rate, boolean afterUserInput) {
        afterUserInput(afterUserInput);
        mRate = rate;
        if (mTTS != null) {
            mTTS.setSpeechRate(rate);
            stop();
            play();
        }
    }

    /**
     * Same flow as applyRate, for pitch.
     */
    @Override
    void applyPitch(float pitch, boolean afterUserInput) {
        afterUserInput(afterUserInput);
        mPitch = pitch;
        if (mTTS != null) {
            mTTS.setPitch(pitch);
            stop();
            play();
        }
    }

    private void afterUserInput(boolean afterUserInput) {
        mIsAfterUserInput = afterUserInput;
    }

    /**
     * Cuts text at the last dot inside each 200-character window, dropping the dot itself; e.g. a
     * 450-character text whose last dot in the first 200 is at index 150 yields a 150-character
     * piece, then continues from index 151. A window without a dot makes the whole remainder one
     * piece, whatever its length.
     */
    private ArrayList<String> splitText(String wholeText) {
        ArrayList<String> texts = new ArrayList<>();
        // Short text becomes a single piece, and emptying it skips the loop below.
        if (wholeText.length() <= TEXT_PIECE_SIZE) {
            texts.add(wholeText);
            wholeText = "";
        }
        while (wholeText.length() > 0) {
            String piece = wholeText.substring(0, Math.min(TEXT_PIECE_SIZE, wholeText.length()));
            int lastDotIndex = piece.lastIndexOf(".");
            if (lastDotIndex != -1) {
                piece = piece.substring(0, lastDotIndex);
                wholeText = wholeText.substring(lastDotIndex + 1, wholeText.length());
            } else {
                piece = wholeText;
                wholeText = "";
            }
            texts.add(piece);
        }
        return texts;
    }

    @Override
    public void init(final ArrayList<String> texts, int startFromPiece) {
        // clean() unregisters first, since EventBus throws when an object registers twice, and it
        // also cancels any earlier task, engine and pending resume.
        clean();
        stopReading();
        EventBus.getDefault().register(this);
        // The start index refers to the regrouped pieces, not to the given texts.
        mCurrentTextPiece = startFromPiece;

        recomposeTexts(texts);
    }

    // Splits long paragraphs and merges short ones into pieces of suitable size, then starts the TTS engine
    private void recomposeTexts(final ArrayList<String> texts) {
        mRecomposeTextsTask = new AsyncTask<Void, Void, ArrayList<String>>() {
            @Override
            protected ArrayList<String> doInBackground(Void... voids) {
                ArrayList<String> newTexts = new ArrayList<>();

                for (int i = 0; i < texts.size(); i++) {

                    // A cancelled task gives up at once; onPostExecute ignores cancelled results.
                    if (isCancelled()) {
                        return null;
                    }

                    String currentText = texts.get(i);
                    if (currentText.length() > TEXT_PIECE_SIZE * 3) {
                        ArrayList<String> newTextSubPieces = splitText(currentText);

                        newTexts.addAll(newTextSubPieces);
                        continue;
                    }

                    // Merge example: lengths 50, 120, 300 give 50+120=170 below 400, so they join
                    // into one 171-character piece with a newline; 171+300 reaches 400, so merging
                    // stops and 300 stays its own piece.
                    if (currentText.length() < TEXT_PIECE_SIZE / 2) {
                        do {
                            if (currentText.length() < TEXT_PIECE_SIZE) {

                                if (i < texts.size() - 1) {
                                    String nextText = texts.get(i + 1);
                                    // The combined length must stay below 400; the joining newline
                                    // is not counted.
                                    if (currentText.length() + nextText.length() < TEXT_PIECE_SIZE * 2) {
                                        currentText += "\n" + nextText;
                                        i++;
                                    } else {
                                        break;
                                    }
                                } else {
                                    break;
                                }

                            } else {
                                break;
                            }

                            if (i == texts.size()) {
                                break;
                            }
                        } while (true);
                    }
                    newTexts.add(currentText);
                }

                // A closing announcement is always appended as the final piece, so the list is
                // never empty.
                newTexts.add(MyApplication.getAppContext().getString(R.string.the_end_article));

                return newTexts;
            }

            @Override
            protected void onPostExecute(ArrayList<String> newTexts) {
                // The engine is built on the main thread only after mTexts is replaced, because
                // onInit immediately plays mTexts at the current index.
                if (!isCancelled()) {
                    mTexts = newTexts;
                    if (mEngine == null) {
                        mTTS = new TextToSpeech(MyApplication.getAppContext(), new TtsListener());
                    } else {
                        mTTS = new TextToSpeech(MyApplication.getAppContext(), new TtsListener(), mEngine);
                    }
                }
            }
        };
        mRecomposeTextsTask.execute();
    }

    private class TtsListener implements TextToSpeech.OnInitListener {

        @SuppressWarnings("deprecation")
        @Override
        public void onInit(int status) {
            // On failure nothing is set up and no playback starts.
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
                        postStatus();
                        // Each finished piece advances automatically; false marks the move as not
                        // made by the user, so a stop it causes can trigger auto-resume. The
                        // silence after the last piece (index -1) ends the reading instead.
                        if (mCurrentTextPiece != -1) {
                            next(false);
                        }
                    }

                    @Override
                    public void onError(String utteranceId) {

                    }

                    @Override
                    public void onStop(String utteranceId, boolean interrupted) {
                        super.onStop(utteranceId, interrupted);
                        mIsPlaying = false;
                        postStatus();
                        // Resume automatically when playback was interrupted by something other than the user
                        if (interrupted && !mIsAfterUserInput) {
                            // Any pending resume is cancelled so only one delayed replay runs.
                            if (mResumeTask != null) {
                                mResumeTask.cancel(true);
                            }

                            mResumeTask = new ResumeTask();
                            mResumeTask.execute();
                        }

                        // Reset so the next stop counts as not user-caused unless an action sets
                        // the flag again.
                        afterUserInput(false);
                    }
                });
            }
        }
    }

    /**
     * Waits about one second off the main thread, then replays the current piece from its
     * beginning unless cancelled; cancel(true) interrupts the wait.
     */
    private class ResumeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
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
        protected void onPostExecute(Void result) {
            if (!isCancelled()) {
                play();
            }
        }
    }

    @Override
    public void stopReading() {
        if (mTTS != null) {
            mTTS.stop();
        }
    }

    @Override
    public void clean() {
        // Tear-down order: unregister, cancel regrouping without interrupting it, stop and shut
        // down the engine, then cancel any pending resume.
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
        // E.g. with 5 pieces at index 4, canGoNext is false and canGoPrev true; at -1 after the
        // end, canGoNext is true and canGoPrev false.
        boolean canGoNext = mCurrentTextPiece < mTexts.size() - 1;
        boolean canGoPrev = mCurrentTextPiece > 0;
        // Sticky posting lets subscribers that register later still receive the latest status.
        EventBus.getDefault().postSticky(
                new UpdateAloudReadingStatusEvent(false,
                        mIsPlaying,
                        canGoNext,
                        canGoPrev,
                        mTexts.size(),
                        mCurrentTextPiece,
                        mIsFinishedPlayback,
                        mAvailableLocales));
    }

    @Subscribe
    public void onTaskKilled(TaskKilledEvent event) {
        // Stops speech, then runs the full tear-down, which also unregisters this reader from the
        // event bus.
        stopReading();
        clean();
    }

    @Override
    public void setRate(float rate) {
        this.mRate = rate;
    }

    @Override
    public List<TextToSpeech.EngineInfo> getInstalledEnginesList() {
        // Needs the engine created in recomposeTexts' onPostExecute; mTTS stays null until then.
        return mTTS.getEngines();
    }

    @Override
    public void setPitch(float pitch) {
        this.mPitch = pitch;
    }
}
