/*
 * Fragment holding the read-aloud controls. It builds the views, passes every click, touch and
 * list choice to a ReaderViewPresenter, and offers methods the presenter calls back to update
 * buttons, title, state view and error text. The instance is retained across configuration
 * changes, and its content id and data type come from the arguments set by newInstance. Next and
 * previous buttons tell a tap from a 300 ms long press with a Handler. Language and engine choices
 * come back from SingleListActivity as list indexes.
 */
package com.mirero.eyesfreereader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mirero.eyesfreereader.History.DataType;
import com.mirero.eyesfreereader.Presenters.ReaderPresenter;

import java.util.ArrayList;
import java.util.List;

public class ReaderFragment extends Fragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, View.OnTouchListener {
    private static final String ARG_ARTICLE_URL = "article_url";
    private static final String ARG_DATA_TYPE = "data_type";

    /**
     * Tell apart which list activity a result in onActivityResult belongs to.
     */
    private static final int REQUEST_CODE_LANGUAGE = 345;
    private static final int REQUEST_CODE_ENGINES = 383;
    private ImageButton mLanguageButton;
    /**
     * Long-press action waiting on mHandler; null when none is pending.
     */
    Runnable mLongPressRunnable = null;
    Handler mHandler = new Handler();
    private ImageButton mPauseResumeBtn;
    private ImageButton mBookmarkButton;
    private ImageButton mNextBtn;
    private ImageButton mPrevBtn;
    private ImageButton mEngineButton;
    private ImageButton mMenuBtn;
    private TextView mTitleTextView;
    /**
     * Set by the long-press runnable so the following ACTION_UP does not also run the short
     * action.
     */
    private boolean mIsLongPressHappened;
    private View mControls;
    private StateView mStateView;
    private ReaderViewPresenter mPresenter;
    private View mRoot;
    private String mContentId;
    DataType mDataType;

    /**
     * Package-visible; when not empty, showControls(true) applies it to the language button's
     * description.
     */
    String mLanguage;

    ContentHandler.ContentProcessedListener mContentProcessedListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps its fields across rotation, so onCreate runs once while
        // onCreateView runs again for each new view.
        setRetainInstance(true);

        // Arguments are expected to be set through newInstance.
        mContentId = getArguments().getString(ARG_ARTICLE_URL);
        mDataType = (DataType) getArguments().getSerializable(ARG_DATA_TYPE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_reader, container, false);

        mRoot.findViewById(R.id.swipe_receiver).setOnTouchListener(this);

        mPauseResumeBtn = (ImageButton) mRoot.findViewById(R.id.fragment_aloud_btn_pause_resume);
        mPauseResumeBtn.setOnClickListener(this);

        mPrevBtn = (ImageButton) mRoot.findViewById(R.id.fragment_aloud_btn_prev);
        mPrevBtn.setOnTouchListener(this);

        mNextBtn = (ImageButton) mRoot.findViewById(R.id.fragment_aloud_btn_next);
        mNextBtn.setOnTouchListener(this);

        mLanguageButton = (ImageButton) mRoot.findViewById(R.id.language);
        mLanguageButton.setOnClickListener( this );

        mEngineButton = (ImageButton) mRoot.findViewById(R.id.tts_engine);
        mEngineButton.setOnClickListener(this);

        mRoot.findViewById(R.id.rate_up).setOnClickListener( this );
        mRoot.findViewById(R.id.rate_down).setOnClickListener( this );

        mRoot.findViewById(R.id.pitch_up).setOnClickListener( this );
        mRoot.findViewById(R.id.pitch_down).setOnClickListener( this );

        mControls = mRoot.findViewById(R.id.controls);
        mStateView = (StateView) mRoot.findViewById(R.id.reader_activity_state_view);

        // Books get no bookmark button, so mBookmarkButton stays null for them and
        // updateBookmarkButtonState must not be called for a book.
        if( mDataType != DataType.BOOK ) {
            mBookmarkButton = (ImageButton) mRoot.findViewById(R.id.add_to_bookmarks);
            mBookmarkButton.setOnClickListener(this);
            mBookmarkButton.setVisibility(View.VISIBLE);
        }

