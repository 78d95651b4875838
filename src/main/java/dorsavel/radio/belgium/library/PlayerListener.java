/*
 * Callbacks that RadioPlayer calls on every added listener; stream errors and metadata arrive
 * posted to the main looper, and the rest arrive during the call that caused them.
 */
package dorsavel.radio.belgium.library;

/**
 * The player's events, as RadioPlayer sends them to each listener added with addListener.
 */
public interface PlayerListener {
    void onStreamLoading();
    void onStreamReady();
    void onStreamError();
    void onMetadataReceived(String key, String value);
    void onPlayStateChanged();
    void onPlaybackReset();
    void onPlaybackIdle();
    void onPlaybackStopped();
    void onRestartRequested();
}
