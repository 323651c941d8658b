/*
 * Turns media-button broadcasts into MediaButtonEvent posts on the default EventBus, passing on
 * the KeyEvent carried in the intent.
 */
package com.mirero.eyesfreereader;

import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaButtonReceiver;
import android.view.KeyEvent;

import com.mirero.eyesfreereader.Events.MediaButtonEvent;

import org.greenrobot.eventbus.EventBus;

public class HandSetButtonReceiver extends MediaButtonReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    System.out.println("KeyEvent Receveiver Received Event");
    KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
    int action = keyEvent.getAction();
    // Only the ACTION_DOWN half of a press is posted, so one press yields one event rather than a
    // second on release.
    if (action == KeyEvent.ACTION_DOWN) {
      System.out.println("KeyEvent Receveiver Received Event " + action);
      EventBus.getDefault().post(new MediaButtonEvent(keyEvent));
    }
  }
}
