package com.mirero.eyesfreereader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.mirero.eyesfreereader.Presenters.ReaderPresenter;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** Opens the reader as Android would and follows its reading. */
public abstract class ReaderTestCase extends AppTestCase {
    PageServer mServer;

    @Before
    public void startServer() throws IOException {
        mServer = new PageServer();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** The reader on a link, as a browser opens it: a VIEW intent that the manifest resolves. */
    static ReaderActivityArticle openLink(String url) {
        Context context = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ResolveInfo reader = context.getPackageManager().resolveActivity(view, 0);
        assertEquals(ReaderActivityArticle.class.getName(), reader.activityInfo.name);
        return launch(ReaderActivityArticle.class, view.setClassName(context, reader.activityInfo.name)).get();
    }

    /** Shares text to that activity, as Android does once the user picks it among the targets. */
    static <T extends Activity> T share(Class<T> activityClass, String text) {
        Context context = RuntimeEnvironment.getApplication();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        for (ResolveInfo target : context.getPackageManager().queryIntentActivities(send, 0)) {
            if (target.activityInfo.name.equals(activityClass.getName())) {
                return launch(activityClass, send.setClassName(context, target.activityInfo.name)).get();
            }
        }
        throw new AssertionError(activityClass.getSimpleName() + " does not take shared text");
    }

    static String title(Activity reader) {
        return text(reader.getWindow().getDecorView(), R.id.article_title);
    }

    static ReaderPresenter presenter(FragmentActivity reader) {
        return ReflectionHelpers.getField(
                reader.getSupportFragmentManager().findFragmentById(R.id.frame_aloud_fragment), "mPresenter");
    }

    static AloudReaderUniversal aloudReader(FragmentActivity reader) {
        return presenter(reader).getAloudReader();
    }

    static TextToSpeech speech() {
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    static int piece() {
        return AloudReaderUniversal.getCurrentTextPieceIndex();
    }

    /** Waits until the reader speaks and takes the user's input again. */
    static void waitUntilReading(FragmentActivity reader) {
        waitUntil(() -> aloudReader(reader) != null && isReading(aloudReader(reader)));
    }

    /** The engine speaks, and the reader has left its start phase, in which it ignores input. */
    static boolean isReading(AloudReaderUniversal reader) {
        return speech().isSpeaking() && !(Boolean) ReflectionHelpers.getField(reader, "mIsPlayInitiating");
    }

    /**
     * Lets the engine finish the piece it speaks, and no more: the clock stops once the engine is
     * silent or the reader has moved on, so that the next piece is not spoken to its end too.
     */
    static void finishPiece() {
        int piece = piece();
        while (piece() == piece && speech().isSpeaking()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** A press on a view that lasts that long. */
    static void press(Activity activity, int id, long millis) {
        View view = activity.findViewById(id);
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }
}
