/*
 * Receives text shared to the app, pulls a URL out of it and hands any URL found to the reading
 * list to be added and fetched.
 */
package com.mirero.eyesfreereader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

public class AddToReadingListActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String intentExtra = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (!TextUtils.isEmpty(intentExtra)) {
            String url = Utils.findUrl(intentExtra);
            if (!TextUtils.isEmpty(url)) {
                Utils.addToReadingListAndFetch(url);
            }
        }
        // It has no screen of its own, so it finishes whatever it received.
        finish();

    }
}
