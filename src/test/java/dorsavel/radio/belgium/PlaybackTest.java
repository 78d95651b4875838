/*
 * Drives playback through the screen as a user would, by tile taps, the play button and the
 * notification's PendingIntents. It then checks the recorded MediaPlayer sources, tile
 * backgrounds, the play button's drawable, notification extras and the stub server's hits. The
 * second tile turning disabled and then enabled again marks a stream loading and then ready or
 * failed.
 */
package dorsavel.radio.belgium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** Playing a station, stop and resume, stream events, notification controls. */
public class PlaybackTest extends AppTest {
    @Before
    public void pauseFrames() {
        // The tile's endless blink animation would keep the main looper from ever going idle; while
        // the Choreographer is paused, frames come only as the clock moves on, in waitFor.
        ShadowChoreographer.setPaused(true);
    }

    private int playIcon() {
        return resourceOf(((ImageButton) activity.findViewById(R.id.lancerarreter)).getDrawable());
    }

    private Notification notification() {
        // The player posts under one id, so the first notification is the current one.
        return shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    }

    private void playFirstStation() {
        launch();
        tile(0).performClick();
        assertFalse(tile(1).isEnabled()); // loading
        waitFor(() -> tile(1).isEnabled()); // ready
    }

    @Test
    public void tileTapPlaysItsStationAndPostsTheNotification() {
        playFirstStation();
        assertEquals(DataSource.toDataSource("http://stream.example/1"), played.get(0));
        assertEquals(R.drawable.couleur_verte, resourceOf(tile(0).getBackground()));
        assertEquals(R.drawable.bouton_arreter, playIcon());
        assertEquals("Brussels Jazz", text(R.id.layout_text));
        Notification notification = notification();
        assertEquals("Belgian radio stations", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Brussels Jazz", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.getLargeIcon());
        // Only the prefix is checked because the id parameter varies; the usage hit numbers the
        // first station 1 and drops the space from its name.
        waitFor(() -> server.hits.stream().anyMatch(
            hit -> hit.startsWith("/ajouterutilisation2.php?numRadio=1&Pays=belgium&nomRadio=BrusselsJazz&id=")));
    }

    @Test
    public void playButtonAndPlayingTileStopAndResume() {
        playFirstStation();
        activity.findViewById(R.id.lancerarreter).performClick();
        assertEquals(R.drawable.bouton_jouer, playIcon());
        assertNotNull(tile(0).getAnimation()); // blinks
        activity.findViewById(R.id.lancerarreter).performClick();
        assertNull(tile(0).getAnimation());
        assertEquals(R.drawable.bouton_arreter, playIcon());
        assertEquals(R.drawable.couleur_verte, resourceOf(tile(0).getBackground()));
        // Two sources: resuming prepared the stream anew rather than restarting the paused player.
        assertEquals(2, played.size());
        waitFor(() -> tile(1).isEnabled());
        tile(0).performClick();
        // Tapping the tile that is playing stops it.
        assertEquals(R.drawable.bouton_jouer, playIcon());
        activity.onVisitAppsClick(null); // its hit comes after any that the stop sends
        waitFor(() -> server.hits.toString().contains("VisitApps"));
        // Three hits means that stopping sent none.
        assertEquals(3, server.hits.size()); // the tap, the resume, the visit
    }

    @Test
    public void streamErrorTurnsTheTileOrangeAndIsReported() {
        // Makes MediaPlayer throw IOException for this source, which drives the stream-error path.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://stream.example/1"), new IOException());
        launch();
        tile(0).performClick();
        // Tiles are enabled again after a failure too.
        waitFor(() -> tile(1).isEnabled());
        assertEquals(R.drawable.couleur_orange, resourceOf(tile(0).getBackground()));
        assertEquals(activity.getString(R.string.err_mes), ShadowToast.getTextOfLatestToast());
        // Unlike the usage hit, the error hit numbers the first station 0.
        waitFor(() -> server.hits.contains("/ajoutererreur2.php?Pays=belgium&numRadio=0&nomRadio=BrusselsJazz"));
    }

    @Test
    public void nowPlayingShowsEachStreamTitle() {
        launch();
        tile(2).performClick();
        // the stream's second title comes after its first metadata block and the next audio bytes
        waitFor(() -> server.titles.get(3).equals(text(R.id.metadata)));
    }

    @Test
    public void notificationActionsReachTheActivity() throws Exception {
        playFirstStation();
        Notification notification = notification();
        // actions[0] is Play/Pause and actions[1] is Stop; the broadcast reaches the player only
        // when waitFor runs the looper.
        notification.actions[0].actionIntent.send(); // pause
        waitFor(() -> tile(0).getAnimation() != null);
        assertEquals(R.drawable.bouton_jouer, playIcon());
        notification.actions[0].actionIntent.send(); // play
        // Resuming from the notification prepares a second source.
        waitFor(() -> played.size() == 2);
        assertEquals(R.drawable.bouton_arreter, playIcon());
        notification.actions[1].actionIntent.send(); // stop
        // Stopping clears the station label and turns the tile black.
        waitFor(() -> text(R.id.layout_text).isEmpty());
        assertEquals(R.drawable.couleur_noire, resourceOf(tile(0).getBackground()));
        // The content intent asks for a restart, which the activity answers by starting
        // MainActivity.
        notification.contentIntent.send();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
