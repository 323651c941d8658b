/*
 * Main screen with a toolbar, a two-page pager with tabs for saved articles and books, and a
 * tutorial overlay. On creation it shows the tutorial if the user has no books, bookmarks or
 * history and has never dismissed it; dismissing records that in shared preferences. The options
 * menu reopens the tutorial, sends feedback, opens a clipped URL or starts HistoryActivity.
 */
package com.mirero.eyesfreereader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {
    public static final String PREF_TUTORIAL_SHOWN="pref_tutorial_shown";
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 999;

    private SharedPreferences mPreferences;
    TabLayout mTabs;
    ViewPager mViewPager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        mPreferences=PreferenceManager.getDefaultSharedPreferences(this);

        // handleTutorial reads mPreferences, so it must run after the preferences are fetched.
        handleTutorial();

        FragmentManager fragmentManager = getSupportFragmentManager();
        mTabs = (TabLayout) findViewById(R.id.activity_main_tabs);
        mViewPager = (ViewPager) findViewById(R.id.activity_main_view_pager);
        // Page 0 is the bookmarks list from HistoryFragment.getInstance and page 1 a
        // BooksFragment; getItem is only called when the fragment manager holds no fragment for a
        // page yet.
        FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(fragmentManager) {
            public static final int PAGE_COUNT = 2;
            // Titles are indexed by position, so their order must match getItem's pages and
            // PAGE_COUNT.
            String[] mPageTitles = {getString(R.string.saved_articles), getString(R.string.books)};

            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return HistoryFragment.getInstance(History.DataType.BOOKMARKED);
                } else {
                    return new BooksFragment();
                }
            }

            @Override
            public int getCount() {
                return PAGE_COUNT;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return mPageTitles[position];
            }
        };
        mViewPager.setAdapter(pagerAdapter);
        mTabs.setupWithViewPager(mViewPager);

        setSupportActionBar((Toolbar) findViewById(R.id.activity_main_actionbar));
        getSupportActionBar().setTitle(R.string.app_name);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.main_activity_how_to_use:
                showTutorial();
                return true;
            case R.id.main_activity_menu_feedback:
                Utils.sendFeedback(this);
                return true;
            case R.id.main_activity_open_clipped:
                String clippedUrl=Utils.getClippedUrl();
                // A null result means no URL was found and is shown as a short toast; otherwise
                // the article opens with no title.
                if (clippedUrl==null) {
                    Toast.makeText(this,R.string.couldnt_find_url,Toast.LENGTH_SHORT).show();
                } else {
                    Utils.openArticle(this,clippedUrl,null);
                }
                break;
            case R.id.main_activity_menu_history:
                Intent historyActivityIntent=new Intent(this,HistoryActivity.class);
                startActivity(historyActivityIntent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void handleTutorial() {
        boolean isTutorialWasShown=mPreferences.getBoolean(PREF_TUTORIAL_SHOWN,false);
        History history=History.getInstance();
        // Any non-empty list counts as content, so a user with data never gets the automatic
        // tutorial even if the preference was never written.
        boolean isHasContent= history.getBooks().size() != 0
                || history.getBookmarks().size() != 0
                || history.getHistory().size() != 0;
        if (!isHasContent && !isTutorialWasShown) {
            showTutorial();
        }
    }

    private void showTutorial() {
        // The overlay already sits in the layout and is only made visible; the click listener is
        // set again each time, replacing the previous one.
        final View tutorialView=findViewById(R.id.activity_main_tutorial);
        tutorialView.findViewById(R.id.tutorial_got_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tutorialView.setVisibility(View.GONE);
                // apply() writes the flag asynchronously; handleTutorial reads it on the next
                // launch.
                mPreferences.edit().putBoolean(PREF_TUTORIAL_SHOWN,true).apply();
            }
        });
        tutorialView.setVisibility(View.VISIBLE);
    }
}
