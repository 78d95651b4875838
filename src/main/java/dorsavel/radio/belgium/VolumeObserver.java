/*
 * Keeps a seek bar in step with the music stream volume when a watched setting changes. The
 * constructor records the starting volume. The caller must assign volumeSeekBar and audioManager
 * before any change notification arrives.
 */
package dorsavel.radio.belgium;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.widget.SeekBar;

public class VolumeObserver extends ContentObserver
{
    Context context;
    int lastVolume;
    SeekBar volumeSeekBar;
    AudioManager audioManager;

    @Override
    public void onChange(boolean selfChange)
    {
        super.onChange(selfChange);
        AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Other settings changes also trigger this, so the seek bar is only moved when the volume
        // really differs.
        if (lastVolume != streamVolume)
        {
            lastVolume = streamVolume;
            volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    public VolumeObserver(Context context, Handler handler)
    {
        super(handler);
        this.context = context;
        AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        lastVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public boolean deliverSelfNotifications()
    {
        return super.deliverSelfNotifications();
    }
}