        mMenuBtn = (ImageButton)mRoot.findViewById(R.id.options );
        mMenuBtn.setOnClickListener( this );
        mMenuBtn.setVisibility(View.VISIBLE);

        mTitleTextView = (TextView) mRoot.findViewById(R.id.article_title);
        // The content id serves as the title until updateTitle is called with another value.
        updateTitle(mContentId);

        mRoot.findViewById(R.id.back).setOnClickListener( this );

        // The presenter is created in onCreateView, so each view recreation, even with a retained
        // instance, creates a new presenter; the old one is cleaned up first.
        if( mPresenter != null ){
            mPresenter.cleanUp();
        }
        mPresenter = new ReaderPresenter( this, mContentId, mDataType );


        return mRoot;
    }

    @Override
    public void onDestroy() {

        // With the instance retained this runs only when the fragment is finally destroyed, not on
        // rotation.
        mPresenter.cleanUp();
        super.onDestroy();
    }

    public static ReaderFragment newInstance( String contentId, DataType dataType ) {
        Bundle args = new Bundle();
        ReaderFragment fragment = new ReaderFragment();
        args.putString(ARG_ARTICLE_URL, contentId);
        args.putSerializable(ARG_DATA_TYPE, dataType );
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        switch ( v.getId() ){
            case R.id.fragment_aloud_btn_pause_resume:
                mPresenter.onPlayPauseClicked();
                break;
            case R.id.language:
                mPresenter.onLanguageButtonClicked();
                break;
            case R.id.tts_engine:
                mPresenter.onTtsEnginesClicked();
                break;
            case R.id.rate_up:
                mPresenter.onRateUp();
                break;
            case R.id.rate_down:
                mPresenter.onRateDown();
                break;
            case R.id.pitch_up:
                mPresenter.onPitchUp();
                break;
            case R.id.pitch_down:
                mPresenter.onPitchDown();
                break;
            case R.id.options:

                // -1 means the presenter has no menu to show.
                int menuResId = mPresenter.onMenuClicked();

                if( menuResId != -1 ){
                    PopupMenu menu = new PopupMenu( getContext(), v );
                    menu.setOnMenuItemClickListener( this );
                    menu.inflate( menuResId );
                    menu.show();
                }

                break;
            case R.id.add_to_bookmarks:
                mPresenter.onBookmarkClicked();
                break;
            case R.id.back:

                // Without EXTRA_INTERNAL_INTENT the reader was started from outside the app, so
                // back opens MainActivity and finishes this activity instead of returning to the
                // caller.
                if( !getActivity().getIntent().hasExtra(BaseReaderActivity.EXTRA_INTERNAL_INTENT) ) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }else{
                    getActivity().onBackPressed();
                }

                break;
        }
    }

    /**
     * The chosen index arrives in onActivityResult under REQUEST_CODE_LANGUAGE.
     */
    public void showLanguageList(ArrayList<String> localesNames) {
        Intent i = SingleListActivity.newIntent( getActivity(), localesNames, getString(R.string.language) );
        startActivityForResult(i, REQUEST_CODE_LANGUAGE);
    }

    public void showTtsEnginesList(ArrayList<String> enginesNames) {
        Intent i = SingleListActivity.newIntent( getActivity(), enginesNames, getString(R.string.choose_tts_engine) );
        startActivityForResult(i, REQUEST_CODE_ENGINES);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        mPresenter.onMenuItemClicked( item.getItemId() );
        return false;
    }

    public void activatePlayPauseBtn( boolean shouldActivate ) {
        mPauseResumeBtn.setActivated( shouldActivate );
    }

    public void showTtsProblem(boolean show) {
        // The root is kept, since a status can arrive while onCreateView builds the presenter,
        // before getView() returns it.
        mRoot.findViewById(R.id.tts_engine_problem_text).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showControls( boolean needShow ) {
        // Controls and state view are shown one at a time: true shows the controls and hides the
        // state view, false the reverse.
        int errorVisibility = View.GONE;
        int controlsVisibility = View.GONE;
        if( needShow ) {
            controlsVisibility = View.VISIBLE;

        } else {
            errorVisibility = View.VISIBLE;
        }
        mControls.setVisibility(controlsVisibility);
        mStateView.setVisibility(errorVisibility);

        if( !TextUtils.isEmpty( mLanguage ) && needShow ){
            updateLanguageButton( mLanguage );
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_LANGUAGE) {
                // Both list results use the same EXTRA_RESULT_LOCALE key; -1 means no index was
                // returned.
                int localeIndex = data.getIntExtra(SingleListActivity.EXTRA_RESULT_LOCALE, -1);
                mPresenter.setLanguage(localeIndex);
            }
            if (requestCode == REQUEST_CODE_ENGINES) {
                int engineIndex = data.getIntExtra(SingleListActivity.EXTRA_RESULT_LOCALE, -1);
                mPresenter.setTts(engineIndex);
            }
        }
    }

    public void updateLanguageButton(String name) {
        mLanguageButton.setContentDescription(getString(R.string.language) +" "+ name);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Holding next for 500 ms: the runnable fires at 300 ms and calls onNextClicked(true), so
        // the release at 500 ms does nothing; releasing at 100 ms removes the runnable and calls
        // onNextClicked(false).
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mIsLongPressHappened = false;
            switch ( v.getId() ) {
                case R.id.fragment_aloud_btn_next :
                    mLongPressRunnable = new Runnable() {
                        @Override
                        public void run() {
                            mPresenter.onNextClicked( true );
                            mIsLongPressHappened = true;
                        }
                    };

                    break;
                case R.id.fragment_aloud_btn_prev :
                    mLongPressRunnable = new Runnable() {
                        @Override
                        public void run() {
                            mPresenter.onPrevClicked( true );
                            mIsLongPressHappened = true;
                        }
                    };

                    break;
                default:
                    // The swipe receiver has no long press, so the runnable of an earlier press is
                    // dropped rather than posted again.
                    mLongPressRunnable = null;
                    break;
            }

            mHandler.postDelayed(mLongPressRunnable, 300);

            // Consuming ACTION_DOWN is what makes Android deliver the later ACTION_UP to this
            // listener.
            return true;
        }else if (event.getAction() == MotionEvent.ACTION_UP) {
            // After a long press the release does nothing; the flag is reset on the next
            // ACTION_DOWN.
            if( !mIsLongPressHappened ) {
                mIsLongPressHappened = false;

                if( mLongPressRunnable != null ) {
                    mHandler.removeCallbacks(mLongPressRunnable);
                    mLongPressRunnable = null;
                }


                switch (v.getId()) {
                    case R.id.fragment_aloud_btn_next:
                    mPresenter.onNextClicked( false );
                    return true;

                    case R.id.fragment_aloud_btn_prev:
                    mPresenter.onPrevClicked( false );
                    return true;
                }
            }
        }

        // Other actions, such as moves, are left unconsumed.
        return false;
    }

    public void showState(String title, String message, String actionText, View.OnClickListener clickListener) {
        // The listener is set on the whole state view, so a tap anywhere on it runs the action.
        mStateView.setOnClickListener( clickListener );
        mStateView.showState( title, message, actionText );
    }

    public void showProgress() {
        mStateView.showProgress();
    }

    public void updateBookmarkButtonState(boolean isBookmarked) {
        mBookmarkButton.setActivated( isBookmarked );
    }

    public void updateTitle(String title) {
        mTitleTextView.setVisibility(View.VISIBLE);
        mTitleTextView.setText( title );
    }

    public Activity getViewActivity(){
        return getActivity();
    }

    /**
     * Contract the fragment's presenter fulfils; the fragment only forwards user input to it and
     * the presenter calls back through getView.
     */
    public interface ReaderViewPresenter {

        AloudReaderUniversal getAloudReader();

        List<String> getTexts();

        ReaderFragment getView();

        void onRateUp();

        void onRateDown();

        void onPitchUp();

        void onPitchDown();

        void onMenuItemClicked( int menuItemId );

        void onTtsEnginesClicked();

        int onMenuClicked();

        void reportContentProblem(Activity activity);

        void processContent();

        /**
         * Receives the engine index picked in the list, or -1 when none came back.
         */
        void setTts(int localeIndex);

        void setLanguage(int localeIndex);

        void cleanUp();

        void onPrevClicked( boolean isLongClick );

        void onNextClicked( boolean isLongClick );

        void onPlayPauseClicked();

        void onBookmarkClicked();

        void onLanguageButtonClicked();
    }
}
