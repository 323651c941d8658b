/*
 * A container that overlays either a spinner or a message panel with a title, a text and an
 * optional action button, for loading and error states. The inflated layout is found by child
 * position rather than by id, so view_state must keep its order: the progress bar, then a panel
 * holding title, message and button. Every show method first calls hide to blank both parts, fills
 * in what it needs and then makes the whole view visible, so only one state is on screen at a
 * time. Click listeners set on this view go to the action button only.
 */
package com.mirero.eyesfreereader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class StateView extends RelativeLayout {

    private Context mContext;
    private LinearLayout mStateView;
    private TextView mTitleMessage;
    private TextView mMessage;
    private Button mActionButton;
    private ProgressBar mProgressBar;

    public StateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setGravity(Gravity.CENTER_VERTICAL);
        // Attaching to this view makes the inflated root its first child, which getChildAt(0)
        // below relies on.
        LayoutInflater.from(context).inflate(R.layout.view_state, this, true);

        ViewGroup relativeLayout = (ViewGroup) getChildAt(0);
        mProgressBar = (ProgressBar) relativeLayout.getChildAt(0);
        mStateView = (LinearLayout) relativeLayout.getChildAt(1);
        mTitleMessage = (TextView) mStateView.getChildAt(0);
        mMessage = (TextView) mStateView.getChildAt(1);
        mActionButton = (Button) mStateView.getChildAt(2);
    }

    /**
     * Shows the button with its text, also after the two-argument form has hidden it.
     */
    public void showState(String titleMessage, String message, String action) {
        hide();
        mTitleMessage.setText(titleMessage);
        mMessage.setText(message);
        mActionButton.setText(action);
        mActionButton.setVisibility(VISIBLE);
        mStateView.setVisibility(VISIBLE);
        show();
    }

    public void showState(String titleMessage, String message) {
        hide();
        mTitleMessage.setText(titleMessage);
        mMessage.setText(message);
        // GONE rather than INVISIBLE, so the absent button takes no space in the panel.
        mActionButton.setVisibility(GONE);
        mStateView.setVisibility(VISIBLE);
        show();
    }

    public void showError() {
        showState(
                mContext.getString(R.string.something_wrong),
                mContext.getString(R.string.not_sure_why),
                mContext.getString(R.string.retry)
        );
    }

    public void showNotArticle() {
        showState(
                mContext.getString(R.string.couldnt_recognize),
                mContext.getString(R.string.please_report),
                mContext.getString(R.string.report)
        );
    }

    public void showQuestionary() {
        showState(
                mContext.getString(R.string.does_looks_correct),
                mContext.getString(R.string.please_report_look),
                mContext.getString(R.string.report)
        );
    }

    public void showProgress() {
        hide();
        mProgressBar.setVisibility(VISIBLE);
        show();
    }

    /**
     * Hides the whole view as well as both children; INVISIBLE keeps their space in the layout.
     */
    public void hide() {
        setVisibility(INVISIBLE);
        mStateView.setVisibility(INVISIBLE);
        mProgressBar.setVisibility(INVISIBLE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    /**
     * Overridden so a listener set on this view reacts only to the action button, for example
     * retry after showError; taps elsewhere on the view do not reach it.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        mActionButton.setOnClickListener(l);
    }
}
