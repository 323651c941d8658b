/*
 * Checks the main screen as the launcher opens it. It covers the two tabs, the tutorial overlay
 * that stays dismissed across launches and can be brought back from the menu, and the menu items
 * for feedback, opening a URL from the clipboard and the history screen. Every launch goes through
 * launchFromLauncher(), which first confirms that the package's launch intent points at
 * MainActivity.
 */
package com.mirero.eyesfreereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestCase {

    private ActivityController<MainActivity> launchFromLauncher() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return launch(MainActivity.class, launcher);
    }

    @Test
    public void startsOnTwoTabsAndTheTutorialUntilItIsDismissed() {
        MainActivity activity = launchFromLauncher().get();
        TabLayout tabs = activity.findViewById(R.id.activity_main_tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Saved articles", tabs.getTabAt(0).getText().toString());
        assertEquals("Books", tabs.getTabAt(1).getText().toString());
        assertTrue(isShown(activity, R.id.activity_main_tutorial));

        // Dismissing is remembered: a fresh launch from the launcher no longer shows the tutorial,
        // and the how-to-use menu item shows it again.
        activity.findViewById(R.id.tutorial_got_it).performClick();
        assertFalse(isShown(activity, R.id.activity_main_tutorial));

        MainActivity restarted = launchFromLauncher().get();
        assertFalse(isShown(restarted, R.id.activity_main_tutorial));
        shadowOf(restarted).clickMenuItem(R.id.main_activity_how_to_use);
        assertTrue(isShown(restarted, R.id.activity_main_tutorial));
    }

    @Test
    public void menuSendsFeedbackOpensTheClippedUrlAndTheHistory() {
        ShadowActivity screen = shadowOf(launchFromLauncher().get());
        // Feedback goes through a chooser that wraps a mailto SENDTO intent, so the user picks the
        // mail app.
        screen.clickMenuItem(R.id.main_activity_menu_feedback);
        Intent chooser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        // Text with the URL after other words is rejected with a toast and starts nothing.
        // Clipboard text that is the URL itself opens the article reader with it as EXTRA_TEXT.
        clip("read this: http://example.com/a");
        screen.clickMenuItem(R.id.main_activity_open_clipped);
        idle();
        assertEquals("No URL found on the clipboard", ShadowToast.getTextOfLatestToast());
        assertNull(screen.getNextStartedActivity());

        clip("http://example.com/a");
        screen.clickMenuItem(R.id.main_activity_open_clipped);
        Intent reader = screen.getNextStartedActivity();
        assertEquals(ReaderActivityArticle.class.getName(), reader.getComponent().getClassName());
        assertEquals("http://example.com/a", reader.getStringExtra(Intent.EXTRA_TEXT));

        screen.clickMenuItem(R.id.main_activity_menu_history);
        assertEquals(HistoryActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
    }
}
