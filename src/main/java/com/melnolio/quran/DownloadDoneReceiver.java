/*
 * Broadcast receiver whose handler does nothing with any intent it is given.
 */
package com.melnolio.quran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Currently a no-op receiver.
 */
public class DownloadDoneReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
    }
}
