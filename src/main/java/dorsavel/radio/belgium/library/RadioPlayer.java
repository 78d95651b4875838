/*
 * Plays one station at a time. play() tears down any earlier MediaPlayer, builds a new one and
 * prepares it asynchronously. Once prepared, it applies the stored mute, starts, and opens a
 * second HTTP connection to the same URL, whose ICY metadata a background thread reads. Each
 * key/value pair is posted to the main-looper handler and dropped if metadataConnection has
 * changed since, so that field is the token shared by the reader thread, the posted runnables and
 * closeMetadata(). The notification's actions are package-bound broadcasts that reach the player
 * only between connect() and release().
 */
package dorsavel.radio.belgium.library;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays one station at a time over MediaPlayer in the app's process, reads the stream's ICY
 * metadata itself and posts a notification whose actions come back to the player.
 */
public class RadioPlayer implements PlayerControls {
    /**
     * The notification's PendingIntents carry these actions and connect() filters for exactly
     * them, so any action the receiver sees that is neither PLAY_PAUSE nor STOP is OPEN.
     */
    static final String ACTION_PLAY_PAUSE = "dorsavel.radio.belgium.library.PLAY_PAUSE";
    static final String ACTION_STOP = "dorsavel.radio.belgium.library.STOP";
    static final String ACTION_OPEN = "dorsavel.radio.belgium.library.OPEN";
    private static final String CHANNEL = "radio";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Matches key='value'; pairs. The lazy group stops a value at the first quote followed by a
     * semicolon, so "StreamTitle='A - B';StreamUrl='';" yields (StreamTitle, A - B) and
     * (StreamUrl, empty), and a title that contains '; is cut there.
     */
    private static final Pattern PAIR = Pattern.compile("(\\w+)='(.*?)';");

