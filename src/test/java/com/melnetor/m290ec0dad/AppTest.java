/*
 * Checks the launch path. A launcher intent must put PlayerService in the foreground with
 * notification 1337, whose actions are Alarm, Play and Song History. The play button must then
 * queue INTENT_PLAY. The notification actions' saved intents are also replayed into MainActivity,
 * both as a fresh launch and through onNewIntent, and the fragment left in the container is
 * checked.
 */
package com.melnetor.m290ec0dad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class AppTest extends AppHost {

    @Test
    public void launcherStartsServiceWithNotification() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();

        assertEquals(1337, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification.Action[] actions = notification().actions;
        assertEquals("Alarm", actions[0].title.toString());
        assertEquals("Play", actions[1].title.toString());
        assertEquals("Song History", actions[2].title.toString());

        activity.playBtn.performClick();
        // The intent is still queued because deliverServices was not called after the click.
        assertEquals(PlayerService.INTENT_PLAY, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void notificationActionsOpenTheirScreens() {
        launch(new Intent(Intent.ACTION_MAIN));
        Notification.Action[] actions = notification().actions;

        // A non-main intent takes only the showScreen path in onCreate.
        ActivityController<MainActivity> activity = launch(shadowOf(actions[0].actionIntent).getSavedIntent());
        assertTrue(screen(activity) instanceof SleepFragment);

        activity.newIntent(shadowOf(actions[2].actionIntent).getSavedIntent());
        assertTrue(screen(activity) instanceof SongHistoryContentFragment);
    }

    static Fragment screen(ActivityController<MainActivity> activity) {
        // commit only schedules the transaction; idling runs it.
        idle(0);
        return activity.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
