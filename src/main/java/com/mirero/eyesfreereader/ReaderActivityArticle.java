/*
 * Reader screen for web articles. It takes the first http link from the incoming intent's data or
 * shared text and saves it to history and to the PREF_LAST_URL preference. The previous article's
 * offline copy is then deleted unless it is bookmarked, and the reader fragment is shown for the
 * new URL.
 */
package com.mirero.eyesfreereader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class ReaderActivityArticle extends BaseReaderActivity {
    public static final String PREF_LAST_URL = "lastUrl";

    /**
     * Treats the first history entry as the last opened article; null when history is empty.
     */
    private String getLastUrl() {
        ArrayList<HistoryItem> history = History.getInstance().getHistory();
        String url = null;
        if (history.size() > 0) {
            url = history.get(0).getUrl();
        }
        return url;
    }

    @Override
    void addToHistory(String url) {
        String title = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
        History.getInstance().addToHistory(url, title);
    }

    @Override
    protected History.DataType getDataType() {
        return History.DataType.HISTORY;
    }

    private void processNewUrl(String url) {
        // Read before the new URL is added to history and preferences.
        String lastUrl = getLastUrl();
        if (lastUrl != null) {
            OfflineArticleHandler.getInstance( getApplicationContext() ).removeSavedIfNotBookmarked( lastUrl );
        } else {
            Utils.logEvent("first_article_opened");
        }

        Utils.logEvent("new_url_processing");
        addToHistory(url);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // commit writes the preference synchronously, so the new last URL is stored before the
        // reader is shown.
        prefs.edit().putString(PREF_LAST_URL, url).commit();

        showReadAloudFragment(url);
    }

    private void processArticleIntent(Intent intent) {
        String link = intent.getStringExtra(Intent.EXTRA_TEXT);
        String url;
        // The intent's data string wins over EXTRA_TEXT; if neither yields a link, nothing is
        // shown.
        if (intent.getDataString() != null) {
            url = findUrl(intent.getDataString());
            if (url != null) {
                processNewUrl(url);
            }
        } else if (link != null) {
            url = findUrl(link);
            if (url != null) {
                processNewUrl(url);
            }
        }
    }

    private String findUrl(String string) {
        String ret = null;
        int start = string.indexOf("http");
        if (start != -1) {
            String fixedLink = string.substring(start);
            // The earlier of a space and a line break ends the link.
            int end = Utils.earlierIndex(fixedLink.indexOf(" "), fixedLink.indexOf("\n"));
            // Neither a space nor a line break follows, so the link runs to the end of the text.
            if (end == -1) {
                end = fixedLink.length();
            }
            ret = fixedLink.substring(0, end);
        }
        return ret;
    }

    @Override
    protected void processIntent(Intent intent) {
        processArticleIntent(intent);
    }

    public static Intent newIntent(Context activity, String contentId, String title) {
        Intent i = new Intent(activity, ReaderActivityArticle.class);
        i = BaseReaderActivity.newIntent(i, contentId, title);
        return i;
    }
}