    private final Context context;
    /**
     * Bound to the main looper, so stream errors and metadata reach listeners on the main thread
     * whatever thread they arise on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A copy-on-write list lets a callback add or remove listeners without breaking the loop that
     * is calling it.
     */
    private final List<PlayerListener> listeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private String station;
    /**
     * Guards the receiver registration. This makes connect() repeatable and keeps release() from
     * unregistering a receiver that is not registered, which would throw IllegalArgumentException.
     */
    private boolean connected;
    private boolean buffering;
    /**
     * Remembered apart from any MediaPlayer, so that a stream prepared later starts at the chosen
     * volume.
     */
    private boolean muted;
    private boolean showNotifications = true;
    /**
     * Volatile because the main thread replaces it while the reader thread checks it in its loop;
     * it is null whenever no reader should deliver.
     */
    private volatile HttpURLConnection metadataConnection;
    /**
     * The builder of the last notification shown, kept so that a new StreamTitle only swaps its
     * text; it is null until showNotification has been called.
     */
    private Notification.Builder notification;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Listeners hear of the toggle before it happens. Stopping rather than pausing means
            // the next play reconnects to the live stream. While buffering, isPlaying() is false,
            // so a tap then starts the stream over.
            if (ACTION_PLAY_PAUSE.equals(intent.getAction())) {
                for (PlayerListener listener : listeners) listener.onPlayStateChanged();
                if (isPlaying()) stop(); else play();
            } else if (ACTION_STOP.equals(intent.getAction())) {
                stop();
                for (PlayerListener listener : listeners) listener.onPlaybackReset();
            } else {
                // With the filter from connect(), this branch is ACTION_OPEN, the notification's
                // content intent.
                for (PlayerListener listener : listeners) listener.onRestartRequested();
            }
        }
    };

    private RadioPlayer(Context context) {
        this.context = context;
    }

    /** Keeps the context only: an activity calls this before it has a base context. */
    public static RadioPlayer with(Context context) {
        return new RadioPlayer(context);
    }

    /**
     * Only adds the callback as a listener; the list keeps duplicates, so binding the same
     * callback twice makes it hear every event twice.
     */
    public void bind(RadioCallback callback) {
        addListener(callback);
    }

    /** Whether the player updates its notification with each new StreamTitle. */
    public void setShowNotifications(boolean showNotifications) {
        this.showNotifications = showNotifications;
    }

    /** Makes the player ready: from now on the notification's actions reach it. */
    public void connect() {
        if (connected) return;
        IntentFilter filter = new IntentFilter(ACTION_PLAY_PAUSE);
        filter.addAction(ACTION_STOP);
        filter.addAction(ACTION_OPEN);
        // The three-argument overload exists from API 33; RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps out, and older releases fall back to the plain registration.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        connected = true;
    }

    public boolean isReady() {
        return connected;
    }

    public void release() {
        // Stopping first gives listeners onPlaybackStopped and onPlaybackIdle while they are still
        // attached; the notification is cancelled even if connect() was never called.
        stop();
        if (connected) {
            context.unregisterReceiver(receiver);
            connected = false;
        }
        notificationManager().cancel(NOTIFICATION_ID);
    }

    public void play(String url) {
        setStation(url);
        play();
    }

    @Override
    public void setStation(String station) {
        this.station = station;
    }

    @Override
    public void play() {
        // Releases any earlier player and metadata reader first, so listeners may hear stopped and
        // idle just before onStreamLoading; with no earlier player they hear neither.
        stop();
        buffering = true;
        for (PlayerListener listener : listeners) listener.onStreamLoading();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // setMuted is called again because a call made before this player existed only
                // stored the flag. The metadata reader opens only now, so the server sees the
                // second connection only for a stream that actually prepared.
                buffering = false;
                setMuted(muted);
                mp.start();
                readMetadata();
                for (PlayerListener listener : listeners) listener.onStreamReady();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // an OnCompletionListener.
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(station);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any exception from setDataSource or prepareAsync fails the stream the same way as an
            // error that MediaPlayer reports later.
            fail();
        }
    }

    /** Closes the failed stream now; the listeners hear of it once the caller's own work is done,
     *  as with MediaPlayer's errors, and a stream started meanwhile is left playing. */
    private void fail() {
        closePlayer();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener listener : listeners) listener.onStreamError();
            }
        });
    }

    @Override
    public void pause() {
        // Keeps the prepared MediaPlayer but ends the metadata reader. Nothing here reopens that
        // reader, and a later play() starts a new stream rather than resuming this one.
        if (isPlaying()) {
            closeMetadata();
            mediaPlayer.pause();
            for (PlayerListener listener : listeners) listener.onPlaybackStopped();
        }
    }

    @Override
    public void stop() {
        // With no player there is nothing to stop and listeners hear nothing, so repeated stops
        // send stopped and idle only once.
        if (mediaPlayer == null) return;
        closePlayer();
        for (PlayerListener listener : listeners) listener.onPlaybackStopped();
        for (PlayerListener listener : listeners) listener.onPlaybackIdle();
    }

    private void closePlayer() {
        // The reader's token goes first, so its loop and any posted deliveries stop before the
        // player is released. Buffering is cleared so that a failed preparation does not leave the
        // UI waiting.
        closeMetadata();
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
        buffering = false;
    }

    @Override
    public boolean isBuffering() {
        return buffering;
    }

    @Override
    public boolean isPlaying() {
        // False while preparing and after pause(), and false after stop() because the player is
        // then null.
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public void addListener(PlayerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
        if (mediaPlayer != null) {
            float volume = muted ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void showNotification(String artist, String track, int albumId, int stationId) {
        // The drawable resource is decoded on the calling thread; the artist becomes the
        // notification's title and the track its text.
        showNotificationWithArt(artist, track, stationId,
            BitmapFactory.decodeResource(context.getResources(), albumId));
    }

    @Override
    public void showNotificationWithArt(String artist, String track, int stationId, Bitmap albumArt) {
        showNotification(artist, track, albumArt);
    }

    /**
     * From API 26 the channel is created on every call; creating it again with the same id only
     * updates its name, which here is the notification title. Low importance posts without sound.
     * The same id replaces any earlier notification, and the builder is kept for StreamTitle
     * updates.
     */
    public void showNotification(String name, String title, Bitmap art) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager().createNotificationChannel(
                new NotificationChannel(CHANNEL, name, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        notification = builder.setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(name)
            .setContentText(title)
            .setLargeIcon(art)
            .setContentIntent(action(ACTION_OPEN))
            .addAction(android.R.drawable.ic_media_pause, "Play/Pause", action(ACTION_PLAY_PAUSE))
            .addAction(android.R.drawable.ic_delete, "Stop", action(ACTION_STOP));
        notificationManager().notify(NOTIFICATION_ID, notification.build());
    }

    private PendingIntent action(String name) {
        // Bound to this package, so only this app receives it. All three intents share request
        // code 0 yet stay distinct because their actions differ. FLAG_IMMUTABLE is required from
        // API 31.
        Intent intent = new Intent(name).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Reads the station's stream beside MediaPlayer, for its metadata only, until it stops. */
    private void readMetadata() {
        final HttpURLConnection connection;
        try {
            // openConnection does not connect yet; the network is first touched by getInputStream
            // on the reader thread.
            connection = (HttpURLConnection) new URL(station).openConnection();
        } catch (IOException e) {
            return; // no http link, no metadata
        }
        // Asks an ICY server to insert a metadata block after every icy-metaint bytes of audio.
        connection.setRequestProperty("Icy-MetaData", "1");
        // Set before the thread starts, so the loop's first token check passes.
        metadataConnection = connection;
        new Thread(new Runnable() {
            @Override
            public void run() {
                readMetadata(connection);
            }
        }).start();
    }

    private void readMetadata(HttpURLConnection connection) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
            // A missing icy-metaint header gives length 0, so the loop never runs and the
            // connection is just closed.
            byte[] audio = new byte[connection.getHeaderFieldInt("icy-metaint", 0)];
            // Ends once play(), pause() or stop() has replaced the token, at the latest after the
            // next block.
            while (audio.length > 0 && connection == metadataConnection) {
                in.readFully(audio);
                // Worked case: with icy-metaint 16000, the loop skips 16000 audio bytes, then a
                // length byte of 2 means 32 metadata bytes, padded with zero bytes that the
                // pattern ignores. A length byte of 0 reads an empty block, and the largest block
                // is 255 times 16, or 4080 bytes.
                byte[] block = new byte[in.readUnsignedByte() * 16];
                in.readFully(block);
                Matcher pair = PAIR.matcher(new String(block, StandardCharsets.UTF_8));
                while (pair.find()) {
                    deliverMetadata(connection, pair.group(1), pair.group(2));
                }
            }
        } catch (IOException | RuntimeException e) {
            // the stream ended, or stop() closed it, while it was reading or connecting
        } finally {
            // Closes the socket whichever way the loop ended.
            connection.disconnect();
        }
    }

    private void deliverMetadata(final HttpURLConnection connection, final String key, final String value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread: a block read just before stop() can be posted
                // after it and is dropped here.
                if (connection != metadataConnection) return;
                for (PlayerListener listener : listeners) listener.onMetadataReceived(key, value);
                if (showNotifications && notification != null && "StreamTitle".equals(key)) {
                    notificationManager().notify(NOTIFICATION_ID, notification.setContentText(value).build());
                }
            }
        });
    }

    private void closeMetadata() {
        HttpURLConnection connection = metadataConnection;
        // The token is cleared before disconnecting, so the reader and its posted deliveries see
        // the change. Disconnecting from the main thread makes a blocked read throw, which ends
        // the reader.
        metadataConnection = null;
        if (connection != null) connection.disconnect();
    }
}
