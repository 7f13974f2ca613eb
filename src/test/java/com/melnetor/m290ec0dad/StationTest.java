/*
 * Tests the network side against a local HttpServer that serves, by path, whatever bytes each test
 * puts into the served map, and 404 for anything else. The poll test changes the NowPlaying JSON
 * and waits for the notification's title, text and large icon to follow, then quits and checks the
 * notification stays gone. The history test checks the rows, their placeholders and the reload on
 * resume. Other cases check ImageLoader's placeholder and reused-view handling, and that
 * APIManager returns null on bad JSON or a refused connection.
 */
package com.melnetor.m290ec0dad;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Against a station server on the settings' port that each test starts and fills itself. */
public class StationTest extends AppHost {

    /**
     * Lets a row still showing its placeholder be told apart from the 20-pixel served image.
     */
    static final int AVATAR_WIDTH = 48; // avatar.png, the rows' placeholder

    /**
     * Concurrent because the server's handler thread reads it while the test thread replaces
     * bodies mid-test.
     */
    final Map<String, byte[]> served = new ConcurrentHashMap<>();
    HttpServer server;

    @Before
    public void startServer() throws IOException {
        // A backlog of 0 lets HttpServer use the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 8090), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 means no body, used for the 404; a known path gets a fixed-length 200
            // response.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    void serve(String path, String body) {
        served.put(path, body.getBytes(UTF_8));
    }

