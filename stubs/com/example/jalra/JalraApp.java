package com.example.jalra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the separate Jalra app, which is not rebuilt here: it answers each request to
 * start a talam pattern (com.example.jalra.notificationIntentStartM) with the START that the
 * lesson player waits for. The start command registers it, as the installed app would be.
 */
public class JalraApp extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent started = new Intent("com.example.jalra.notifyStartStop");
        started.putExtra("ACTION", "START");
        started.putExtra("INSTRUMENT", "MRIDANGAM");
        context.sendBroadcast(started);
    }
}
