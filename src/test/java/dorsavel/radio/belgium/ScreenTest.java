/*
 * Checks the screen apart from playback: the three pages and their logos, and the station list
 * read from stubs/data/stations.txt. It also covers the offline and failed-list dialogs, page
 * moves by buttons and flings, and the volume bar against AudioManager. The share, rate and
 * other-apps intents are tested too, along with the launch counters kept in the noteurdapp
 * preferences and the interstitial hiding the banner. Each test starts from the fresh server and
 * MediaPlayer recording that AppTest sets up.
 */
package dorsavel.radio.belgium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import stub.StubServer;

/** The screen, the station list, offline, pages, volume, share, rate, ads. */
public class ScreenTest extends AppTest {
    @Test
    public void screenOpensOnPageOneWithTilesAndLogos() {
        launch();
        assertPage(1, R.drawable.page_une, View.INVISIBLE, View.VISIBLE);
        // 45 stations with consecutive logo resources; tile 45 is the first beyond the list, so
        // its layout stays invisible.
        for (int i = 0; i < 45; i++) {
            NotificationLayout station = (NotificationLayout) tile(i).getParent();
            assertEquals(R.drawable.logo_station_1 + i, resourceOf(station.getNotificationImageView().getDrawable()));
        }
        assertEquals(View.INVISIBLE, ((View) tile(45).getParent()).getVisibility());
        // The first launch sets the launch counter to 1.
        assertEquals(1, activity.getSharedPreferences("noteurdapp", Context.MODE_PRIVATE).getLong("compteur_de_lancements", 0));
    }

    @Test
    public void stationListLoadsOnResume() throws Exception {
        launch();
        // The loading dialog was a ProgressDialog and, as launch() waited for, is already closed.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Each entry is a name and a stream URL split on " : "; tile 22 plays the URL of the entry
        // at index 22 and shows its name.
        String[] line = Files.readAllLines(Paths.get("stubs/data/stations.txt")).get(22).split(" : ");
        tile(22).performClick();
        assertEquals(DataSource.toDataSource(line[1]), played.get(0));
        assertEquals(line[0], text(R.id.layout_text));
    }

