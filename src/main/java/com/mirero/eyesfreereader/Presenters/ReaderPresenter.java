/*
 * Drives the aloud-reading screen for one content item. It loads text on a background task through
 * a type-specific helper obtained from PresenterHandler, regroups that text into pieces near
 * TEXT_PIECE_SIZE characters, and hands them to a new AloudReaderUniversal that resumes at the
 * index stored in History. Rate and pitch changes go to the live reader, while language and engine
 * changes rebuild the reader; all four are kept in the default shared preferences. The reader
 * reports back through sticky UpdateAloudReadingStatusEvent, which refreshes the controls, the
 * available locales and the saved position. cleanUp releases the helper, the task, the reader and
 * the EventBus registration.
 */
package com.mirero.eyesfreereader.Presenters;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.mirero.eyesfreereader.AloudReaderUniversal;
import com.mirero.eyesfreereader.Events.NextPreviousArticleEvent;
import com.mirero.eyesfreereader.Events.UpdateAloudReadingStatusEvent;
import com.mirero.eyesfreereader.History;
import com.mirero.eyesfreereader.MyApplication;
import com.mirero.eyesfreereader.PresenterHandler;
import com.mirero.eyesfreereader.ReaderFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReaderPresenter implements ReaderFragment.ReaderViewPresenter {
    public static final String PREF_TTS_ENGINE = "tts_engine";
    public static final String PREF_LANGUAGE = "pref_lang";
    public static final String PREF_SPEECH_RATE = "speech_rate";
    /**
     * Target piece length in characters, used by recomposeTexts and splitText.
     */
    public static final int TEXT_PIECE_SIZE = 200;
    public static final String PREF_SPEECH_PITCH = "pref_pitch";
    private static final String LANGUAGE_ENGLISH = "en";
    private ReaderFragment mView;
    private String mContentId;
    private AsyncTask<Void, Void, List<String>> mContentProcessTask;
    private ArrayList<Locale> mAvailableLocales;
    private boolean mIsPlaying;
    private boolean mIsHasNext;
    private boolean mIsHasPrevious;
    private AloudReaderUniversal mAloudReader;
    List<String> mTexts;
    private PresenterHandler.PresenterHelper mPresenterHelper;
    private SharedPreferences mSharedPreferences;
    private String mEngine;
    private Locale mSavedLocale;
    private String mSavedLocaleCode;
    private float mSpeechRate;
    private float mPitch;
    History.DataType mDataType;

    public ReaderPresenter(ReaderFragment fragment, String contentId, History.DataType type) {
        mView = fragment;
        mContentId = contentId;
        mDataType = type;
        mPresenterHelper = PresenterHandler.getInstance().getReaderViewPresenterHelper(type, this, mContentId);
        // Registers once the view and the helper are set, since a pending sticky status event is
        // delivered within register, and before processContent. cleanUp must unregister it.
        EventBus.getDefault().register(this);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        // Stored as language, country and variant joined by underscores (see setLanguage), with
        // "en" as the default.
        mSavedLocaleCode = mSharedPreferences.getString(PREF_LANGUAGE, LANGUAGE_ENGLISH);
        String language = null;
        String country = null;
        String variant = null;
        // String.split drops trailing empty strings, so a saved "de__" gives just ["de"] and
        // Locale("de"), while "en_US_" gives Locale("en", "US").
        if (mSavedLocaleCode.contains("_")) {
            String[] localeParams = mSavedLocaleCode.split("_");
            if (localeParams.length > 0) {
                language = localeParams[0];
                mSavedLocale = new Locale(language);
            }
            if (localeParams.length > 1) {
                country = localeParams[1];
                mSavedLocale = new Locale(language, country);
            }
            if (localeParams.length > 2) {
                variant = localeParams[2];
                mSavedLocale = new Locale(language, country, variant);
            }
        } else {
            mSavedLocale = new Locale(mSavedLocaleCode);
        }

        // restore saved speech rate, pitch and TTS engine
        mSpeechRate = mSharedPreferences.getFloat(PREF_SPEECH_RATE, 1);
        mPitch = mSharedPreferences.getFloat(PREF_SPEECH_PITCH, 1);
        mEngine = mSharedPreferences.getString(PREF_TTS_ENGINE, null);

        // Loading starts inside the constructor, so the view must already accept showProgress when
        // the presenter is created.
        processContent();
    }

    @Override
    public int onMenuClicked() {
        // The menu button shows while the content loads or failed to load, before any reader.
        if (mAloudReader != null) {
            mAloudReader.stopNotToResume();
        }
        return mPresenterHelper.getMenuResId();
    }

    @Override
    public void onBookmarkClicked() {
        mPresenterHelper.onBookmarkClick();
    }

    @Override
    public void onPlayPauseClicked() {
        // There is no null check here, so this is only valid once startAloudReader has created a
        // reader.
        mAloudReader.togglePlayback();
    }

    @Override
    public void onNextClicked(boolean fromLongPress) {
        if (fromLongPress) {
            mPresenterHelper.onNextLongClick(mAloudReader);
        } else {
            mAloudReader.next(true);
        }
    }

    @Override
    public void onPrevClicked(boolean fromLongPress) {
        if (fromLongPress) {
            mPresenterHelper.onPrevLongClick(mAloudReader);
        } else {
            mAloudReader.prev();
        }
    }

    @Override
    public void onRateUp() {
        // Each tap changes the rate by 0.2. Raising happens only below 3.4 and lowering only above
        // 0.4, measured on the accumulated float.
        if (mSpeechRate < 3.4) {
            mSpeechRate += 0.2;
            setSpeechRate();
        }
    }

    @Override
    public void onRateDown() {
        if (mSpeechRate > 0.4) {
            mSpeechRate -= 0.2;
            setSpeechRate();
        }
    }

    @Override
    public void onPitchUp() {
        if (mPitch < 2.0f) {
            // Pitch moves in steps of 0.1, raised only below 2.0 and lowered only above 0.5.
            mPitch += 0.1;
            setPitch();
        }
    }

    @Override
    public void onPitchDown() {
        if (mPitch > 0.5) {
            mPitch -= 0.1;
            setPitch();
        }
    }

    private void setSpeechRate() {
        // Without a reader the field still changes but is neither applied nor saved; the next
        // startAloudReader then uses the changed in-memory value.
        if (mAloudReader != null) {
            mAloudReader.applyRate(mSpeechRate, true);
            mSharedPreferences.edit().putFloat(PREF_SPEECH_RATE, mSpeechRate).apply();
        }
    }

    private void setPitch() {
        if (mAloudReader != null) {
            mAloudReader.applyPitch(mPitch, true);
            mSharedPreferences.edit().putFloat(PREF_SPEECH_PITCH, mPitch).apply();
        }
    }

    @Override
    public void onLanguageButtonClicked() {
        mAloudReader.stopNotToResume();
        ArrayList<String> locales = new ArrayList<String>();
        // mAvailableLocales is filled only by status events, so before the first event the list is
        // not shown.
        if (mAvailableLocales != null) {
            for (Locale locale : mAvailableLocales) {
                locales.add(locale.getDisplayLanguage() + " " + locale.getDisplayCountry() + " " + locale.getDisplayVariant());
            }
            mView.showLanguageList(locales);
        }
    }

    @Override
    public void setLanguage(int index) {
        // The index refers to the list as built in onLanguageButtonClicked, which follows the
        // order of mAvailableLocales.
        Locale newLocale = mAvailableLocales.get(index);
        // set new locale if it is different from the current one
        if (!newLocale.equals(mSavedLocale)) {
            mSavedLocale = newLocale;
            // Saved in the underscore form the constructor parses; for example, Locale("en", "US")
            // is saved as "en_US_".
            String newLanguage = mSavedLocale.getLanguage() + "_" + mSavedLocale.getCountry() + "_" + mSavedLocale.getVariant();
            PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext())
                    .edit().putString(PREF_LANGUAGE, newLanguage).apply();
            // Rebuilds the reader for the new locale; it resumes at the index History holds.
            startAloudReader(mTexts);
            // get language and country for showing in the button
            String currentLanguage = mSavedLocale.getDisplayLanguage() + " " + mSavedLocale.getDisplayCountry();
            mView.updateLanguageButton(currentLanguage);
        }
    }

    @Override
    public void setTts(int index) {
        // The index matches the label list built in onTtsEnginesClicked. The engine's name, not
        // its label, is stored and later passed to the reader constructor.
        mEngine = mAloudReader.getInstalledEnginesList().get(index).name;
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext())
                .edit().putString(PREF_TTS_ENGINE, mEngine).apply();
        startAloudReader(mTexts);
    }

    @Override
    public void onTtsEnginesClicked() {
        // open list of TTS engines installed in the device
        if (mAloudReader != null) {
            mAloudReader.stopNotToResume();
            ArrayList<String> engines = new ArrayList<>();
            for (TextToSpeech.EngineInfo engine : mAloudReader.getInstalledEnginesList()) {
                engines.add(engine.label);
            }
            mView.showTtsEnginesList(engines);
        }
    }

    @Override
    public void reportContentProblem(Activity activity) {
        // do nothing
    }

    @Subscribe (sticky = true, threadMode = ThreadMode.MAIN)
    public void onAloudReaderStatus(UpdateAloudReadingStatusEvent event) {
        // The event is sticky, so a status posted before registration is still delivered. It is
        // handled on the main thread because it updates the view.
        mIsPlaying = event.isPlaying();
        mView.activatePlayPauseBtn(!mIsPlaying);
        mAvailableLocales = event.getAvailableLocales();
        // save current position
        History.getInstance().setLastListenedText(mDataType, mContentId, event.getCurrentTextPieceNumber());

        // An empty locale list is taken to mean there is no usable TTS, so the controls stay
        // hidden.
        if (mAvailableLocales.size() == 0) {
            // we have a problem, there is no TTS in the device
            mView.showTtsProblem(true);
            mView.showControls(false);
        } else {
            // Controls are shown again only by a playing status, after startAloudReader has hidden
            // them.
            if (event.isPlaying()) {
                mView.showControls(true);
                mView.showTtsProblem(false);
                mView.updateTitle(mPresenterHelper.getTitle());
            }

        }

        // do not handle this message twice
        EventBus.getDefault().removeStickyEvent(event);
    }

    private History.DataType getDataType() {
        return null;
    }

    @Override
    public void cleanUp() {
        mPresenterHelper.onDestroy();

        if (mContentProcessTask != null) {
            // Once an AsyncTask is cancelled, onPostExecute does not run, so a late result cannot
            // start a reader after cleanup.
            mContentProcessTask.cancel(true);
            mContentProcessTask = null;
        }
        if (mAloudReader != null) {
            mAloudReader.stopReading();
            mAloudReader.clean();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public ReaderFragment getView() {
        return mView;
    }

    @Override
    public void processContent() {
        mView.showProgress();
        if (mContentProcessTask != null) {
            mContentProcessTask = null;
        }
        mContentProcessTask = new ContentProcessingTask();
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // waiting on the serial default executor.
        mContentProcessTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onMenuItemClicked(int itemId) {
        mPresenterHelper.onMenuItemClicked(itemId);
    }

    @Override
    public AloudReaderUniversal getAloudReader() {
        return mAloudReader;
    }

    @Override
    public List<String> getTexts() {
        return mTexts;
    }

    public void retry() {

    }

    /**
     * Pieces over 600 characters go to splitText. Pieces under 100 absorb following pieces, joined
     * by newlines, and other pieces are kept as they are. Example: lengths 50, 60, 300 give 111
     * (50 + newline + 60), then stop because 111 + 300 reaches 400, so the result is [111, 300].
     * Empty results are dropped.
     */
    private static ArrayList<String> recomposeTexts(ArrayList<String> initial) {
        final int large = 600;
        ArrayList<String> recomposedTexts = new ArrayList<>();
        for (int i = 0; i < initial.size(); i++) {
            String current = initial.get(i);
            if (current.length() > large) {
                recomposedTexts.addAll(splitText(current));
            } else {
                int nextsize;
                if (current.length() < TEXT_PIECE_SIZE / 2) {
                    do {
                        // Stops once the combined text reaches 200 characters or there is no
                        // following piece; the for loop's i++ then skips past the absorbed pieces.
                        if (current.length() >= TEXT_PIECE_SIZE || i >= initial.size() - 1) {
                            break;
                        }
                        String next = initial.get(i + 1);

                        nextsize = next.length();
                        // This check ignores the joining newline, so a merged piece can reach 400
                        // characters.
                        if (current.length() + nextsize >= TEXT_PIECE_SIZE * 2) {
                            break;
                        }

                        current += "\n" + next;
                        i++;
                    } while (i != initial.size());
                }
                if (!TextUtils.isEmpty(current)) {
                    recomposedTexts.add(current);
                }
            }
        }
        return recomposedTexts;
    }

    /**
     * Cuts the text into chunks of at most 200 characters. Each chunk ends at the last full stop
     * in its window, otherwise at the last space, otherwise exactly at 200. Example: 250
     * characters with the last full stop of the first window at 149 give a 150-character chunk and
     * then a 100-character remainder.
     */
    private static ArrayList<String> splitText(String bigPiece) {

        ArrayList<String> splittedTexts = new ArrayList<>();

        if (bigPiece.length() <= TEXT_PIECE_SIZE) {
            splittedTexts.add(bigPiece);
            bigPiece = "";
        }

        while (bigPiece.length() > 0) {
            int diff = Math.min(TEXT_PIECE_SIZE, bigPiece.length());
            String cutText = bigPiece.substring(0, diff);
            int lastFullStop = cutText.lastIndexOf(".");
            int lastSpace = cutText.lastIndexOf(" ");
            int upperIndexOfTextPiece;
            if (lastFullStop != -1) {
                upperIndexOfTextPiece = lastFullStop;
            } else {
                upperIndexOfTextPiece = lastSpace;
            }
            if (upperIndexOfTextPiece != -1) {
                // The delimiter stays with its chunk, so the space after a full stop becomes the
                // first character of the next chunk.
                cutText = cutText.substring(0, upperIndexOfTextPiece + 1);
                bigPiece = bigPiece.substring(upperIndexOfTextPiece + 1, bigPiece.length());
            } else {
                bigPiece = bigPiece.substring(cutText.length(), bigPiece.length());
            }
            splittedTexts.add(cutText);
        }
        return splittedTexts;
    }

    /**
     * An inner class, so it reads the presenter's helper and writes mTexts. doInBackground runs on
     * a worker thread and onPostExecute on the main thread.
     */
    private class ContentProcessingTask extends AsyncTask<Void, Void, List<String>> {

        String mTitle;

        @Override
        protected List<String> doInBackground(Void... params) {
            // retrieve texts and return postprocessed texts
            ArrayList<String> texts = mPresenterHelper.getTexts();
            if (texts == null) {
                return null;
            }
            ArrayList<String> processedTexts = recomposeTexts(texts);
            return processedTexts;
        }

        @Override
        protected void onPostExecute(List<String> texts) {

            // Null means the content could not be had (no connection, unreadable file) and shows
            // the error with its retry; an empty list (a page without an article) shows the
            // content problem.
            if (texts == null) {
                mPresenterHelper.showError();
                return;
            }
            if (texts.size() == 0) {
                mPresenterHelper.showContentProblemStateView();
                return;
            }

            // mTexts is set only for non-empty results; setLanguage and setTts restart the reader
            // with it.
            mTexts = texts;

            // we have texts to read
            startAloudReader(texts);
        }

    }

    public void onContentProcessed(List<String> texts) {
        // launch reading of paragraphs for acquired texts
        startAloudReader(texts);
    }

    private void startAloudReader(List<String> texts) {
        mView.showControls(false);
        if (mAloudReader != null) {
            // The previous reader is cleaned before it is replaced, so only one reader is live at
            // a time.
            mAloudReader.clean();
            mAloudReader = null;
        }
        // A null engine means none has been chosen, so the locale-only constructor is used.
        if (mEngine == null) {
            mAloudReader = new AloudReaderUniversal(mSavedLocale);
        } else {
            mAloudReader = new AloudReaderUniversal(mSavedLocale, mEngine);
        }
        mAloudReader.setPitch(mPitch);
        mAloudReader.setRate(mSpeechRate);

        // Resumes from the index that onAloudReaderStatus writes to History on each status event.
        int currentTextPiece = History.getInstance().getCurrentTextIndex(mDataType, mContentId);
        mAloudReader.init(texts, currentTextPiece);
    }

    @Subscribe
    public void onNextPreviousArticleEvent(NextPreviousArticleEvent e) {
        // Both directions go through the long-press paths, which delegate to the helper, such as
        // page jumps for books.
        if (e.getEventAction() == NextPreviousArticleEvent.ACTION_NEXT) {
            // next button was pressed
            onNextClicked(true);
        } else if (e.getEventAction() == NextPreviousArticleEvent.ACTION_PREV) {
            // prev button was pressed
            onPrevClicked(true);
        }
    }
}
