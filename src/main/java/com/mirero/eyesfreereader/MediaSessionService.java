/*
 * Turns headset and media-button presses into event-bus events for the player. onCreate registers
 * a high-priority media-button receiver and subscribes to the bus; onStartCommand builds an active
 * MediaSessionCompat and requests audio focus whenever no active session exists. Presses reach
 * MySessionCallback either from the session or forwarded as MediaButtonEvents. Play, pause, stop
 * and hook keys go to onPlay, while a single next or previous press waits 300 ms to see whether a
 * second press follows, ending in a ChangePlayerStateEvent or a NextPreviousArticleEvent. A
 * permanent loss of audio focus stops and deactivates the session.
 */
package com.mirero.eyesfreereader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.mirero.eyesfreereader.Events.ChangePlayerStateEvent;
import com.mirero.eyesfreereader.Events.MediaButtonEvent;
import com.mirero.eyesfreereader.Events.MediabuttonTimeEvent;
import com.mirero.eyesfreereader.Events.NextPreviousArticleEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MediaSessionService extends Service {
    public static final String MEDIA_SESSION_TAG = "EyesFreeReader";
    MediaSessionCompat mMediaSession;
    PlaybackStateCompat.Builder mStateBuilder;
    private AudioManager.OnAudioFocusChangeListener mAfChangeListener;
    private HandSetButtonReceiver mButtonReceiver;
    private AudioManager mAudioManager;
    private MySessionCallback mSessionCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("Click create service");
        EventBus.getDefault().register(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        mButtonReceiver = new HandSetButtonReceiver();
        // Priority 1000 places this receiver ahead of lower-priority ones when ACTION_MEDIA_BUTTON
        // is delivered as an ordered broadcast.
        filter.setPriority(1000);
        registerReceiver(mButtonReceiver, filter);
    }

    /**
     * Creates a new session on every call; onStartCommand only calls it when there is no session
     * or the last one was deactivated, for example by onStop after focus loss.
     */
    public void setUpMediaSession() {
        // A deactivated session that is replaced is released first, with its focus listener.
        if (mMediaSession != null) {
            mMediaSession.release();
            mAudioManager.abandonAudioFocus(mAfChangeListener);
        }
        mMediaSession=new MediaSessionCompat(this,MEDIA_SESSION_TAG);
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
        mStateBuilder=new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE|PlaybackStateCompat.ACTION_PLAY |PlaybackStateCompat.ACTION_PAUSE|PlaybackStateCompat.ACTION_STOP|PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS|PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
        // The session reports itself as playing at position 0 and speed 1 from the moment it is
        // built.
        mStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING,0,1);
        mMediaSession.setPlaybackState(mStateBuilder.build());
        mSessionCallback=new MySessionCallback();
        mMediaSession.setCallback(mSessionCallback);
        mMediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
        mMediaSession.setActive(true);
        mAfChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                // Only a permanent AUDIOFOCUS_LOSS stops playback; transient losses are ignored.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    mSessionCallback.onStop();
                }
            }
        };
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.requestAudioFocus(mAfChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("KeyEvent Service intent received");
        // A session deactivated by onStop is rebuilt on the next start command.
        if (mMediaSession ==null || !mMediaSession.isActive())
            setUpMediaSession();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        mMediaSession.release();
        mAudioManager.abandonAudioFocus(mAfChangeListener);
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mButtonReceiver);
        super.onDestroy();
    }

    @Subscribe
    public void onMediaButtonPressed(MediaButtonEvent e){
        // Forwarded presses go through the session's controller, which hands them to
        // MySessionCallback.onMediaButtonEvent; nothing is dispatched while the session is
        // inactive.
        if (mMediaSession.isActive())
            mMediaSession.getController().dispatchMediaButtonEvent(e.getKeyEvent());
        System.out.println("KeyEvent Service Received Event");
    }

    class MySessionCallback extends MediaSessionCompat.Callback {
        /**
         * Holds the pending delayed skip so that a second press within 300 ms can cancel it.
         */
        Runnable mDoubleClickRunnable;
        /**
         * Built when setUpMediaSession runs from onStartCommand, so delayed skips run on the main
         * thread's looper.
         */
        Handler mHandler=new Handler();
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            int action = keyEvent.getAction();
            // Only key-down events are handled; key-up events skip this block but still return
            // true.
            if (action == KeyEvent.ACTION_DOWN) {
                int keyCode = keyEvent.getKeyCode();
                // The previous press time lives in a sticky MediabuttonTimeEvent on the bus, not
                // in this object; with none yet it stays 0, so the gap is the full current time
                // and the first press never counts as double.
                long previousPressTime=0;
                MediabuttonTimeEvent event=EventBus.getDefault().getStickyEvent(MediabuttonTimeEvent.class);
                if(event!=null) {
                    previousPressTime=event.getTime();
                }

                long currentClickTime=System.currentTimeMillis();
                // Example: a press at 10,000 ms after one at 9,800 ms gives a gap of 200, under
                // 300, so it is a double click and the pending single-press skip is cancelled.
                boolean isDoubleClick=(currentClickTime-previousPressTime)<300;
                if (isDoubleClick) mHandler.removeCallbacks(mDoubleClickRunnable);
                // Every key-down of any media key updates the stored time, so the double-click
                // test compares against the last press of any key, not just the same one.
                EventBus.getDefault().postSticky(new MediabuttonTimeEvent(currentClickTime));

                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        // All of these keys call onPlay, so pause, stop and hook presses post the
                        // same event as play.
                        this.onPlay();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        if (isDoubleClick) {
                            // next article
                            EventBus.getDefault().post(new NextPreviousArticleEvent(NextPreviousArticleEvent.ACTION_NEXT));
                        } else {
                            // A single press is not acted on at once: the skip runs 300 ms later
                            // unless another press arrives first and removes it.
                            mDoubleClickRunnable=new Runnable() {
                                @Override
                                public void run() {
                                    onSkipToNext();
                                }
                            };
                            mHandler.postDelayed(mDoubleClickRunnable,300);
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        if (isDoubleClick) {
                            // previous article
                            EventBus.getDefault().post(new NextPreviousArticleEvent(NextPreviousArticleEvent.ACTION_PREV));
                        } else {
                            // Same delay and cancellation as for next, but running
                            // onSkipToPrevious.
                            mDoubleClickRunnable=new Runnable() {
                                @Override
                                public void run() {
                                    onSkipToPrevious();
                                }
                            };
                            mHandler.postDelayed(mDoubleClickRunnable,300);
                        }
                        break;
                }
            }

            // Every media-button intent is reported as handled, including unlisted keys and key-up
            // events.
            return true;
        }

        @Override
        public void onPlay() {
            EventBus.getDefault().post(new ChangePlayerStateEvent(ChangePlayerStateEvent.PLAY_STOP));
            super.onPlay();
        }

        @Override
        public void onPause() {
            EventBus.getDefault().post(new ChangePlayerStateEvent(ChangePlayerStateEvent.STOP));
            super.onPause();
        }

        @Override
        public void onStop() {
            // Deactivating the session makes onMediaButtonPressed drop forwarded presses and lets
            // onStartCommand rebuild the session later.
            mMediaSession.setActive(false);
            EventBus.getDefault().post(new ChangePlayerStateEvent(ChangePlayerStateEvent.STOP));
            super.onStop();
        }

        @Override
        public void onSkipToNext() {
            EventBus.getDefault().post(new ChangePlayerStateEvent(ChangePlayerStateEvent.NEXT));
            super.onSkipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            EventBus.getDefault().post(new ChangePlayerStateEvent(ChangePlayerStateEvent.PREV));
            super.onSkipToPrevious();
        }


    }
}
