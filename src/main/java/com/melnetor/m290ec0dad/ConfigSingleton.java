/*
 * Keeps process-wide playback state behind getInstance. startMedia builds a new MediaPlayer whose
 * prepared and error callbacks set isMusicPlaying and call the play or error listener. stopMedia
 * and the error path both go through releaseMedia, which clears the flag before any listener is
 * told. MainActivity and the receivers read that flag to decide what to do. The sleep timer stores
 * its end on the elapsed-realtime clock, so the remaining time can be read at any moment without
 * relying on ticks.
 */
package com.melnetor.m290ec0dad;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * One shared instance holding the station settings (config.properties on the class path), the
 * stream's MediaPlayer and the sleep timer. Listeners tell the service when playback starts,
 * stops or fails.
 */
public class ConfigSingleton {

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    /**
     * Built lazily by getInstance and dropped by resetInstance; both are synchronized on the
     * class.
     */
    private static ConfigSingleton instance;

    /**
     * Package-private so the tests can read the stream URL and overwrite keys such as artwork
     * directly.
     */
    Properties settings = new Properties();
    private MediaPlayer mediaPlayer;
    private boolean isMusicPlaying;
    private CountDownTimer countDownTimer;
    /**
     * Absolute end on SystemClock.elapsedRealtime; for example, a 60000 ms timer set at elapsed
     * 5000 stores 65000.
     */
    private long countDownEnd;

    private OnPlayMediaListener onPlayMediaListener;
    private OnStopMediaListener onStopMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;

    /**
     * Loads config.properties once, on the first getInstance. An IOException is only printed and
     * the instance is still created, so getters return null for keys that were not loaded.
     */
    private ConfigSingleton() {
        try (InputStream input = ConfigSingleton.class.getResourceAsStream("/config.properties")) {
            settings.load(input);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) instance = new ConfigSingleton();
        return instance;
    }

    /**
     * The next getInstance then builds a new instance that rereads the settings; AppHost calls
     * this after every test.
     */
    public static synchronized void resetInstance() {
        instance = null;
    }

    String getServer() {
        return settings.getProperty("server");
    }

    public String getLogoImage() {
        return settings.getProperty("logo");
    }

    public String getArtwork() {
        return settings.getProperty("artwork");
    }

    /**
     * parseBoolean gives false for a missing key or any value other than "true" in any case.
     */
    public boolean getLive() {
        return Boolean.parseBoolean(settings.getProperty("live"));
    }

    public boolean getIsMusicPlaying() {
        return isMusicPlaying;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    /**
     * Prepares the stream asynchronously and starts it once prepared. A second call replaces the
     * player rather than playing the stream twice.
     */
    public void startMedia() {
        // Releasing first leaves a single player and keeps the flag false until the new one is
        // prepared.
        releaseMedia();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The flag becomes true only here, so during the window after prepareAsync callers
                // still see "not playing".
                mp.start();
                isMusicPlaying = true;
                if (onPlayMediaListener != null) onPlayMediaListener.onPlay();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                connectionError();
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(settings.getProperty("stream"));
            // prepareAsync returns at once; success arrives through onPrepared and failure through
            // onError.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A bad data source takes the same path as a playback error: release, flag false, then
            // the error listener.
            connectionError();
        }
    }

    public void stopMedia() {
        releaseMedia();
        // The stop listener runs even when nothing was playing; the receivers check
        // getIsMusicPlaying before calling this.
        if (onStopMediaListener != null) onStopMediaListener.onStop();
    }

    private void connectionError() {
        releaseMedia();
        if (onConnectionErrorListener != null) onConnectionErrorListener.onError();
    }

    /**
     * The field is nulled straight after release, so the player is not touched again after it is
     * released.
     */
    private void releaseMedia() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isMusicPlaying = false;
    }

    /**
     * When the timer runs out it stops playback through the service, as the notification's pause
     * does, and clears itself.
     */
    public void setCountDownTimer(long millis, Context context) {
        // The application context outlives the screen that set the timer, so onFinish can still
        // start the service.
        final Context appContext = context.getApplicationContext();
        countDownEnd = SystemClock.elapsedRealtime() + millis;
        // Ticks every second, but onTick does nothing; remaining time comes from countDownEnd
        // instead.
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                appContext.startService(new Intent(appContext, PlayerService.class).setAction(PlayerService.INTENT_PAUSE));
                // Clearing the field lets getCountDownTimer report that no timer is set once it
                // has fired.
                countDownTimer = null;
            }
        }.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        // Not reset by cancel, and negative after the end. With a 60000 ms timer, after 10 s it
        // gives 50000, which PlaybackTest sees as 00:00:50.
        return countDownEnd - SystemClock.elapsedRealtime();
    }

    public void cancelCountDownTimer() {
        // With no timer set, this only clears the field.
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = null;
    }
}
