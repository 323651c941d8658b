/*
 * Starts ClipboardService on each broadcast received, but only when drawing overlays is permitted,
 * since that service shows floating buttons.
 */
package com.mirero.eyesfreereader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Utils.isDrawOverlaysPermissionGranted()) {
            context.startService(new Intent(context, ClipboardService.class));
        }
    }

}