    void serveImage(String path, int size) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A black square PNG, so the tests can tell images apart only by width.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", png);
        served.put(path, png.toByteArray());
    }

    static String extra(String key) {
        // valueOf turns a missing extra into the string "null" rather than throwing.
        return String.valueOf(notification().extras.getCharSequence(key));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int imageWidth(View image) {
        Drawable drawable = ((ImageView) image).getDrawable();
        // Returns 0 when the view holds no bitmap drawable.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : 0;
    }

    /** Moves the clock on until the poll thread, started at its own pace, shows the track. */
    static void awaitPoll(String track) throws Exception {
        // Each attempt moves the main clock 1 s so delayed main-thread work comes due, on top of
        // await's real 50 ms sleep.
        await(() -> {
            idle(1000);
            return extra(Notification.EXTRA_TITLE).equals(track);
        });
    }

    @Test
    public void pollShowsNowPlayingInNotification() throws Exception {
        serveImage("/art.png", 20);
        serveImage("/logo.png", 10);
        serve("/NowPlaying", "{\"current_track\":{\"title\":\"Night Owls - Midnight Drive\",\"artwork_url_large\":\"http://localhost:8090/art.png\"}}");
        launch(new Intent(Intent.ACTION_MAIN));

        // The title splits at " - ": "Night Owls - Midnight Drive" gives title Midnight Drive and
        // text Night Owls.
        awaitPoll("Midnight Drive");
        assertEquals("Night Owls", extra(Notification.EXTRA_TEXT));
        assertEquals(20, notification().getLargeIcon().getBitmap().getWidth());

        // With artwork set to none and an empty artwork URL, the large icon falls back to the
        // 10-pixel logo.
        ConfigSingleton.getInstance().settings.setProperty("artwork", "none");
        serve("/NowPlaying", "{\"current_track\":{\"title\":\"Station Jingle\",\"artwork_url_large\":\"\"}}");
        awaitPoll("Station Jingle");
        assertEquals("", extra(Notification.EXTRA_TEXT));
        assertEquals(10, notification().getLargeIcon().getBitmap().getWidth());

        serve("/NowPlaying", "{\"current_track\":{\"title\":\"Lena Vale - \",\"artwork_url_large\":\"\"}}");
        // A title ending in " - " leaves the track empty and the artist on its own.
        awaitPoll("");
        assertEquals("Lena Vale", extra(Notification.EXTRA_TEXT));

        // Quitting from the notification ends the poll: the notification doesn't come back.
        service.withIntent(new Intent(PlayerService.INTENT_QUIT)).startCommand(0, 0);
        // After destroying the service, eleven steps of clock and real time let any pending poll
        // run before checking that the notification is gone.
        service.destroy();
        for (int second = 0; second < 11; second++) {
            idle(1000);
            Thread.sleep(100);
        }
        assertNull(notification());
    }

    @Test
    public void historyListsPlayedTracksWithImages() throws Exception {
        serveImage("/art.png", 20);
        serve("/History", "{\"tracks\":[{\"title\":\"Night Owls - Midnight Drive\",\"artwork_url\":\"http://localhost:8090/art.png\"},"
                + "{\"title\":\"Station Jingle\",\"artwork_url\":\"\"},{\"title\":\"Lena Vale - \",\"artwork_url\":\"\"}]}");
        ActivityController<MainActivity> activity = launch(new Intent(PlayerService.INTENT_HISTORY));
        ListView list = activity.get().findViewById(R.id.lvMain);

        // Waits for all three rows and for the first row's image, which loads on its own thread
        // after the rows appear.
        await(() -> list.getChildCount() == 3 && imageWidth(list.getChildAt(0).findViewById(R.id.songImage)) == 20);
        assertEquals("Midnight Drive", text(list.getChildAt(0), R.id.songTitle));
        assertEquals("Night Owls", text(list.getChildAt(0), R.id.songArtist));
        assertEquals("Station Jingle", text(list.getChildAt(1), R.id.songTitle));
        assertEquals("", text(list.getChildAt(1), R.id.songArtist));
        // An empty artwork_url keeps the avatar placeholder.
        assertEquals(AVATAR_WIDTH, imageWidth(list.getChildAt(1).findViewById(R.id.songImage)));
        assertEquals("", text(list.getChildAt(2), R.id.songTitle));
        assertEquals("Lena Vale", text(list.getChildAt(2), R.id.songArtist));

        // Resumed while shown, the list changes only on the main thread, with the list told of it.
        serve("/History", "{\"tracks\":[{\"title\":\"Station Jingle\",\"artwork_url\":\"\"}]}");
        // Resuming reloads the history; the loop waits until main-looper work has been queued.
        activity.pause().resume();
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(50);
        // Before that queued work runs, the adapter and the ListView must agree on the count,
        // showing the data did not change off the main thread.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        await(() -> list.getChildCount() == 1);
    }

    @Test
    public void imageLoaderShowsPlaceholderThenImage() throws Exception {
        serveImage("/art.png", 20);
        ImageLoader loader = new ImageLoader();
        ImageView image = new ImageView(RuntimeEnvironment.getApplication());
        ImageView recycled = new ImageView(RuntimeEnvironment.getApplication());
        loader.DisplayImage("http://localhost:8090/art.png", image, R.drawable.avatar);
        // recycled asks for the image and is then reassigned to an empty URL, like a reused row,
        // so its download must not replace the placeholder.
        loader.DisplayImage("http://localhost:8090/art.png", recycled, R.drawable.avatar);
        loader.DisplayImage("", recycled, R.drawable.avatar);
        // The placeholder is set at once, before any download.
        assertEquals(AVATAR_WIDTH, imageWidth(image));

        await(() -> imageWidth(image) == 20);
        // Gives the second download time to post, so a late overwrite would be caught below.
        Thread.sleep(200);
        idle(0);
        assertEquals(AVATAR_WIDTH, imageWidth(recycled));
    }

    @Test
    public void getDataFromServerGivesNullOnFailure() {
        // A 200 response whose body is not JSON causes a JSONException, which becomes null.
        serve("/NowPlaying", "<html>not JSON</html>");
        assertNull(APIManager.getDataFromServer("NowPlaying"));
        // With the server stopped, the connection fails with an IOException, which also gives
        // null.
        server.stop(0);
        assertNull(APIManager.getDataFromServer("History"));
    }
}