    @Test
    public void offlineOrAFailedListShowsTheErrorDialogAndOkChecksAgain() throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the activity shows the error dialog instead of loading the list.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.tit_err), shadowOf(dialog).getTitle().toString());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The network is back but the server is down, so OK retries and the list request fails.
        server.stop(); // online, but the list can't be had
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Three dialogs are shown: the first error, the retry's progress dialog, and the error for
        // the failed list.
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 3); // after the progress dialog
        // A new server started before OK lets the second retry load the list.
        server = new StubServer("stubs/data");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the retry's progress dialog is the latest one and has closed, that is, until
        // the list has loaded.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        tile(0).performClick();
        assertEquals(DataSource.toDataSource("http://stream.example/1"), played.get(0));
    }

    /**
     * Exactly the given page is shown, the number button shows its image, and the previous and
     * next arrows have the given visibilities.
     */
    private void assertPage(int page, int image, int previous, int next) {
        int[] pages = {R.id.page_1, R.id.page_2, R.id.page_3};
        for (int i = 0; i < 3; i++) {
            assertEquals(i == page - 1, activity.findViewById(pages[i]).isShown());
        }
        assertEquals(image, resourceOf(((ImageButton) activity.findViewById(R.id.numero)).getDrawable()));
        assertEquals(previous, activity.findViewById(R.id.avant).getVisibility());
        assertEquals(next, activity.findViewById(R.id.apres).getVisibility());
    }

    /**
     * Three touch events 10 ms apart at y 300, with x at 200, 200 + distance / 2 and 200 +
     * distance. For -150, x goes 200, 125, 50, a leftward swipe that shows the next page.
     */
    private void fling(float distance) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++) {
            int action = new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}[i];
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * i, action, 200 + distance * i / 2, 300, 0));
        }
    }

    @Test
    public void pagesMoveByButtonsAndFlings() {
        launch();
        activity.findViewById(R.id.apres).performClick();
        assertPage(2, R.drawable.page_deux, View.VISIBLE, View.VISIBLE);
        activity.findViewById(R.id.apres).performClick();
        assertPage(3, R.drawable.page_trois, View.VISIBLE, View.INVISIBLE);
        activity.findViewById(R.id.avant).performClick();
        assertPage(2, R.drawable.page_deux, View.VISIBLE, View.VISIBLE);
        activity.findViewById(R.id.avant).performClick();
        assertPage(1, R.drawable.page_une, View.INVISIBLE, View.VISIBLE);
        // The number button cycles through the pages: two taps from page 1 reach page 3, and one
        // more wraps to page 1.
        activity.findViewById(R.id.numero).performClick();
        activity.findViewById(R.id.numero).performClick();
        assertPage(3, R.drawable.page_trois, View.VISIBLE, View.INVISIBLE);
        activity.findViewById(R.id.numero).performClick();
        assertPage(1, R.drawable.page_une, View.INVISIBLE, View.VISIBLE);
        fling(-150);
        assertPage(2, R.drawable.page_deux, View.VISIBLE, View.VISIBLE);
        fling(150);
        assertPage(1, R.drawable.page_une, View.INVISIBLE, View.VISIBLE);
    }

    @Test
    public void volumeBarFollowsAndSetsTheMusicVolume() {
        launch();
        // After pause and resume, exactly one settings observer is registered, so resuming does
        // not add a second one.
        controller.pause().resume();
        assertEquals(1, shadowOf(activity.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size());
        AudioManager audio = activity.getSystemService(AudioManager.class);
        SeekBar bar = activity.findViewById(R.id.barre_de_recherche);
        int start = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        assertEquals(start, bar.getProgress());
        // Moving the bar sets the music stream volume at once.
        bar.setProgress(start + 2);
        assertEquals(start + 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        for (int volume : new int[] {start + 1, start}) { // changes made elsewhere, back to the first
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            // The observer hears of the change through the settings URI and moves the bar to the
            // new volume.
            activity.getApplicationContext().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
            waitFor(() -> bar.getProgress() == volume);
        }
    }

    @Test
    public void shareRateOtherAppsAndExitCount() {
        launch();
        ShadowActivity shadow = shadowOf(activity);
        activity.partager(null);
        // The share intent sits inside a chooser as its EXTRA_INTENT.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(activity.getString(R.string.nom_application), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=dorsavel.radio.belgium"));
        activity.onRateAppClick(null);
        assertEquals("market://details?id=dorsavel.radio.belgium", shadow.getNextStartedActivity().getDataString());
        activity.onVisitAppsClick(null);
        assertEquals("https://play.google.com/store/apps/developer?id=DorsavelTestDeveloper",
            shadow.getNextStartedActivity().getDataString());
        activity.countUsageAndPrompt();
        // The first two counts start nothing; the third opens a chooser.
        activity.countUsageAndPrompt();
        assertNull(shadow.getNextStartedActivity());
        activity.countUsageAndPrompt();
        assertEquals(Intent.ACTION_CHOOSER, shadow.getNextStartedActivity().getAction());
        // With checkActivities on, a start that nothing resolves throws ActivityNotFoundException,
        // so this passes only if the rate action handles a missing store client.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app-store client
        activity.onRateAppClick(null);
    }

    private AlertDialog ratePrompt() {
        // Reset so that a null result means this creation showed no dialog; create() runs onCreate
        // only.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).create();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void ratePromptFromTheSeventhLaunchTwoDaysOnUntilAButton() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("noteurdapp", Context.MODE_PRIVATE);
        // With 5 stored, the next creation is the sixth launch.
        prefs.edit().putLong("compteur_de_lancements", 5).commit();
        assertNull(ratePrompt()); // 6th launch
        assertNull(ratePrompt()); // 7th, on the day of the first
        // Moves the first launch far back, so the next creation, the eighth launch, shows the
        // prompt.
        prefs.edit().putLong("date_firstlaunch", 1).commit();
        // The negative button sets nepasremontrer, after which no prompt appears.
        ratePrompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> prefs.getBoolean("nepasremontrer", false));
        assertNull(ratePrompt());
        prefs.edit().putBoolean("nepasremontrer", false).commit();
        // The positive button opens the store page and also sets the flag.
        ratePrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> prefs.getBoolean("nepasremontrer", false));
        assertEquals("market://details?id=dorsavel.radio.belgium",
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertNull(ratePrompt());
        prefs.edit().putBoolean("nepasremontrer", false).commit();
        // With no store client, the positive button still sets the flag without the test failing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app-store client
        ratePrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> prefs.getBoolean("nepasremontrer", false));
    }

    @Test
    public void interstitialShowsOnStationTapsWhileTheBannerHides() {
        launch();
        View banner = activity.findViewById(R.id.banniere_ad);
        for (int station = 0; station < 2; station++) { // the second needs the interstitial loaded anew
            tile(station).performClick();
            // A tap shows the interstitial, which hides the banner until it closes.
            assertEquals(View.INVISIBLE, banner.getVisibility());
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // closed, and the next one loaded
            assertEquals(View.VISIBLE, banner.getVisibility());
        }
    }
}
