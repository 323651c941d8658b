/*
 * Hosts the reading screen shared by the book and article readers. Subclasses supply the data
 * type, parse incoming intents and record history. This class places a ReaderFragment for a
 * content id and, on request, puts a TextFragment on the back stack. It holds audio focus and an
 * EventBus registration from onCreate to onDestroy, turning focus changes into play or stop
 * events, and starts MediaSessionService on each resume. On each start it may offer, through a
 * banner, to open a URL found on the clipboard; opening one rewrites the current intent and feeds
 * it back through onNewIntent and processIntent.
 */
package com.mirero.eyesfreereader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.mirero.eyesfreereader.Events.ChangePlayerStateEvent;
import com.mirero.eyesfreereader.Events.OpenClippedUrlEvent;
import com.mirero.eyesfreereader.Events.ShowTextEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class BaseReaderActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Key under which the current content id is saved with the instance state; nothing in this
     * class reads it back.
     */
    public static final String STATE_CONTENT_ID = "url";
    /**
     * Extra that newIntent sets to true to mark intents built inside the app.
     */
    public static final String EXTRA_INTERNAL_INTENT = "internal_intent";
    private static final String EXTRA_DATA_TYPE = "extra_data_type";
    /**
     * Preference holding the clipboard URL last opened or dismissed through the banner; onStart
     * does not offer that URL again.
     */
    private static final String PREF_LAST_CLIPPED_URL = "lastClippedUrl";
    private Handler mHandler;
    private long mPreviousMediabuttonPressTime;
    private Runnable mDoubleClickRunnable;
    private FragmentManager mFragmentManager = null;
    /**
     * Id of the content now shown, set by showReadAloudFragment and null until then. It is used to
     * avoid offering or reopening the URL already being read.
     */
    private String mContentId;
    private SharedPreferences mPreferences;
    private View mOpenClippedUrlView;
    private AudioManager mAudioManager;

    public BaseReaderActivity() {
        mHandler = new Handler();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested for music playback; later changes arrive in onAudioFocusChange.
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        registerHandSetReceiver();
        mFragmentManager = getSupportFragmentManager();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_reader);
        // Banner offering the clipboard URL; showOpenClippedUrlView shows it and onStop hides it.
        mOpenClippedUrlView = findViewById(R.id.open_clipped_url_layout);
        // The launching intent is handled here; later intents go through onNewIntent.
        processIntent(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        final String clippedUrl = Utils.getClippedUrl();
        // The banner appears only when a URL is on the clipboard, it differs from the one last
        // saved by saveClippedUrl, and it is not the content already open. Example: with 'a'
        // saved, clipping 'a' again shows nothing, and clipping 'b' while 'b' is being read shows
        // nothing either.
        if (clippedUrl != null) {
            final String prevClippedUrl = mPreferences.getString(PREF_LAST_CLIPPED_URL, null);
            final boolean theSameLinkAsCanceled = clippedUrl.equals(prevClippedUrl);
            final boolean alreadyOpen = mContentId != null && mContentId.equals(clippedUrl);

            if (!theSameLinkAsCanceled && !alreadyOpen) {
                showOpenClippedUrlView(clippedUrl);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        processIntent(intent);
    }

    private void showOpenClippedUrlView(final String clippedUrl) {
        // Both listeners capture this URL, so each showing rebinds both buttons to the latest one.
        // Opening and closing both hide the banner and both end in saveClippedUrl, so onStart
        // won't offer the same URL again.
        findViewById(R.id.open_clipped_url_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openClippedUrl(clippedUrl);
                mOpenClippedUrlView.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.close_clipped_url).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOpenClippedUrlView.setVisibility(View.GONE);
                saveClippedUrl(clippedUrl);
            }
        });
        mOpenClippedUrlView.setVisibility(View.VISIBLE);
    }

    private void saveClippedUrl(final String clippedUrl) {
        mPreferences.edit().putString(PREF_LAST_CLIPPED_URL, clippedUrl).apply();
    }

    @Override
    protected void onStop() {
        // Hiding the banner on stop lets onStart decide afresh whether to offer it.
        mOpenClippedUrlView.setVisibility(View.GONE);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The media session service started on every resume is stopped only when the activity is
        // destroyed.
        stopService(new Intent(this, MediaSessionService.class));
        // What onCreate took is given back: the bus registration and the audio focus.
        EventBus.getDefault().unregister(this);
        mAudioManager.abandonAudioFocus(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected abstract History.DataType getDataType();

    abstract void processIntent(Intent intent);

    abstract void addToHistory(String contentId);

    /**
     * Three outcomes: with no URL on the clipboard a toast says so, the URL already open gives a
     * different toast, and any other URL is opened. Unlike the banner, this path ignores the saved
     * preference.
     */
    @Subscribe
    public void onOpenClippedUrlEvent(final OpenClippedUrlEvent event) {
        final String clippedUrl = Utils.getClippedUrl();
        if (clippedUrl == null) {
            Toast.makeText(this, R.string.couldnt_find_url, Toast.LENGTH_SHORT).show();
        } else if (clippedUrl.equals(mContentId)) {
            Toast.makeText(this, R.string.already_opend, Toast.LENGTH_SHORT).show();
        } else {
            openClippedUrl(clippedUrl);
        }
    }

    private void openClippedUrl(final String clippedUrl) {
        Utils.logEvent("article_from_clipboard_opened");
        // Saving first keeps the banner from offering this URL on the next start.
        saveClippedUrl(clippedUrl);
        final Intent intent = getIntent();
        // A link the reader was opened on is the intent's data, which would be read before the
        // text, so it is dropped.
        intent.setData(null);
        intent.putExtra(Intent.EXTRA_TEXT, clippedUrl);
        // Otherwise a title from the earlier content would stay attached to the new URL.
        intent.removeExtra(Intent.EXTRA_SUBJECT);
        // Follows the same path as an external intent: setIntent, then the subclass's
        // processIntent.
        onNewIntent(intent);
    }

    protected void showReadAloudFragment(final String contentId) {
        // Stored before the transaction so that onStart and onOpenClippedUrlEvent compare against
        // the new content.
        mContentId = contentId;

        final FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        final Fragment alreadyAddedFragment = mFragmentManager.findFragmentById(R.id.frame_aloud_fragment);
        // Any reader already in the frame is removed in the same transaction, so the frame holds
        // one ReaderFragment for the latest id.
        if (alreadyAddedFragment != null) {
            fragmentTransaction.remove(alreadyAddedFragment);
        }
        fragmentTransaction.add(R.id.frame_aloud_fragment, ReaderFragment.newInstance(contentId, getDataType())).commit();
    }

    @Subscribe
    public void onShowTextFragment(final ShowTextEvent event) {
        showTextFragment(event.getTexts(), event.getTextIndexToScrollTo());
    }

    private void showTextFragment(final List<String> texts, final int textIndex) {
        // A text fragment already shown is kept as is, and this event's texts and index are then
        // ignored. A new one goes on the back stack, so Back closes it.
        Fragment textFragment = mFragmentManager.findFragmentById(R.id.text_fragment_container);
        if (textFragment == null) {
            textFragment = TextFragment.newInstance(texts, textIndex);
            mFragmentManager.beginTransaction().add(R.id.text_fragment_container, textFragment).addToBackStack(null).commit();
        }
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null if no content has been shown yet.
        outState.putString(STATE_CONTENT_ID, mContentId);
    }

    private void registerHandSetReceiver() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        startService(new Intent(this, MediaSessionService.class));
    }


    /**
     * Fills the given intent in place and returns it. The content id goes in EXTRA_TEXT, the title
     * goes in EXTRA_SUBJECT only when it is non-null, and the internal flag is set.
     */
    protected static Intent newIntent(Intent intent, String contentId, String contentTitle) {
        intent.putExtra(Intent.EXTRA_TEXT, contentId);
        if (contentTitle != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, contentTitle);
        }
        intent.putExtra(EXTRA_INTERNAL_INTENT, true);
        return intent;
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        // Zero and any negative value (a loss of focus) stop the reading. A positive value (a
        // gain) resumes playback.
        if (focusChange <= 0) {
            EventBus.getDefault().post(new ChangePlayerStateEvent(ChangePlayerStateEvent.STOP));
        } else {
            EventBus.getDefault().post(new ChangePlayerStateEvent(ChangePlayerStateEvent.PLAY));
        }
    }

}
