/*
 * Counts launches in private preferences and shows a rating dialog once enough launches and days
 * have passed since the first recorded launch. maybeShowRatePrompt stores the count and
 * first-launch time through one editor and hands that editor to showRateDialog. Either button then
 * commits an opt-out flag through it, which stops all later prompts.
 */
package dorsavel.radio.belgium;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ContextThemeWrapper;

class RateAppHelper {
    private static final String APP_TITLE = "Radio Belgium";// App Name
    private static final String PACKAGE_NAME = "dorsavel.radio.belgium";// Package Name
    private static final int LAUNCHES_THRESHOLD = 7;
    private static final int PROMPT_DELAY_DAYS = 2;

    public static void maybeShowRatePrompt(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("noteurdapp", Context.MODE_PRIVATE);
        // Once either dialog button has been pressed, this returns early and the counter stops
        // growing.
        if (prefs.getBoolean("nepasremontrer", false)) {
            return ;
        }

        final SharedPreferences.Editor edit = prefs.edit();
        // A missing count reads as 0, so the first call stores 1.
        final long compteur_de_lancements = prefs.getLong("compteur_de_lancements", 0) + 1;
        edit.putLong("compteur_de_lancements", compteur_de_lancements);

        long date_firstlaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored 0 means no launch was recorded yet, so the current time is kept only on that
        // first call.
        if (date_firstlaunch == 0) {
            date_firstlaunch = System.currentTimeMillis();
            edit.putLong("date_firstlaunch", date_firstlaunch);
        }

        // Checks whether it is time to ask for a rating
        if (compteur_de_lancements >= LAUNCHES_THRESHOLD) {
            // The delay is computed in int: 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, well below
            // the int limit. With a threshold of 7, the seventh call at least two days after the
            // first shows the dialog. Later calls keep showing it until a button is pressed.
            if (System.currentTimeMillis() >= date_firstlaunch +
                    (PROMPT_DELAY_DAYS * 24 * 60 * 60 * 1000)) {
                showRateDialog(context, edit);
            }
        }

        // Runs after show returns, so the count and date are saved before any button is pressed.
        edit.apply();
    }

    public static void showRateDialog(final Context context, final SharedPreferences.Editor edit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, android.R.style.Theme_Black));

        builder.setTitle("Rate " + APP_TITLE)
                .setMessage("If you enjoy using " + APP_TITLE + ", please take a moment to rate it. Thanks for your support!")
                .setCancelable(false)
                .setPositiveButton("Rate " + APP_TITLE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final Uri uri = Uri.parse("market://details?id=" + PACKAGE_NAME);
                        final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            context.startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            // No app-store client: nothing opens, and the prompt still closes.
                        }
                        // The method is public and accepts a null editor, and then the choice is
                        // not remembered.
                        if (edit != null) {
                            edit.putBoolean("nepasremontrer", true);
                            edit.commit();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (edit != null) {
                            edit.putBoolean("nepasremontrer", true);
                            edit.commit();
                        }
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
}
