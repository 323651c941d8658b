package com.mirero.eyesfreereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

        activity.findViewById(R.id.tutorial_got_it).performClick();
        assertFalse(isShown(activity, R.id.activity_main_tutorial));

        MainActivity restarted = launchFromLauncher().get();
        assertFalse(isShown(restarted, R.id.activity_main_tutorial));
        shadowOf(restarted).clickMenuItem(R.id.main_activity_how_to_use);
        assertTrue(isShown(restarted, R.id.activity_main_tutorial));
    }
}
