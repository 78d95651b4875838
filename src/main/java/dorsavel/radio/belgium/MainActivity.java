/*
 * Runs a one-screen radio player. A background task downloads a station list and remote settings,
 * up to sixty station buttons sit on three swipeable pages, and the chosen stream link is passed
 * to RadioPlayer, whose RadioCallback events then update buttons, labels and the play control.
 * State is shared through currentStation (-1 until a station is tapped), the stations array filled
 * by LoadStationsTask and the stationViews array wired in setupStationViews. onCreate must call
 * loadStrings before initViews, since stationCount sizes the arrays. Each onResume rechecks
 * connectivity, requests ads and attaches a volume observer that onPause detaches.
 */
package dorsavel.radio.belgium;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import dorsavel.radio.belgium.library.RadioCallback;
import dorsavel.radio.belgium.library.RadioPlayer;

public class MainActivity extends Activity implements RadioCallback {

	// Texts and settings
	private int stationCount;
	/**
	 * Filled by loadStrings from string resources; appName is also the share subject and the
	 * notification title.
	 */
	private String appName;
	private String errorTitle;
	private String errorMessage;
	private String linkUrl;
	/**
	 * Read from the second line of the remote settings in LoadStationsTask, and null until that
	 * read succeeds.
	 */
	private String developerId;
	private String genericErrorMessage;
	private String quitLabel;

	// Views
	private LinearLayout page1;
	private LinearLayout page2;
	private LinearLayout page3;
	private ImageButton previousPageButton;
	private ImageButton nextPageButton;
	private ImageButton pageNumberButton;
	private TextView stationNameText;
	private TextView metadataText;
	private ImageButton playButton;
	/**
	 * Always sized 60 in initViews whatever stationCount is; page-three slots at or past
	 * stationCount are hidden.
	 */
	private NotificationLayout[] stationViews;
	/**
	 * Sized to stationCount and filled by LoadStationsTask; slots stay null when the download
	 * stops early, which onPostExecute detects through the last slot.
	 */
	private NamedLink[] stations;

	// Animations
	private Animation blinkAnimation;
	private Animation slideInLeft;
	private Animation slideInRight;
	private Animation slideOutLeft;
	private Animation slideOutRight;

	// Paging
	private FrameLayout pagerFrame;
	/**
	 * Set in initAnimations; both dispatchTouchEvent and the pager frame's touch listener feed
	 * events to it.
	 */
	private GestureDetector gestureDetector = null;

	// Callback
	@Override
	public void onPlaybackReset() { resetStationViews(); }

	// System
	private String packageName;
	/**
	 * Created when the activity object is constructed; bound and connected in onCreate and
	 * reconnected in onResume when not ready.
	 */
	private RadioPlayer player = RadioPlayer.with(this);
	private String country = "belgium";
	/**
	 * A random value in [0, 50000) per activity instance, e.g. Math.random() = 0.3 gives 15000; it
	 * is sent with every usage report.
	 */
	private int sessionId = (int) (Math.random() * 50000);

	// Rating data
	private long launchCount;
	private int ratingThreshold;
	private int ratingMin;
	private int launchDivisor;
	private int remoteVersion;

	// State
	private int currentStation = -1;
	/**
	 * Starts at -1, but showInterstitialAd increments before testing >= 0, so even the first call
	 * may show a loaded ad.
	 */
	private int adCounter = -1;
	/**
	 * Set only when the last station slot was filled, so checkNetworkConnection stops
	 * re-downloading on later resumes.
	 */
	private boolean dataLoaded = false;
	private AdView adView;
	private InterstitialAd interstitialAd;
	private VolumeObserver volumeObserver;

	/**
	 * Returns every station button to a black, non-blinking state, clears the name and metadata
	 * labels and shows the play icon; used on player reset and before highlighting a newly chosen
	 * station.
	 */
	private void resetStationViews() {
		for (int i = 0; i < stationCount; i++) {
			stationViews[i].getNotificationButton().setBackgroundResource(R.drawable.couleur_noire);
			stationViews[i].getNotificationButton().clearAnimation();
		}
		stationNameText.setText("");
		metadataText.setText("");
		playButton.setImageResource(R.drawable.bouton_jouer);
	}

	public void partager(View v) { shareApp(); }

