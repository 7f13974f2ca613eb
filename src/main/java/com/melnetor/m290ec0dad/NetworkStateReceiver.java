/*
 * Acts on connectivity broadcasts: the stream is stopped, firing the stop listener, only when the
 * no-connectivity extra is true and the shared flag says playing.
 */
package com.melnetor.m290ec0dad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Stops playback when the network is lost.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConfigSingleton config = ConfigSingleton.getInstance();
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) && config.getIsMusicPlaying()) {
            config.stopMedia();
        }
    }
}
