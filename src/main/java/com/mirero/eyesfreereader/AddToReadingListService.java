/*
 * Background worker that loads an article from the URL passed as EXTRA_TEXT and saves its HTML for
 * offline reading; newIntent builds the intent it expects.
 */
package com.mirero.eyesfreereader;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

public class AddToReadingListService extends IntentService {

    private String mUrl;

    public AddToReadingListService() {
        super("AddToReadingListService");
    }

    public AddToReadingListService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Assumes a non-null intent carrying the URL; IntentService runs this on its worker
        // thread, one intent at a time.
        mUrl = intent.getStringExtra(Intent.EXTRA_TEXT);

        ArticleFinder articleFinder = new ArticleFinder();

        Article article = articleFinder.findArticle(mUrl);
        // Nothing is saved when no article or no document is found.
        if (article != null && article.getDocument() != null) {
            OfflineArticleHandler.getInstance(MyApplication.getAppContext()).saveHtmlOnThisThread(mUrl, article.getDocument(), false);
        }

    }

    public static Intent newIntent(String url) {
        Intent intent = new Intent(MyApplication.getAppContext(), AddToReadingListService.class);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        return intent;
    }
}