	/**
	 * Runs on every return to the foreground: connectivity check, which may start the station
	 * download, a fresh banner request, a reconnect if the player is not ready, a new interstitial
	 * load, and a new volume observer that onPause unregisters.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		checkNetworkConnection();

		adView = findViewById(R.id.banniere_ad);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		if (!player.isReady()) { player.connect(); }

		loadInterstitialAd(getString(R.string.ad_interstitiel));

		setupVolumeControl();
	}

	/**
	 * Registers an observer on system settings, then syncs the seek bar's range to the music
	 * stream's maximum volume and its position to the current volume.
	 */
	private void setupVolumeControl() {
		volumeObserver = new VolumeObserver(this, new Handler());
		getApplicationContext().getContentResolver().registerContentObserver(
			Settings.System.CONTENT_URI, true, volumeObserver);

		volumeObserver.volumeSeekBar = findViewById(R.id.barre_de_recherche);
		volumeObserver.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		volumeObserver.volumeSeekBar.setMax(volumeObserver.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeObserver.volumeSeekBar.setProgress(volumeObserver.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

		volumeObserver.volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Flags 0 means no system volume panel appears; fromUser is not checked, so
				// setProgress calls also write the volume.
				volumeObserver.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		player.stop();
		player.release();
	}

	/**
	 * Offers an interstitial first, then acts only when a station is chosen: a playing stream is
	 * stopped and its button blinks with the play icon shown, otherwise blinking is cleared, the
	 * button turns green, the stream restarts and the play is reported.
	 */
	public void togglePlayback() {
		showInterstitialAd();
		if (currentStation != -1) {
			if (player.isPlaying()) {
				player.stop();
				playButton.setImageResource(R.drawable.bouton_jouer);
				stationViews[currentStation].getNotificationButton().startAnimation(blinkAnimation);
			} else {
				clearStationAnimations();
				playButton.setImageResource(R.drawable.bouton_arreter);
				stationViews[currentStation].getNotificationButton().setBackgroundResource(R.drawable.couleur_verte);
				playStation(player, stations[currentStation]);

				// The station number is sent 1-based and the name without spaces: index 4 named
				// "Radio One" is sent as "5" and "RadioOne".
				new UsageTrackingTask().execute(
					currentStation + 1 + "",
					stations[currentStation].getName().replace(" ", ""),
					sessionId + "",
					country
				);
			}
		}
	}

	/**
	 * Station buttons are locked from onStreamLoading until onStreamReady or onStreamError unlocks
	 * them, so no second stream can be started mid-load.
	 */
	private void disableStationButtons() {
		for (int i = 0; i < stationCount; i++) {
			stationViews[i].getNotificationButton().setEnabled(false);
		}
	}

	private void enableStationButtons() {
		for (int i = 0; i < stationCount; i++) {
			stationViews[i].getNotificationButton().setEnabled(true);
		}
	}

	private void clearStationAnimations() {
		for (int i = 0; i < stationCount; i++) {
			stationViews[i].getNotificationButton().clearAnimation();
		}
	}

	@Override
	public void onStreamLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() { disableStationButtons(); }
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {}
		});

		player.bind(this);
		player.setShowNotifications(false);
		player.connect();

