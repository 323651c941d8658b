package com.mirero.eyesfreereader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.speech.ShadowSpeechEngine;

/**
 * Robolectric keeps the app's static singletons from one test to the next while each test gets a
 * new application and data folder, so every test starts the app afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    private static final List<ActivityController<?>> sLaunched = new ArrayList<>();

    @Before
    public void startAfresh() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(OfflineArticleHandler.class, "ourInstance", null);
        ShadowSpeechEngine.resetVoices();
        restartApp();
    }

    /** Ends the screens a test opened, so that no reader goes on speaking into the next test. */
    @After
    public void closeScreens() {
        for (ActivityController<?> controller : sLaunched) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyClosed) {
                // the test closed it itself
            }
        }
        sLaunched.clear();
        idle();
    }

    /** What a new process sees: History read back from the database. */
    static void restartApp() {
        waitForAppThreads();
        DataBaseHelper previous = ReflectionHelpers.getStaticField(DataBaseHelper.class, "singleton");
        if (previous != null) {
            previous.close();
        }
        ReflectionHelpers.setStaticField(DataBaseHelper.class, "singleton", null);
        ReflectionHelpers.setStaticField(History.class, "ourInstance",
                ReflectionHelpers.callConstructor(History.class));
    }

    /** The app writes its database and files on threads of its own (named Thread-N). */
    static void waitForAppThreads() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().matches("Thread-\\d+")) {
                try {
                    thread.join(5000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Lets the app's writes finish and its clock move on, as between two taps of a user. */
    static void pause() {
        waitForAppThreads();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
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

    static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        sLaunched.add(controller);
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

    /** Taps the item with that id in the popup menu on screen. */
    static void clickPopupItem(int itemId) {
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView list = findList(windows.get(windows.size() - 1));
        for (int i = 0; i < list.getCount(); i++) {
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == itemId) {
                list.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no such item in the popup menu");
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** The row views of a list on screen. */
    static View row(Activity activity, int recyclerViewId, int position) {
        RecyclerView list = activity.findViewById(recyclerViewId);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void clip(String text) {
        ClipboardManager clipboard = (ClipboardManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", text));
    }

    /** The title of the state view with that id, or null while it is hidden. */
    static String stateTitle(Activity activity, int stateViewId) {
        ViewGroup panel = statePanel(activity, stateViewId);
        return panel.isShown() ? ((TextView) panel.getChildAt(0)).getText().toString() : null;
    }

    /** Taps the state view's action button, such as retry. */
    static void clickStateAction(Activity activity, int stateViewId) {
        statePanel(activity, stateViewId).getChildAt(2).performClick();
    }

    /** StateView's panel of title, message and button, child 1 of its layout. */
    private static ViewGroup statePanel(Activity activity, int stateViewId) {
        ViewGroup stateView = activity.findViewById(stateViewId);
        return (ViewGroup) ((ViewGroup) stateView.getChildAt(0)).getChildAt(1);
    }

    /** The next service that the app started of that class, passing over others. */
    static Intent nextStartedService(Class<?> serviceClass) {
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(serviceClass.getName())) {
                return started;
            }
        }
        return null;
    }

    static boolean isShown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }
}
