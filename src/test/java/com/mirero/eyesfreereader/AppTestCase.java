package com.mirero.eyesfreereader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric keeps the app's static singletons from one test to the next while each test gets a
 * new application and data folder, so every test starts the app afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void startAfresh() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(OfflineArticleHandler.class, "ourInstance", null);
        restartApp();
    }

    /** What a new process sees: History read back from the database. */
    static void restartApp() {
        ReflectionHelpers.setStaticField(DataBaseHelper.class, "singleton", null);
        ReflectionHelpers.setStaticField(History.class, "ourInstance",
                ReflectionHelpers.callConstructor(History.class));
    }

    /** Runs what the main looper holds, after the app's threads have had time to post to it. */
    static void idle() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        idle();
        return controller;
    }

    /** The activity that the app started last, built as Android would start it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> launchStarted(Class<T> activityClass) {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started == null || !activityClass.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("started " + started + ", not " + activityClass.getSimpleName());
        }
        return launch(activityClass, started);
    }

    static boolean isShown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }
}
