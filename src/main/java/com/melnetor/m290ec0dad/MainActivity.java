/*
 * Builds the main screen and wires its three buttons. The play button sends a PLAY or PAUSE intent
 * to PlayerService, chosen from ConfigSingleton's flag. The sleep and history buttons, like
 * intents carrying INTENT_ALARM or INTENT_HISTORY, swap a fragment into R.id.container. The play
 * label is set from the flag on resume, then kept current by the service's local broadcasts, which
 * are received only between onResume and onPause.
 */
package com.melnetor.m290ec0dad;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * The start screen. Opened from the launcher it starts PlayerService; its play button follows the
 * service's broadcasts, and the sleep timer and song history open from its buttons or from the
 * notification's actions.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    Button playBtn;

    /**
     * Any other action, in practice the stop broadcast, resets the label to Play.
     */
    private BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlayerService.BROADCAST_AUDIO_BUFFERING.equals(intent.getAction())) playBtn.setText("Buffering...");
            else if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction())) playBtn.setText("Pause");
            else playBtn.setText("Play");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        playBtn = findViewById(R.id.playBtn);
        playBtn.setOnClickListener(this);
        findViewById(R.id.sleepBtn).setOnClickListener(this);
        findViewById(R.id.historyBtn).setOnClickListener(this);

        // Skipped on recreation, so a rotated screen neither starts the service again nor adds the
        // fragment a second time.
        if (savedInstanceState == null) {
            // Only an ACTION_MAIN intent starts the service and asks for the phone-state
            // permission; notification intents just open their screen.
            if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
                startService(new Intent(this, PlayerService.class).setAction(PlayerService.INTENT_START));
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
            }
            showScreen(getIntent().getAction());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current, so later reads see the action that brought the activity
        // forward.
        setIntent(intent);
        showScreen(intent.getAction());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Broadcasts sent while paused are missed, so the label is resynced from the flag; a
        // stream still buffering shows Play here.
        playBtn.setText(ConfigSingleton.getInstance().getIsMusicPlaying() ? "Pause" : "Play");
        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, filter);
    }

    @Override
    protected void onPause() {
        // Unregistering here stops the receiver from changing the button while the activity is not
        // in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v == playBtn) {
            // The flag is false while the stream is buffering, so a press during buffering sends
            // PLAY again.
            String action = ConfigSingleton.getInstance().getIsMusicPlaying() ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY;
            startService(new Intent(this, PlayerService.class).setAction(action));
        } else {
            // Every button except play reaches this branch, so any id other than sleepBtn opens
            // the history.
            showScreen(v.getId() == R.id.sleepBtn ? PlayerService.INTENT_ALARM : PlayerService.INTENT_HISTORY);
        }
    }

    /**
     * A null or unknown action, such as ACTION_MAIN, leaves the container unchanged; replace keeps
     * at most one screen in it.
     */
    private void showScreen(String action) {
        Fragment fragment;
        if (PlayerService.INTENT_ALARM.equals(action)) fragment = new SleepFragment();
        else if (PlayerService.INTENT_HISTORY.equals(action)) fragment = new SongHistoryContentFragment();
        else return;
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
