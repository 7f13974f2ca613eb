/*
 * Base class for the Robolectric tests. Before each test it registers the configured stream with
 * ShadowMediaPlayer so that preparing it succeeds. After each test it drops ConfigSingleton, so
 * settings and playback state do not carry over between cases. launch builds MainActivity, then
 * deliverServices hands every queued service intent to a single PlayerService. idle moves the main
 * clock, and await polls for work done on the app's own threads.
 */
package com.melnetor.m290ec0dad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs the app as a device would: the stream plays once registered with ShadowMediaPlayer, each
 * service intent that the app starts goes to one PlayerService, and the clock moves by hand.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

    ServiceController<PlayerService> service;

    @Before
    public void registerStream() {
        // Duration 600000 ms with a 500 ms preparation delay, so the stream counts as prepared
        // only after the clock moves 500 ms.
        playStream(new ShadowMediaPlayer.MediaInfo(600000, 500));
    }

    @After
    public void resetConfig() {
        ConfigSingleton.resetInstance();
    }

    static void playStream(ShadowMediaPlayer.MediaInfo info) {
        // Keyed by the same stream property that startMedia reads, so the shadow player recognises
        // the data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ConfigSingleton.getInstance().settings.getProperty("stream")), info);
    }

    ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        deliverServices();
        return activity;
    }

    void deliverServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Created for the first intent and then reused, so every command reaches the same
            // service instance.
            if (service == null) service = Robolectric.buildService(PlayerService.class).create();
            service.withIntent(intent).startCommand(0, 0);
        }
        // Runs the main-looper tasks that are due now, such as broadcasts the service posted.
        idle(0);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Gives null once the notification has been cancelled, which some tests assert.
        return shadowOf(manager).getNotification(1337);
    }

    static String playAction() {
        // The middle action is the play/pause toggle.
        return notification().actions[1].title.toString();
    }

    /** Waits for the app's own threads: their network calls and what they post to the main thread. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Up to 100 tries 50 ms apart, about five seconds, each one also running due main-looper
        // tasks before the final assertion.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertTrue(condition.call());
    }
}
