/*
 * Learns when the user removes the app's task: onTaskRemoved posts a TaskKilledEvent on the
 * default event bus and stops the service. START_NOT_STICKY keeps the system from restarting it
 * after its process is killed, and it offers no binding.
 */
package com.mirero.eyesfreereader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.mirero.eyesfreereader.Events.TaskKilledEvent;

import org.greenrobot.eventbus.EventBus;

public class KilledTaskService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        EventBus.getDefault().post(new TaskKilledEvent());
        stopSelf();
    }
}
