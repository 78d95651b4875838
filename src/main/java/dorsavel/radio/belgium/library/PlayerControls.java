package dorsavel.radio.belgium.library;

import android.graphics.Bitmap;

/**
 * Contract for a station player: playback control, station choice, state queries, listeners,
 * muting, and notifications.
 */
public interface PlayerControls {
    void play();
    void pause();
    void stop();
    void setStation(String station);
    boolean isBuffering();
    boolean isPlaying();
    void addListener(PlayerListener listener);
    void setMuted(boolean muted);
    void removeListener(PlayerListener listener);
    void showNotification(String artist, String track, int albumId, int stationId);
    /**
     * Takes ready album art as a bitmap, where showNotification takes an album id.
     */
    void showNotificationWithArt(String artist, String track, int stationId, Bitmap albumArt);
}
