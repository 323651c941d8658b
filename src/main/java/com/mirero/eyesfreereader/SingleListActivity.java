/*
 * Shows a titled list of strings passed in by a caller and returns the position of the tapped row
 * to that caller. A caller builds the launch Intent with newIntent, which stores the title and the
 * list as extras. onCreate reads them back, sets up the toolbar and attaches a RecyclerView
 * adapter that reads the shared mItemsNames field. Each holder remembers the position it last
 * bound, so its click can report that position under EXTRA_RESULT_LOCALE with RESULT_OK. Pressing
 * the toolbar's up arrow finishes with RESULT_CANCELED instead.
 */
package com.mirero.eyesfreereader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Activity that contains Toolbar, RecyclerView and returns the index of the selected item as result.
 */
public class SingleListActivity extends AppCompatActivity {

    /**
     * Replaced in onCreate by the list from the launch Intent; the adapter reads this field on
     * every bind and count, so it must be set before the adapter is attached.
     */
    ArrayList<String> mItemsNames = new ArrayList<>();
    /**
     * Key of the int extra in the result Intent; its value is the zero-based position of the
     * tapped row in the list given to newIntent.
     */
    public static final String EXTRA_RESULT_LOCALE = "extra_result_locale";
    private static final String EXTRA_SCREEN_TITLE = "extra_screen_title";
    private static final String EXTRA_ITEMS_LIST = "itemsList";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_languages);

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_main_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeActionContentDescription(R.string.back);

        // A missing title extra falls back to the app name.
        String screenTitle = getIntent().getStringExtra(EXTRA_SCREEN_TITLE);
        if (screenTitle == null) {
            screenTitle = getString(R.string.app_name);
        }
        actionBar.setTitle(screenTitle);

        // Unchecked cast of the Serializable extra; the list extra must be present, because
        // getItemCount calls size() on this field.
        mItemsNames = (ArrayList<String>) getIntent().getSerializableExtra(EXTRA_ITEMS_LIST);

        RecyclerView stringsRecyclerView = (RecyclerView) findViewById(R.id.languages_recycler_view);
        stringsRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        stringsRecyclerView.setAdapter(new StringListAdapter());
    }

    private class StringListAdapter extends RecyclerView.Adapter<StringItemHolder> {
        @Override
        public StringItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(R.layout.item_string_list, parent, false);
            return new StringItemHolder(v);
        }

        @Override
        public void onBindViewHolder(StringItemHolder holder, int position) {
            // Binding also stores the position in the holder, because holders are recycled and the
            // click listener, set once in the constructor, must report the row currently shown.
            holder.bindView(mItemsNames.get(position), position);
        }

        @Override
        public int getItemCount() {
            return mItemsNames.size();
        }
    }

    private class StringItemHolder extends RecyclerView.ViewHolder {
        TextView mTextView;
        /**
         * Overwritten on every bindView, so a recycled holder reports its current row rather than
         * the one it was created for.
         */
        int mIndex;

        public StringItemHolder(View itemView) {
            super(itemView);
            mTextView = (TextView) itemView.findViewById(R.id.text_item_name);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent result = new Intent();
                    // Example: tapping the third row returns 2.
                    result.putExtra(EXTRA_RESULT_LOCALE, mIndex);
                    setResult(RESULT_OK, result);
                    finish();
                }
            });
        }

        public void bindView(String locale, int index) {
            mIndex = index;
            mTextView.setText(locale);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation returns RESULT_CANCELED with no data, so the caller can tell a
                // dismissal from a selection.
                setResult(RESULT_CANCELED, null);
                finish();
                return true;
            default:
                // Returning false leaves any other menu item to other handlers.
                return false;
        }
    }

    /**
     * The launch path that sets both extras onCreate reads; the list is stored as a Serializable
     * ArrayList, which is why the parameter is an ArrayList rather than a List.
     */
    public static Intent newIntent(Activity activity, ArrayList<String> itemsNames, String screenTitle) {
        Intent i = new Intent(activity, SingleListActivity.class);
        i.putExtra(EXTRA_SCREEN_TITLE, screenTitle);
        i.putExtra(EXTRA_ITEMS_LIST, itemsNames);
        return i;
    }
}
