/*
 * Stand-in for Android's media session service, a system part that Robolectric does not run. On a
 * device, a controller's dispatchMediaButtonEvent goes through that service to the session, which
 * hands the key to its callback. Here the two Robolectric shadows below (named in
 * robolectric.properties, building on Robolectric's own) keep the sessions the app creates, and a
 * controller's key goes to the active session with the controller's token, through the entry that
 * the system calls on the session (onMediaButtonFromController).
 */
package stubs.media;

import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Process;
import android.view.KeyEvent;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class MediaSessionHost {
    private static final Set<MediaSession> sSessions = Collections.newSetFromMap(new WeakHashMap<>());

    private MediaSessionHost() {
    }

    @Implements(MediaSession.class)
    public static class ShadowSession extends ShadowMediaSession {
        @RealObject
        private MediaSession mSession;

        @Implementation
        @Override
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            sSessions.add(mSession);
        }
    }

    @Implements(MediaController.class)
    public static class ShadowController extends ShadowMediaController {
        @RealObject
        private MediaController mController;

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
            for (MediaSession session : sSessions) {
                if (session.isActive() && session.getSessionToken().equals(mController.getSessionToken())) {
                    Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
                    ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mCbStub"),
                            "onMediaButtonFromController",
                            ClassParameter.from(String.class, mController.getPackageName()),
                            ClassParameter.from(int.class, Process.myPid()),
                            ClassParameter.from(int.class, Process.myUid()),
                            ClassParameter.from(Intent.class, button));
                    return true;
                }
            }
            return false;
        }
    }
}
