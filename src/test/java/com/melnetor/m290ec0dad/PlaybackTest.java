/*
 * Drives playback through the UI and system broadcasts, relying on AppHost's 500 ms preparation
 * delay. Cases check that the button and notification labels follow buffering, playing and
 * stopped. Quitting and removing the task must stop the service, and a stream error, a ringing
 * phone and lost connectivity must each return the labels to Play. A one-minute sleep timer must
 * count down, stop playback when it ends, and be cancellable.
 */
package com.melnetor.m290ec0dad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class PlaybackTest extends AppHost {

    MainActivity activity;
    ConfigSingleton config;

    /**
     * Each case starts from an ACTION_MAIN launch, so the service already exists before the test
     * body runs.
     */
    @Before
    public void start() {
        activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        config = ConfigSingleton.getInstance();
    }

    /** Presses the play button and lets the stream get prepared. */
    void play() {
        activity.playBtn.performClick();
        deliverServices();
        // 500 ms matches the preparation delay, so onPrepared has already run when play returns.
        idle(500);
    }

    String button() {
        return activity.playBtn.getText().toString();
    }

    void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling the main looper runs the receivers.
        idle(0);
    }

    /** Plays, then sets the sleep timer to 0 h 1 min on the screen that the app's button opens. */
    SleepFragment playAndSetSleepTimer() {
        play();
        SleepFragment sleep = openSleepTimer();
        sleep.minutes.setValue(1);
        sleep.timerBtn.performClick();
        return sleep;
    }

    SleepFragment openSleepTimer() {
        activity.findViewById(R.id.sleepBtn).performClick();
        idle(0);
        return (SleepFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void playBuffersThenPlaysAndPauseStops() {
        activity.playBtn.performClick();
        deliverServices();
        // Right after delivery the player is still preparing, so the button shows Buffering while
        // the notification still offers Play.
        assertEquals("Buffering...", button());
        assertEquals("Play", playAction());

        // Passing the 500 ms delay fires onPrepared, which sets the flag and calls the play
        // listener.
        idle(500);
        assertTrue(config.getIsMusicPlaying());
        assertEquals("Pause", button());
        assertEquals("Pause", playAction());

        activity.playBtn.performClick();
        deliverServices();
        assertFalse(config.getIsMusicPlaying());
        assertEquals("Play", button());
        assertEquals("Play", playAction());
    }

    @Test
    public void quitStopsPlaybackAndService() {
        play();
        // Sent straight to the controller, so no deliverServices call is needed.
        service.withIntent(new Intent(PlayerService.INTENT_QUIT)).startCommand(0, 0);
        assertFalse(config.getIsMusicPlaying());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void taskRemovedStopsPlaybackServiceAndNotification() {
        play();
        service.get().onTaskRemoved(null);
        assertFalse(config.getIsMusicPlaying());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(notification());

        // A sticky restart brings the service back without a start action.
        PlayerService restarted = Robolectric.buildService(PlayerService.class).create().get();
        // A null intent must not throw, and task removal must still stop a service that never
        // started playback.
        restarted.onStartCommand(null, 0, 0);
        restarted.onTaskRemoved(null);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void streamErrorShowsPlay() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(600000, 500);
        // The error is scheduled 1000 ms into playback, after the 500 ms preparation, so Pause
        // shows first and Play returns once the clock passes that point.
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        playStream(info);
        play();
        assertEquals("Pause", playAction());

        idle(1000);
        assertFalse(config.getIsMusicPlaying());
        assertEquals("Play", playAction());
    }

    @Test
    public void ringingPhoneStopsPlayback() {
        play();
        Intent phone = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // The idle state must leave playback running.
        broadcast(phone.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        assertEquals("Pause", playAction());

        // The same intent is reused; putExtra overwrites the state with ringing.
        broadcast(phone.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertEquals("Play", playAction());
        assertEquals("Play", button());
    }

    @Test
    public void lostNetworkStopsPlayback() {
        play();
        // The connectivity action with no-connectivity set to true is the only case
        // NetworkStateReceiver acts on.
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertEquals("Play", playAction());
        assertEquals("Play", button());
    }

    @Test
    public void sleepTimerRunsOutAndStopsPlayback() {
        SleepFragment sleep = playAndSetSleepTimer();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sleep Timer Set", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());

        // Ten one-second steps move elapsed time by 10 s, and 60000 − 10000 leaves 50000, shown as
        // 00:00:50.
        for (int second = 0; second < 10; second++) idle(1000);
        assertEquals("00:00:50", sleep.sleepTimer.getText().toString());
        SleepFragment reopened = openSleepTimer();
        assertEquals("Stop", reopened.timerBtn.getText().toString());
        // The reopened screen reads the remaining time at its own moment, so a one-second rounding
        // difference is accepted.
        assertTrue(reopened.sleepTimer.getText().toString().matches("00:00:(49|50)"));

        // Another 50 s reaches the 60 s end. onFinish queues a PAUSE intent, which deliverServices
        // then hands to the service.
        idle(50000);
        deliverServices();
        assertFalse(config.getIsMusicPlaying());
        assertEquals("Play", playAction());
        assertEquals(View.VISIBLE, reopened.hours.getVisibility());
        assertEquals("Start", reopened.timerBtn.getText().toString());
    }

    @Test
    public void sleepTimerStopCancels() {
        SleepFragment sleep = playAndSetSleepTimer();
        // A second press on the same button cancels rather than starts.
        sleep.timerBtn.performClick();
        assertNull(config.getCountDownTimer());
        assertEquals(View.VISIBLE, sleep.minutes.getVisibility());

        // 61 s is past the original end, so playback still running shows the cancelled timer sent
        // no PAUSE.
        idle(61000);
        deliverServices();
        assertTrue(config.getIsMusicPlaying());
    }
}
