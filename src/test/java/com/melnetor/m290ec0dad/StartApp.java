package com.melnetor.m290ec0dad;

import android.app.Notification;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

/**
 * The app's start in its host (not a test: surefire runs it only when named). Robolectric opens
 * MainActivity as the launcher does, the play button plays the stream, and for half a minute it
 * prints what the notification shows from the station stand-in, then the song history.
 * Run: mvn test -Dtest=StartApp, with stubs/StationServer.java running.
 */
public class StartApp extends AppHost {

    @Test
    public void run() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
        activity.playBtn.performClick();
        deliverServices();
        for (int poll = 0; poll < 6; poll++) {
            idle(5000);
            Thread.sleep(5000);
            Notification notification = notification();
            System.out.println("button " + activity.playBtn.getText() + " | notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + ", artwork " + (notification.getLargeIcon() != null)
                    + ", actions " + notification.actions[0].title + " " + notification.actions[1].title + " " + notification.actions[2].title);
        }

        activity.findViewById(R.id.historyBtn).performClick();
        idle(0);
        Thread.sleep(1000);
        idle(0);
        ListView list = activity.findViewById(R.id.lvMain);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Song song = (Song) list.getAdapter().getItem(i);
            System.out.println("history: " + song.title + " / " + song.artist + " " + song.imageUrl);
        }
    }
}
