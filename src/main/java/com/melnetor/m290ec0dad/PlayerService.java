/*
 * Keeps a foreground media notification for a streaming player and forwards its buttons to
 * ConfigSingleton, which starts and stops the audio. onCreate builds everything once: two system
 * receivers, a low-importance notification channel on Android O and later, a MediaSessionCompat,
 * and one NotificationCompat.Builder that every later notification reuses. An INTENT_START command
 * puts the service in the foreground, starts a background thread that polls the now-playing data
 * every 5 seconds, and registers stop, play and error listeners on the singleton. Those listeners
 * and the INTENT_PLAY command set the notification's middle button to Play or Pause and report
 * state through local broadcasts and the media session.
 */
package com.melnetor.m290ec0dad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {

	/**
	 * Created in onCreate and released in onDestroy. Its token is attached to the MediaStyle.
	 * INTENT_PLAY sets its playback state to buffering, and the listeners from bindAudioEvents set
	 * it to playing or stopped.
	 */
	private MediaSessionCompat mSession;

	/**
	 * onStartCommand matches INTENT_START, INTENT_PLAY, INTENT_PAUSE and INTENT_QUIT.
	 * INTENT_ALARM, INTENT_HISTORY and ACTION_MAIN are set on intents for MainActivity. The
	 * BROADCAST_ actions are sent through LocalBroadcastManager.
	 */
	public static final String INTENT_START = "com.melnetor.m290ec0dad.player.intent.start";
	public static final String INTENT_QUIT = "com.melnetor.m290ec0dad.player.intent.quit";
	public static final String INTENT_PAUSE = "com.melnetor.m290ec0dad.player.intent.pause";
	public static final String INTENT_PLAY = "com.melnetor.m290ec0dad.player.intent.play";
	public static final String INTENT_ALARM = "com.melnetor.m290ec0dad.player.intent.alarm";
	public static final String INTENT_HISTORY = "com.melnetor.m290ec0dad.player.intent.history";
	public static final String ACTION_MAIN = "com.melnetor.m290ec0dad.player.action.main";
	public static final String BROADCAST_UPDATE = "com.melnetor.m290ec0dad.player.broadcast.update";
	public static final String BROADCAST_AUDIO_STOP = "com.melnetor.m290ec0dad.player.broadcast.audio.stop";
	public static final String BROADCAST_AUDIO_PLAY = "com.melnetor.m290ec0dad.player.broadcast.audio.play";
	public static final String BROADCAST_AUDIO_BUFFERING = "com.melnetor.m290ec0dad.player.broadcast.audio.buffering";

	/**
	 * The poll thread made by startUpdaterThread, null until INTENT_START arrives. Its loop stops
	 * rescheduling only once the thread is interrupted.
	 */
	private Thread thread;
	private ConfigSingleton configSingleton;

	/**
	 * Every notify, cancel and startForeground call uses this id, so each update replaces the
	 * single notification instead of adding another.
	 */
	private static final int NOTIFICATION_ID = 1337;
	private NotificationManager notificationManager;
	private NetworkStateReceiver networkStateReceiver;
	private PhoneStateReceiver phoneStateReceiver;


	/**
	 * Runs when the app's task is removed. It stops the media, removes the notification, stops the
	 * poll and the receivers, and then stops the service, resetting the singleton last. The catch
	 * covers receivers that are no longer registered.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		configSingleton.stopMedia();
		notificationManager.cancel(NOTIFICATION_ID);
		if (thread != null) thread.interrupt();
		try {
			unregisterReceiver(networkStateReceiver);
			unregisterReceiver(phoneStateReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
		stopForeground(true);
		stopSelf();
		ConfigSingleton.resetInstance();
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Quitting from the notification ends here too: the poll stops and the receivers and the
	 * session are released.
	 */
	@Override
	public void onDestroy() {
		// interrupt only sets the flag. The next time the poll runnable checks it, the runnable
		// stops rescheduling and quits the thread's Looper.
		if (thread != null) thread.interrupt();
		mSession.release();
		try {
			unregisterReceiver(networkStateReceiver);
			unregisterReceiver(phoneStateReceiver);
		} catch (IllegalArgumentException e) {
			// Already unregistered when the task was removed.
		}
		super.onDestroy();
	}

	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Built once in onCreate and reused as the first and third action of all three notification
	 * variants.
	 */
	private PendingIntent alarmIntent, historyIntent;

    /**
     * The one builder behind every notification. The get*Notification methods clear and refill
     * only its actions, so the title, artist and artwork set by getUpdatedNotification carry over
     * when Play and Pause are swapped.
     */
    private NotificationCompat.Builder builder;
    /**
     * Artwork bitmaps keyed by URL, so a poll that finds the same artwork or logo URL as before
     * skips the download.
     */
    private MemoryCache cache = new MemoryCache();


	@Override
	public void onCreate() {

		// Receivers and the singleton are set up once per service instance. onTaskRemoved and
		// onDestroy unregister the receivers.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		networkStateReceiver = new NetworkStateReceiver();
		phoneStateReceiver = new PhoneStateReceiver();

		registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        configSingleton = ConfigSingleton.getInstance();

		// Tapping the notification opens MainActivity with ACTION_MAIN in a new, cleared task.
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setAction(ACTION_MAIN);  // A string containing the action name
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		// The MediaStyle cancel button sends this back to the service as INTENT_QUIT, and
		// onStartCommand handles it by stopping the media and the service.
		Intent stopIntent = new Intent(this, PlayerService.class);
		stopIntent.setAction(INTENT_QUIT);
		PendingIntent pquitIntent = PendingIntent.getService(this, 0,
				stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent aIntent = new Intent(this, MainActivity.class);
		aIntent.setAction(INTENT_ALARM);  // A string containing the action name
		aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// These activity PendingIntents all use request code 0 but carry different actions, so
		// Android treats them as distinct PendingIntents rather than one shared one.
		alarmIntent = PendingIntent.getActivity(this, 0,
				aIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent hIntent = new Intent(this, MainActivity.class);
		hIntent.setAction(INTENT_HISTORY);  // A string containing the action name
		hIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		historyIntent = PendingIntent.getActivity(this, 0,
				hIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		int drawable = configSingleton.getIsMusicPlaying()?R.drawable.ic_play_arrow_white_24dp:R.drawable.ic_play_arrow_white_24dp;

		String channelId = "media_playback_channel";
		// Notification channels exist only from Android O (API 26). Low importance keeps the
		// playback notification silent, and it is shown in full on the lock screen without a
		// launcher badge.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			NotificationChannel mChannel = new NotificationChannel(
					channelId, "Playback Notification", NotificationManager.IMPORTANCE_LOW);
			mChannel.setShowBadge(false);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notificationManager.createNotificationChannel(mChannel);
		}
		mSession = new MediaSessionCompat(this, "MusicService");
		// The session claims transport controls, media buttons and queue commands. Its token links
		// it to the MediaStyle notification below.
		mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
		// Title and text start empty and are filled by the first poll. The notification is ongoing
		// and not auto-cancelled. setShowActionsInCompactView(0,1,2) needs three actions, and each
		// get*Notification adds exactly three before build.
		builder = new NotificationCompat.Builder(this, channelId)
				.setContentTitle("")
				.setContentText("")
				.setSmallIcon(drawable)
				.setContentIntent(pendingIntent).setOngoing(true).setAutoCancel(false)
				.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
				.setCancelButtonIntent(pquitIntent)
				.setShowCancelButton(true)
				.setCancelButtonIntent(pquitIntent)
				.setShowActionsInCompactView(0,1,2)
						.setMediaSession(mSession.getSessionToken()))
				.setContentInfo("Now Playing").setShowWhen(false);

		super.onCreate();
	}

	/**
	 * Clearing mActions first matters because addAction appends; without it, each call would add
	 * three more buttons. The result has Alarm, Play (sending INTENT_PLAY to this service) and
	 * Song History, with "Now Playing" as content info.
	 */
	private NotificationCompat.Builder getPlayNotification() {
		Intent playIntent = new Intent(this, PlayerService.class);
		playIntent.setAction(INTENT_PLAY);
		// The play and pause intents share request code 0 but differ in action, so each keeps its
		// own PendingIntent. Flags 0 leaves an existing matching one as it is.
		PendingIntent pIntent = PendingIntent.getService(this, 0, playIntent, 0);

		builder.mActions.clear();

		return builder
				.addAction(R.drawable.ic_alarm_black_24dp, "Alarm",
						alarmIntent).addAction(R.drawable.exomedia_ic_play_arrow_white, "Play",
						pIntent).addAction(R.drawable.ic_history_black_24dp, "Song History",
						historyIntent).setContentInfo("Now Playing");
	}

	/**
	 * Same three buttons as the play notification, but with a bold "Buffering..." as content info.
	 * INTENT_PLAY shows this until the onPlay listener swaps in the pause notification.
	 */
	private NotificationCompat.Builder getBufferingNotification() {
		Intent playIntent = new Intent(this, PlayerService.class);
		playIntent.setAction(INTENT_PLAY);
		PendingIntent pIntent = PendingIntent.getService(this, 0, playIntent, 0);

		builder.mActions.clear();

		return builder
				.addAction(R.drawable.ic_alarm_black_24dp, "Alarm",
						alarmIntent).addAction(R.drawable.exomedia_ic_play_arrow_white, "Play",
						pIntent).addAction(R.drawable.ic_history_black_24dp, "Song History",
						historyIntent).setContentInfo(Html.fromHtml("<b>" + "Buffering..." + "</b>"));
	}

	/**
	 * The middle button becomes Pause and sends INTENT_PAUSE, which only calls stopMedia. The
	 * onStop listener then swaps this back to the play notification.
	 */
	private NotificationCompat.Builder getPauseNotification() {
		Intent pauseIntent = new Intent(this, PlayerService.class);
		pauseIntent.setAction(INTENT_PAUSE);
		PendingIntent pIntent = PendingIntent.getService(this, 0, pauseIntent, 0);

		builder.mActions.clear();

		return builder
				.addAction(R.drawable.ic_alarm_black_24dp, "Alarm",
						alarmIntent).addAction(R.drawable.exomedia_ic_pause_white, "Pause",
						pIntent).addAction(R.drawable.ic_history_black_24dp, "Song History",
						historyIntent).setContentInfo("Now Playing");
	}

	/**
	 * Sets only title, text and large icon on the shared builder. The actions stay as last set, so
	 * a now-playing update keeps the current Play or Pause button.
	 */
	private NotificationCompat.Builder getUpdatedNotification(String track, String artist, Bitmap albumArt) {
		return builder.setContentTitle(track).setContentText(artist).setLargeIcon(albumArt);
	}

	// using the same tag and Id causes the new notification to replace an existing one
	private void updateNowPlaying(String track, String artist, Bitmap albumArt) {
		notificationManager.notify(NOTIFICATION_ID,
					getUpdatedNotification(track, artist, albumArt).build());
	}

	/**
	 * Each action has its own if, but the strings differ, so at most one branch runs. A null
	 * intent, which START_STICKY restarts deliver, does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null){
			if(intent.getAction() != null) {
					if (intent.getAction().equals(INTENT_START)) {

						// Goes foreground first with the Play button. The poll thread and the
						// singleton listeners begin only after INTENT_START.
						startForeground(NOTIFICATION_ID,
								getPlayNotification().build());
						startUpdaterThread();
						bindAudioEvents();
					}

					if (intent.getAction().equals(INTENT_PLAY)) {
						// Buffering is announced to the session and to local receivers before
						// startMedia. The notification shows "Buffering..." until a listener
						// replaces it.
						PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();
						LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
						mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.
								setState(PlaybackState.STATE_BUFFERING, 0, 0).build()));
						configSingleton.startMedia();
                        notificationManager.notify(NOTIFICATION_ID, getBufferingNotification()
                                .build());
                    }

					if (intent.getAction().equals(INTENT_PAUSE)) {
                        // Only the media is stopped here. The notification, session state and
                        // BROADCAST_AUDIO_STOP come from the onStop listener set in
                        // bindAudioEvents.
                        configSingleton.stopMedia();
					}

                    if (intent.getAction().equals(INTENT_QUIT)) {
						// stopForeground(true) removes the notification, and stopSelf leads to
						// onDestroy, which stops the poll and releases the session.
						configSingleton.stopMedia();
						stopForeground(true);
                        stopSelf();
                    }
		}}

		// Tells the system to recreate the service after it has been killed.
		return START_STICKY;
	}

	/**
	 * Registers the three singleton callbacks that keep the notification, the session and local
	 * receivers in step with playback. The callbacks share one PlaybackState.Builder, and each
	 * sets its state with position 0 and speed 0.
	 */
	private void bindAudioEvents() {

		final PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();

		configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
			@Override
			public void onStop() {
                notificationManager.notify(NOTIFICATION_ID,
                        getPlayNotification()
                                .build());
				// Leaves the Play notification shown while the service is no longer in the
				// foreground.
				stopForeground(false);
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
				mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.
						setState(PlaybackState.STATE_STOPPED, 0, 0).build()));
			}
		});

		configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
			// Playback has started, so the middle button becomes Pause and receivers get
			// BROADCAST_AUDIO_PLAY.
			@Override
			public void onPlay() {
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification()
                        .build());
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));
				mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.
						setState(PlaybackState.STATE_PLAYING, 0, 0).build()));
			}
		 });

		configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
			// On a connection error the Play button returns and the service leaves the foreground.
			// No broadcast is sent and the session state is not changed.
			@Override
			public void onError() {
                notificationManager.notify(NOTIFICATION_ID,
                        getPlayNotification()
                                .build());
				stopForeground(false);
			}
		});
	}

	/**
	 * Runs the poll on its own thread with a Looper, so the network fetch and the artwork download
	 * stay off the main thread. The first fetch runs 5 seconds after start, and each run schedules
	 * the next one 5 seconds after it ends, until the thread is interrupted.
	 */
	private void startUpdaterThread () {

		thread = new Thread() {

		public void run() {

		// Looper.prepare must come before new Handler(), which binds to this thread's Looper so
		// the posted runnable runs here.
		Looper.prepare();
		final Handler handler = new Handler();

		// polls the now-playing info every 5 seconds until the thread is interrupted
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
					JSONObject data = APIManager.getDataFromServer("NowPlaying");
					// A null result skips this update but still falls through to the reschedule,
					// so a failed fetch is retried on the next poll.
					if (data != null && !thread.isInterrupted()) {
					try {
						JSONObject nowplaying = data.getJSONObject("current_track");
						String artist = "";
						String track = "";

						// A title is split at " - " into artist and track: "Foo - Bar" gives
						// artist "Foo" and track "Bar". "A - B - C" gives artist "A" and track
						// "B". A title without the separator becomes the track, with an empty
						// artist.
						if (nowplaying.getString("title").contains(" - ")) {
							track = nowplaying.getString("title").split(" - ", -1)[1];
							artist = nowplaying.getString("title").split(" - ", -1)[0];
						} else track = nowplaying.getString("title");
							Bitmap bitmap;

							// Station artwork is used only when the stream is live and the
							// configured artwork is set and not "none". Otherwise the logo image
							// is fetched.
							if(configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")) bitmap = getBitmapFromURL(nowplaying.getString("artwork_url_large"));
							else bitmap = getBitmapFromURL(configSingleton.getLogoImage());

							updateNowPlaying(track, artist, bitmap);

						// Receivers are told only after the notification has been updated.
						LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Once the thread is interrupted, nothing more is shown or scheduled and its Looper quits.
				if(!thread.isInterrupted()) handler.postDelayed(this,5000); else Looper.myLooper().quit();
			}
		}, 5000);

		// Blocks here, running posted runnables, until the runnable quits the Looper; run then
		// returns and the thread ends.
		Looper.loop();
	}
	};
					thread.start();
	}

	/**
	 * Returns the cached bitmap for the URL, or on a miss downloads, decodes and caches it. It is
	 * called only from the poll thread, because a network call on the main thread fails. If the
	 * URL is malformed or the connection or read fails before decoding, the stack trace is printed
	 * and null is returned.
	 */
	private Bitmap getBitmapFromURL(String strURL) {
		Bitmap bitmap = null;
		try {
			bitmap = cache.get(strURL);
			if (cache.get(strURL) == null) {
				URL url = new URL(strURL);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				bitmap = BitmapFactory.decodeStream(input);
				input.close();
				connection.disconnect();
				cache.put(strURL, bitmap);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
