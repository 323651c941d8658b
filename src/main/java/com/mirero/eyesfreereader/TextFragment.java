/*
 * Displays a list of texts as a scrolling column of selectable TextViews and scrolls so that one
 * chosen text sits at the top. newInstance packs the texts and the chosen index into the
 * arguments, onCreate unpacks them, and onCreateView builds one TextView per text. It also
 * registers a layout listener that focuses the chosen view and scrolls to its top once positions
 * are known. scrollToAnchor is a separate path: it searches mTextView's laid-out lines for
 * ANCHOR_TEXT, scrolls to that line and strips the marker from the text.
 */
package com.mirero.eyesfreereader;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TextFragment extends Fragment {

    /**
     * Marker searched for by scrollToAnchor; it ends with a newline because it is compared with a
     * whole laid-out line, and that line's range includes its newline.
     */
    public static final String ANCHOR_TEXT = "|,|?index_eyes_free_reader?|,|\n";
    public static final String ARG_INDEX = "arg_index";
    public static final String ARG_TEXT = "arg_text";

    private TextView mTextView;
    private ScrollView mScrollView;
    private LinearLayout mTextsLayout;
    boolean mIsReadyToScroll;
    boolean mIsScrolled;
    private ArrayList<String> mTextsList;
    private int mCurrentTextIndex;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be set, as newInstance does, before the fragment is created.
        mCurrentTextIndex = getArguments().getInt(ARG_INDEX);
        mTextsList = getArguments().getStringArrayList(ARG_TEXT);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text, container, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mScrollView = (ScrollView) view.findViewById(R.id.fragment_text_scroll_view);
        mTextsLayout = (LinearLayout) view.findViewById(R.id.fragment_text_texts_layout);

        for (int i = 0; i < mTextsList.size(); i++) {
            TextView textView = new TextView(getContext());
            // 16 dp converted to pixels, for example 32 px at density 2.0.
            int padding = Math.round(16 * Utils.getDensityMultiplier());
            textView.setPadding(padding, padding, padding, padding);
            // Size in sp, the unit setTextSize(float) uses.
            textView.setTextSize(20);
            textView.setLineSpacing(0, 1.4f);
            textView.setText(mTextsList.get(i));
            textView.setTextIsSelectable(true);
            mTextsLayout.addView(textView);
        }

        // Child tops are zero until layout has run, so the scroll happens in a global layout
        // callback. The listener stays registered, so it scrolls back to the chosen text after
        // every later layout pass. mCurrentTextIndex must be a valid child index, or getChildAt
        // returns null.
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View currentTextView = mTextsLayout.getChildAt(mCurrentTextIndex);
                currentTextView.requestFocus();
                mScrollView.scrollTo(0, currentTextView.getTop());
            }
        });

        return view;
    }

    public void scrollToAnchor() {
        // Walks each laid-out line of mTextView, slicing the text by that line's start and end
        // offsets from its Layout; only an exact whole-line match with the marker counts.
        int linesCount = mTextView.getLineCount();
        for (int i = 0; i < linesCount; i++) {
            int lineFirstCharIndex = mTextView.getLayout().getLineStart(i);
            int lineLastCharIndex = mTextView.getLayout().getLineEnd(i);
            CharSequence lineStr = mTextView.getText().subSequence(lineFirstCharIndex, lineLastCharIndex);
            if (lineStr.toString().equals(ANCHOR_TEXT)) {
                // The marker line's top is read before setText rebuilds the layout. Removing the
                // marker moves later lines up by one line, so this offset becomes the top of the
                // line that followed the marker.
                int lineY = mTextView.getLayout().getLineTop(i);
                ScrollView scrollView = (ScrollView) getView().findViewById(R.id.fragment_text_scroll_view);
                String text = mTextView.getText().toString().replace(ANCHOR_TEXT, "");
                mTextView.setText(text);
                scrollView.scrollTo(0, lineY);
                // Set only when a marker is found; with no match, both the text and the flag stay
                // unchanged.
                mIsScrolled = true;
                break;
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public static TextFragment newInstance(List<String> texts, int indexOfCurrentText) {
        Bundle args = new Bundle();
        TextFragment fragment = new TextFragment();
        // Copied into a new ArrayList because Bundle.putStringArrayList takes only an ArrayList,
        // so callers may pass any List.
        args.putStringArrayList(ARG_TEXT, new ArrayList<String>(texts));
        args.putInt(ARG_INDEX, indexOfCurrentText);
        fragment.setArguments(args);
        return fragment;
    }
}
