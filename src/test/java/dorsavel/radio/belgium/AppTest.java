/*
 * Sets up each Robolectric test of MainActivity with a fresh StubServer over stubs/data and a
 * MediaPlayer shadow provider that accepts every data source and records it in played. launch()
 * builds the activity through setup() and waits for the latest dialog to close. waitFor alternates
 * moving the main looper's clock with real sleeps, so both background threads and posted work make
 * progress. After each test the activity runs its pause, stop and destroy before the server stops.
 */
package dorsavel.radio.belgium;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/** MainActivity under Robolectric, its servers replaced by the stub server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /** Each source that MediaPlayer was given. */
    protected final List<DataSource> played = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new StubServer("stubs/data");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // Every source gets a one-hour duration and no preparation delay, so it prepares as
            // soon as the looper runs.
            return new ShadowMediaPlayer.MediaInfo(3_600_000, 0);
        });
    }

    @After
    public void stopServer() {
        // Null when the test never launched or built the activity.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    /** Opens the screen and lets the station list load. */
    protected void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Runs the main looper, 20 ms of its clock a time, until the condition holds, while
     *  background threads do their work. */
    protected static void waitFor(BooleanSupplier condition) {
        // 500 rounds of 20 ms give about 10 s of looper time, and at least 10 s of real sleep,
        // before the final assertion fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected Button tile(int station) {
        // Assumes twenty tiles per page and consecutive ids from each page's first tile: station
        // 22 is on page 1, with id rec_2_1 + 2.
        int page = station / 20;
        int id = new int[] {R.id.rec_1_1, R.id.rec_2_1, R.id.rec_3_1}[page] + station % 20;
        return ((NotificationLayout) activity.findViewById(id)).getNotificationButton();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static int resourceOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }
}