		loadStrings();
		initViews();
		RateAppHelper.maybeShowRatePrompt(this);
	}

	/**
	 * Offline shows the blocking error dialog; online without data starts LoadStationsTask; online
	 * with data does nothing.
	 */
	private void checkNetworkConnection() {
		if (!isOnline()) {
			showNetworkErrorDialog(this);
		} else if (!dataLoaded) {
			new LoadStationsTask().execute();
		}
	}

	/**
	 * Not cancelable, so the user must retry or quit; OK calls checkNetworkConnection again, which
	 * reopens this dialog while still offline, and the quit button ends the process.
	 */
	private void showNetworkErrorDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
			new ContextThemeWrapper(context, android.R.style.Theme_Black)
		);
		builder.setTitle(errorTitle);
		builder.setMessage(errorMessage).setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) { checkNetworkConnection(); }
			})
			.setNegativeButton(quitLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) { System.exit(0); }
			});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Loads asynchronously; interstitialAd is set on success and cleared on failure, and
	 * showInterstitialAd only shows a non-null ad.
	 */
	private void loadInterstitialAd(String adId) {
		InterstitialAd.load(this, adId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(InterstitialAd ad) {
				interstitialAd = ad;
				Log.i("AdLoaded", "onAdLoaded");
			}
			@Override
			public void onAdFailedToLoad(LoadAdError error) {
				Log.i("LoadAdError", error.getMessage());
				interstitialAd = null;
			}
		});
	}

	/**
	 * While an ad is ready it gets fresh callbacks: on show the field is cleared so it isn't shown
	 * twice and the banner hides; on dismiss the banner returns and the next ad loads; on a failed
	 * show the banner returns and the next load waits for onResume.
	 */
	private void showInterstitialAd() {
		adCounter++;

		if (interstitialAd != null) {
			interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
				@Override
				public void onAdDismissedFullScreenContent() {
					adView.setVisibility(View.VISIBLE);
					Log.d("TAG", "The ad was dismissed.");
					loadInterstitialAd(getString(R.string.ad_interstitiel));
				}
				@Override
				public void onAdFailedToShowFullScreenContent(AdError adError) {
					adView.setVisibility(View.VISIBLE);
					Log.d("TAG", "The ad failed to show.");
				}
				@Override
				public void onAdShowedFullScreenContent() {
					interstitialAd = null;
					adView.setVisibility(View.INVISIBLE);
					Log.d("TAG", "The ad was shown.");
				}
			});
		} else {
			Log.d("TAG", "The interstitial ad wasn't ready yet.");
		}

		if (adCounter >= 0) {
			if (interstitialAd != null) {
				adView.setVisibility(View.INVISIBLE);
				interstitialAd.show(MainActivity.this);
			}
		}
	}

	/**
	 * stationCount is parsed from a string resource, so a non-numeric value throws
	 * NumberFormatException during onCreate.
	 */
	private void loadStrings() {
		appName = getString(R.string.nom_application);
		errorTitle = getString(R.string.tit_err);
		errorMessage = getString(R.string.tex_err);
		quitLabel = getString(R.string.get_out);
		stationCount = Integer.parseInt(getString(R.string.effectif));
		linkUrl = getString(R.string.lienlien);
		genericErrorMessage = getString(R.string.err_mes);
		packageName = getApplicationContext().getPackageName();
	}

	/**
	 * Allocates the arrays, finds views, wires the station buttons, builds the blink animation,
	 * leaves only page one visible, then sets up swiping.
	 */
	public void initViews() {
		stations = new NamedLink[stationCount];
		// Fixed at three pages of 20 slots.
		stationViews = new NotificationLayout[60];

		page1 = findViewById(R.id.page_1);
		page2 = findViewById(R.id.page_2);
		page3 = findViewById(R.id.page_3);
		previousPageButton = findViewById(R.id.avant);
		nextPageButton = findViewById(R.id.apres);
		pageNumberButton = findViewById(R.id.numero);
		stationNameText = findViewById(R.id.layout_text);
		metadataText = findViewById(R.id.metadata);
		playButton = findViewById(R.id.lancerarreter);

		setupStationViews();

		blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
		blinkAnimation.setDuration(500);
		blinkAnimation.setInterpolator(new LinearInterpolator());
		blinkAnimation.setRepeatCount(Animation.INFINITE);
		blinkAnimation.setRepeatMode(Animation.REVERSE);

		page2.setVisibility(View.GONE);
		page3.setVisibility(View.GONE);
		pagerFrame = findViewById(R.id.FrameLayout1);

		initAnimations();
	}

	/**
	 * Loads the four slide animations; every touch on the pager frame goes to the gesture detector
	 * and is consumed by returning true.
	 */
	private void initAnimations() {
		slideInLeft = AnimationUtils.loadAnimation(this, R.anim.left_in);
		slideInRight = AnimationUtils.loadAnimation(this, R.anim.right_in);
		slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.left_out);
		slideOutRight = AnimationUtils.loadAnimation(this, R.anim.right_out);

		gestureDetector = new GestureDetector(this, new SwipeGestureListener());
		pagerFrame.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return true;
			}
		});
	}

	/**
	 * Worked example: i = 25 gets view rec_2_1 + 5 and logo logo_station_1 + 25; pages one and two
	 * always get logos.
	 */
	private void setupStationViews() {
		// The view and logo ids are consecutive; each page holds 20 stations
		for (int i = 0; i < 60; i++) {
			final int position = i;

			if (i < 20) {
				stationViews[i] = findViewById(R.id.rec_1_1 + i);
				stationViews[i].getNotificationImageView().setImageResource(R.drawable.logo_station_1 + i);
			} else if (i < 40) {
				stationViews[i] = findViewById(R.id.rec_2_1 + i - 20);
				stationViews[i].getNotificationImageView().setImageResource(R.drawable.logo_station_1 + i);
			} else {
				stationViews[i] = findViewById(R.id.rec_3_1 + i - 40);
				// With stationCount 52, slots 40 to 51 show logos and 52 to 59 are invisible.
				if (i < stationCount) {
					stationViews[i].getNotificationImageView().setImageResource(R.drawable.logo_station_1 + i);
				} else {
					stationViews[i].setVisibility(View.INVISIBLE);
				}
			}

			// Taps are ignored until the player is ready. Tapping the current station toggles it;
			// tapping another shows an ad, switches currentStation, plays, posts a notification
			// with the same logo, and highlights only that button green with the stop icon.
			stationViews[i].getNotificationButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (player.isReady()) {
						if (currentStation != -1 && position == currentStation) {
							togglePlayback(); // which reports a play itself
							return;
						} else {
							showInterstitialAd();
							clearStationAnimations();
							currentStation = position;
							playStation(player, stations[position]);
							player.showNotification(
								appName,
								stations[position].getName(),
								BitmapFactory.decodeResource(getResources(), R.drawable.logo_station_1 + position)
							);

							resetStationViews();
							stationNameText.setText(stations[position].getName());
							stationViews[position].getNotificationButton().setBackgroundResource(R.drawable.couleur_verte);

							runOnUiThread(new Runnable() {
								@Override
								public void run() { playButton.setImageResource(R.drawable.bouton_arreter); }
							});
						}

						// Reached only after switching stations, since the toggle branch returns;
						// the report uses the 1-based number.
						if (currentStation != -1) {
							new UsageTrackingTask().execute(
								currentStation + 1 + "",
								stations[currentStation].getName().replace(" ", ""),
								sessionId + "",
								country
							);
						}
					}
				}
			});
		}

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { togglePlayback(); }
		});
	}

	public void onNextClick(View v) { goToNextPage(); }

	/**
	 * Page one goes to two and two to three, both sliding left; on page three nothing happens. The
	 * next arrow hides on the last page, the previous arrow on the first.
	 */
	private void goToNextPage() {
		if (page1.isShown()) {
			page1.startAnimation(slideOutLeft);
			page1.setVisibility(View.GONE);
			page2.startAnimation(slideInLeft);
			page2.setVisibility(View.VISIBLE);
			nextPageButton.setVisibility(View.VISIBLE);
			previousPageButton.setVisibility(View.VISIBLE);
			pageNumberButton.setImageResource(R.drawable.page_deux);
		} else if (page2.isShown()) {
			page2.startAnimation(slideOutLeft);
			page2.setVisibility(View.GONE);
			page3.startAnimation(slideInLeft);
			page3.setVisibility(View.VISIBLE);
			nextPageButton.setVisibility(View.INVISIBLE);
			previousPageButton.setVisibility(View.VISIBLE);
			pageNumberButton.setImageResource(R.drawable.page_trois);
		}
	}

	/**
	 * The usage counter is written before the process ends, and on qualifying counts the share
	 * chooser is started first.
	 */
	public void onExitClick(View v) {
		countUsageAndPrompt();
		player.release();
		System.exit(0);
	}

	/**
	 * Cycles 1 to 2 to 3 and back to 1, the wrap to page one using the same left slides.
	 */
	public void onPageNumberClick(View v) {
		if (page1.isShown()) {
			page1.startAnimation(slideOutLeft);
			page1.setVisibility(View.GONE);
			page2.startAnimation(slideInLeft);
			page2.setVisibility(View.VISIBLE);
			nextPageButton.setVisibility(View.VISIBLE);
			previousPageButton.setVisibility(View.VISIBLE);
			pageNumberButton.setImageResource(R.drawable.page_deux);
		} else if (page2.isShown()) {
			page2.startAnimation(slideOutLeft);
			page2.setVisibility(View.GONE);
			page3.startAnimation(slideInLeft);
			page3.setVisibility(View.VISIBLE);
			nextPageButton.setVisibility(View.INVISIBLE);
			previousPageButton.setVisibility(View.VISIBLE);
			pageNumberButton.setImageResource(R.drawable.page_trois);
		} else {
			page3.startAnimation(slideOutLeft);
			page3.setVisibility(View.GONE);
			page1.startAnimation(slideInLeft);
			page1.setVisibility(View.VISIBLE);
			nextPageButton.setVisibility(View.VISIBLE);
			previousPageButton.setVisibility(View.INVISIBLE);
			pageNumberButton.setImageResource(R.drawable.page_une);
		}
	}

	public void onPreviousClick(View v) { goToPreviousPage(); }

	/**
	 * With no active network, getActiveNetworkInfo gives null and this returns false.
	 */
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * Mirror of goToNextPage using right slides; on page one nothing happens.
	 */
	private void goToPreviousPage() {
		if (page3.isShown()) {
			page3.startAnimation(slideOutRight);
			page3.setVisibility(View.GONE);
			page2.startAnimation(slideInRight);
			page2.setVisibility(View.VISIBLE);
			nextPageButton.setVisibility(View.VISIBLE);
			previousPageButton.setVisibility(View.VISIBLE);
			pageNumberButton.setImageResource(R.drawable.page_deux);
		} else if (page2.isShown()) {
			page2.startAnimation(slideOutRight);
			page2.setVisibility(View.GONE);
			page1.startAnimation(slideInRight);
			page1.setVisibility(View.VISIBLE);
			nextPageButton.setVisibility(View.VISIBLE);
			previousPageButton.setVisibility(View.INVISIBLE);
			pageNumberButton.setImageResource(R.drawable.page_une);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		return gestureDetector.onTouchEvent(ev);
	}

	/**
	 * Thresholds are in pixels and pixels per second.
	 */
	class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
		private static final int MIN_DISTANCE = 20;
		private static final int MAX_OFF_PATH = 100;
		private static final int MIN_VELOCITY = 100;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (Math.abs(e1.getY() - e2.getY()) >= MAX_OFF_PATH ||
			    Math.abs(velocityX) < MIN_VELOCITY ||
			    Math.abs(e2.getX() - e1.getX()) < MIN_DISTANCE) {
				return false;
			}
			if (e2.getX() - e1.getX() < 0) {
				goToNextPage();
			} else {
				goToPreviousPage();
			}
			return true;
		}
	}

	/**
	 * Increments a counter in the activity's preferences; commit writes synchronously, which
	 * matters because onExitClick calls System.exit right after. The share chooser opens on the
	 * 3rd use and every 25th: 3, 25, 50 do, 4 doesn't.
	 */
	public void countUsageAndPrompt() {
		int usageCount = getPreferences(MODE_PRIVATE).getInt("jExSagR41imsk5fy0nmh", 0) + 1;
		getPreferences(MODE_PRIVATE).edit().putInt("jExSagR41imsk5fy0nmh", usageCount).commit();

		if (usageCount == 3 || usageCount % 25 == 0) {
			shareApp();
		}
	}

	@Override
	public void onPlaybackIdle() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {}
		});
	}

	@Override
	public void onStreamReady() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() { enableStationButtons(); }
		});
	}

	@Override
	public void onMetadataReceived(final String key, final String value) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ("StreamTitle".equals(key)) {
					metadataText.setText(value);
				}
			}
		});
	}

	@Override
	public void onStreamError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (currentStation != -1) {
					stationViews[currentStation].getNotificationButton().setBackgroundResource(R.drawable.couleur_orange);
				}
				enableStationButtons();
				if (!isOnline()) {
					Toast.makeText(getBaseContext(), errorTitle + " " + errorMessage, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getBaseContext(), genericErrorMessage, Toast.LENGTH_SHORT).show();
				}
			}
		});

		if (currentStation != -1) {
			new ErrorReportTask().execute(
				currentStation + "",
				stations[currentStation].getName().replace(" ", ""),
				country
			);
		}
	}

	@Override
	public void onPlayStateChanged() {
		if (player.isPlaying()) {
			playButton.setImageResource(R.drawable.bouton_jouer);
			stationViews[currentStation].getNotificationButton().startAnimation(blinkAnimation);
		} else {
			clearStationAnimations();
			playButton.setImageResource(R.drawable.bouton_arreter);
			stationViews[currentStation].getNotificationButton().setBackgroundResource(R.drawable.couleur_verte);
		}
	}

	@Override
	public void onRestartRequested() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

	public void playStation(RadioPlayer player, NamedLink station) {
		player.play(station.getLink());
	}

	/**
	 * The developer id comes from the remote settings; the usage report uses the fixed station
	 * number 99.
	 */
	public void onVisitAppsClick(View v) {
		Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=" + developerId);
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
		new UsageTrackingTask().execute("99", "VisitApps", sessionId + "", country);
	}

	/**
	 * The usage report with number 98 is sent even when no app can open the link.
	 */
	public void onRateAppClick(View v) {
		Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException e) {
			// No app-store client: nothing to open.
		}
		new UsageTrackingTask().execute("98", "RateApp", sessionId + "", country);
	}

	/**
	 * Sends plain text through a chooser with the app name as subject, a store link built from the
	 * package name, and a resource URI of the launcher icon as stream extra.
	 */
	private void shareApp() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		String shareMessage = "Best radio stations here: \n" +
			"https://play.google.com/store/apps/details?id=" + packageName;
		intent.putExtra(Intent.EXTRA_SUBJECT, appName);
		intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
		intent.putExtra(Intent.EXTRA_STREAM,
			Uri.parse("android.resource://" + getPackageName() + "/drawable/ic_launcher"));
		startActivity(Intent.createChooser(intent, "Share via"));
	}

	@Override
	public void onPlaybackStopped() {}

	/**
	 * Shows a non-cancelable progress dialog while the station list and settings download, then
	 * decides on the UI thread whether data arrived.
	 */
	private class LoadStationsTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog = new ProgressDialog(MainActivity.this, R.style.theme_al);

		@Override
		protected Void doInBackground(Void... params) {
			try {
				URL stationListUrl = new URL(linkUrl);
				InputStreamReader inputStream = new InputStreamReader(stationListUrl.openStream());
				BufferedReader reader = new BufferedReader(inputStream);

				for (int i = 0; i < stationCount; i++) {
					String line = reader.readLine();
					// Each line is split on " : ", e.g. "Alpha : link1" gives name "Alpha" and
					// link "link1"; a line without the separator, or a null line when the list is
					// short, throws and ends the whole download.
					stations[i] = new NamedLink(line.split(" : ")[0], line.split(" : ")[1]);
				}
				reader.close();

				// Read only after the full station list, as four lines: an integer version, the
				// developer id, ratingMin and launchDivisor; a failure above skips this, leaving 0
				// and null.
				URL configUrl = new URL("http://remote-config.example/sites/radio_3_4/freq_devname.txt");
				inputStream = new InputStreamReader(configUrl.openStream());
				reader = new BufferedReader(inputStream);

				remoteVersion = Integer.parseInt(reader.readLine());
				developerId = reader.readLine();
				ratingMin = Integer.parseInt(reader.readLine());
				launchDivisor = Integer.parseInt(reader.readLine());
				reader.close();
			} catch (Exception e) {
				System.out.println(e.toString());
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			dataLoaded = stations[stationCount - 1] != null;
			if (!dataLoaded) { showNetworkErrorDialog(MainActivity.this); }

			SharedPreferences prefs = getSharedPreferences("noteurdapp", Context.MODE_PRIVATE);
			launchCount = prefs.getLong("compteur_de_lancements", 0);

			try {
				ratingThreshold = (int) Math.max(ratingMin, remoteVersion - launchCount / launchDivisor);
			} catch (ArithmeticException e) {
				ratingThreshold = 4;
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Params are station number, name, session id and country; only the name is URL-encoded.
	 * Reading and closing the response sends the request; success returns "", failures return the
	 * message, and onPostExecute ignores both.
	 */
	public class UsageTrackingTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {}

		@Override
		protected String doInBackground(String... params) {
			String stationNumber = params[0];
			String stationName = params[1];
			String sessionId = params[2];
			String country = params[3];

			try {
				String url = "http://usage-tracker.example/ajouterutilisation2.php";
				url += "?numRadio=" + stationNumber;
				url += "&Pays=" + country;
				url += "&nomRadio=" + URLEncoder.encode(stationName, "UTF-8");
				url += "&id=" + sessionId;

				URL trackingUrl = new URL(url);
				HttpURLConnection connection = (HttpURLConnection) trackingUrl.openConnection();
				connection.getInputStream().close();

				Log.i("lienlien", url);
				return "";
			} catch (Exception e) {
				return "Exception: " + e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String result) {}
	}

	/**
	 * Same pattern as UsageTrackingTask with three params: number, name and country, without a
	 * session id.
	 */
	public class ErrorReportTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {}

		@Override
		protected String doInBackground(String... params) {
			String stationNumber = params[0];
			String stationName = params[1];
			String country = params[2];

			try {
				String url = "http://usage-tracker.example/ajoutererreur2.php";
				url += "?Pays=" + country;
				url += "&numRadio=" + stationNumber;
				url += "&nomRadio=" + URLEncoder.encode(stationName, "UTF-8");

				URL errorUrl = new URL(url);
				HttpURLConnection connection = (HttpURLConnection) errorUrl.openConnection();
				connection.getInputStream().close();

				return "";
			} catch (Exception e) {
				return "Exception: " + e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String result) {}
	}
}
