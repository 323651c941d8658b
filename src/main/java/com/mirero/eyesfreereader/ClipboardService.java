/*
 * Watches the clipboard from a sticky background service. When a URL is found, it floats a small
 * two-button overlay at the right edge of the screen that removes itself after five seconds. The
 * clipboard listener stores the URL in mUrl and the click handler later reads it: one button adds
 * the URL to the reading list, the other opens it. If drawing overlays is no longer permitted when
 * the clipboard changes, the service stops itself. onDestroy removes the listener that onCreate
 * added.
 */
package com.mirero.eyesfreereader;

import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class ClipboardService extends Service implements View.OnClickListener {

    /**
     * Set on each clipboard change and read when an overlay button is clicked.
     */
    String mUrl;
    WindowManager mWindowManager;
    FrameLayout mOverlayLayout;
    private ClipboardListener mClipboardListener;

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, so the
        // clipboard keeps being watched.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final ClipboardManager clipBoard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Kept in a field so onDestroy can remove this same listener instance.
        mClipboardListener = new ClipboardListener();
        clipBoard.addPrimaryClipChangedListener(mClipboardListener);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.float_button_add_to_reading_list:
                if (mUrl != null) {
                    Utils.addToReadingListAndFetch(mUrl);
                }
                // Both buttons remove the overlay themselves. When the pending hide runnable later
                // finds it gone, its IllegalArgumentException is caught.
                mWindowManager.removeView(mOverlayLayout);
                Utils.logEvent("overlay_reading_list_clicked");
                break;
            case R.id.float_button_open:
                mWindowManager.removeView(mOverlayLayout);
                Utils.openArticle(this, mUrl, null);
                Utils.logEvent("overlay_open_clicked");
        }
    }

    class ClipboardListener implements ClipboardManager.OnPrimaryClipChangedListener {

        @Override
        public void onPrimaryClipChanged() {
            if (Utils.isDrawOverlaysPermissionGranted()) {
                mUrl = Utils.getClippedUrl();
                if (!TextUtils.isEmpty(mUrl)) {
                    Utils.logEvent("overlay_found_url_in_clipboard");
                    createHeadView();
                }
            } else {
                stopSelf();
            }
        }
    }

    private void createHeadView() {

        Utils.logEvent("overlay_buttons_shown");
        // TYPE_PHONE floats the window over other apps. Not focusable plus not touch-modal sends
        // key input and touches outside the buttons to the app beneath.
        final WindowManager.LayoutParams params =
                new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.RIGHT;
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // An overlay still attached from an earlier clipboard change is removed first, so a new
        // URL replaces it instead of stacking another window.
        if (mOverlayLayout != null && mOverlayLayout.getWindowToken() != null) {
            mWindowManager.removeView(mOverlayLayout);
        }
        mOverlayLayout = new FrameLayout(this);
        mWindowManager.addView(mOverlayLayout, params);
        final LayoutInflater layoutInflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mOverlayLayout.removeAllViews();
        layoutInflater.inflate(R.layout.overlay, mOverlayLayout);
        // Each runnable holds its own layout, so an older timer removes only its own overlay; if
        // that overlay is already gone, the removal error is caught.
        mOverlayLayout.postDelayed(new HideOverlayRunnable(mOverlayLayout, mWindowManager), 5_000);

        mOverlayLayout.findViewById(R.id.float_button_add_to_reading_list).setOnClickListener(this);
        mOverlayLayout.findViewById(R.id.float_button_open).setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        Log.i(getClass().getSimpleName(), "Service destroyed");
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(mClipboardListener);
        super.onDestroy();
    }

    private static class HideOverlayRunnable implements Runnable {
        private View mView;
        private WindowManager mWindowManager;

        public HideOverlayRunnable(final View view, final WindowManager windowManager) {
            this.mView = view;
            this.mWindowManager = windowManager;
        }

        @Override
        public void run() {
            try {
                mWindowManager.removeView(mView);
            } catch (final IllegalArgumentException e) {
                // the overlay has already been removed
            }
        }
    }
}
