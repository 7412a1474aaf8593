/*
 * Runs the meditation playback screen. Two rotating lists each pick one of 22 tracks, one list for
 * music and one for voice, and each choice becomes a message to a bound MusicService. The file
 * path for a track is stored in shared preferences just before its message is sent. Replies from
 * the service arrive through the handler built in onCreate and update the seek bar, the time
 * labels, the loading dialogs, the extended-timer popup and the play state. The static track
 * arrays hold each track's price and download state. The billing, server and download paths update
 * these arrays and redraw the lists. Tracks that are locked or not yet downloaded play as
 * previews, and previews disable seeking and the timer.
 */
package com.bratelor.anandaR;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.bratelor.anandaR.helper.DatabaseHelper;
import com.bratelor.anandaR.helper.Helper;
import com.bratelor.anandaR.helper.IDataHelper;
import com.bratelor.anandaR.helper.NetworkHelper;
import com.bratelor.anandaR.helper.StorageHelper;
import com.bratelor.anandaR.helper.TelephonyHelper;
import com.bratelor.anandaR.helper.UiHelper;
import com.bratelor.anandaR.models.Answer;
import com.bratelor.anandaR.models.BaseTime;
import com.bratelor.anandaR.models.GoogleTransaction;
import com.bratelor.anandaR.models.IData;
import com.bratelor.anandaR.models.RestCallBack;
import com.bratelor.anandaR.models.RotatingMusicList;
import com.bratelor.anandaR.models.SoundTrack;
import com.bratelor.anandaR.models.TrackSize;
import com.bratelor.common.ServiceManager;
import com.bratelor.common.TimeDigitHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlaybackFragment extends SherlockFragment
{
	/**
	 * Ten minutes in seconds (600). It is the seek bar's maximum until the service reports a real
	 * length, and it is the shortest extended meditation that initExtendedTimer accepts.
	 */
	private static final int SEC10MIN = 10 * 60;
	public static final String TAG = "PlayBackFragment";

	/**
	 * The static initSoundTracks reads this field, so onCreate must assign it before onCreateView
	 * runs.
	 */
	private static SharedPreferences preferences;
	/**
	 * Set through the static showUnlock() without needing a fragment instance. onResume shows the
	 * unlock dialog once and then clears the flag.
	 */
	private static boolean showUnlock = false;
	/**
	 * Index i holds the track whose id is i + 1, so code elsewhere indexes with id - 1. A null
	 * price means the track is unlocked.
	 */
	public static final SoundTrack[] musicTracks = new SoundTrack[22];
	public static final SoundTrack[] voiceOverTracks = new SoundTrack[22];
	private static DatabaseHelper databaseHelper = DatabaseHelper
			.getDatabaseHelper();

	/**
	 * Value is sent as the track type to the size query, and downloadSelectedTrack compares it
	 * directly with 0 for voice and 1 for music.
	 */
	public static enum SoundTrackType
	{
		VOICE(0), MUSIC(1), ALL(2);

		public final int Value;

		SoundTrackType(int value)
		{
			Value = value;
		}
	};

	/**
	 * Value is sent as arg1 of MSG_MU_TRACK_CHANGE and MSG_VO_TRACK_CHANGE so the service knows
	 * where the file comes from.
	 */
	public static enum TrackSource
	{
		STREAM(0), EMBEDDED(1), DOWNLOADED(2);

		public final int Value;

		TrackSource(int value)
		{
			Value = value;
		}
	};

	/**
	 * Makes setExtendedTimer read and remove the stored "meditationInit" length only on the first
	 * call.
	 */
	private boolean firstMeditation = true;
	private String boughtProductName = "";
	private String boughtProductPrice = "";
	/**
	 * Only handleFling uses this player. It plays a bundled asset, separately from the service.
	 */
	MediaPlayer media = new MediaPlayer();
	private boolean isExtendedTimer = false;
	private boolean isMusicPlayable = true;
	private boolean isVoicePlayable = true;
	private boolean isMusicPreview = false;
	private boolean isVoicePreview = false;
	/**
	 * pauseMusic sets this to true only when it actually stopped playback. resumeMusic therefore
	 * restarts only what pauseMusic paused.
	 */
	private boolean isPlayed = false;
	private boolean isShuffleEnabled = true;
	private boolean isFinished = false;
	private boolean isNewMusic = false;
	private boolean isNewVoice = false;
	/**
	 * Set when a change replaces both tracks at once. The loading dialog then waits for two
	 * MSG_PREPARED messages, and isFinished records that the first one has arrived.
	 */
	private boolean isDialogShown = false;
	private boolean isVoiceHold = false;
	/**
	 * Holds a voice selection made while the music list is held or not yet settled. The music
	 * selection listener or RotatedTimer loads it later. newMusicSoundTrack does the same for
	 * music.
	 */
	private SoundTrack newVoiceSoundTrack = null;
	private boolean isMusicHold = false;
	private SoundTrack newMusicSoundTrack = null;
	/**
	 * Cleared when its list is touched or a non-selected item is tapped, and set again when that
	 * list's selection listener fires. The other list's listener reads it to decide whether to
	 * defer loading.
	 */
	private boolean isMusicFoundAfterTouch = true;
	private boolean isVoiceFoundAfterTouch = true;
	/**
	 * Ids that are still to be downloaded. finishedDownloading takes the next id from these
	 * queues, voice first, and treats both being null as a single download.
	 */
	private ArrayList<Integer> musicDownloadQue = null;
	private ArrayList<Integer> voiceDownloadQue = null;

	private boolean downloadQue = false;

	private ProgressDialog downloadProgress = null;
	private ProgressDialog dialog;
	/**
	 * Records which of the two progress dialogs MSG_PREPARING opened, so that the second
	 * MSG_PREPARED closes the same one.
	 */
	private int dialogid;
	private int origVolume;
	private int mediatationLength;
	private int preferredMeditationTime;
	AudioManager audioManager;
	private SharedPreferences.Editor editor;
	/**
	 * Seconds shown in the timer popup. Each MSG_VOREFRESH lowers it by one, and a user seek
	 * recomputes it.
	 */
	private int extendedTimerCountDown;

	ServiceManager serviceManager;
	Context context;
	PlaybackFragment fragment;
	AnandaActivity activity;
	RelativeLayout voiceOverInfoLayout;
	RelativeLayout voiceOverPreviewLayout;
	SeekBar voiceOverSeeker;
	SeekBar balanceSeeker;
	TrackInfoPopUp trackInfoPop;
	TextView buyAllImage;
	ImageView playImage;
	ImageView muteImage;
	ImageView shuffleImage;
	TextView timerImage;
	TextView timeRemainingText;
	TextView timeElapsedText;
	TextView previewText;
	View musicTitle;
	TextView musicTitleText;
	View voiceOverTitle;
	TextView voiceOverTitleText;
	TextView musicLabelText;
	TextView voiceLabelText;
	RotatingMusicList musicRotList;
	RotatingMusicList voiceOverRotList;
	TimerPopUp timerPop;
	private TelephonyManager telephonyManager;
	private TelephonyHelper phoneStateListener;
	boolean isMuted;
	boolean isPlaying;
	/**
	 * True while a progress change comes from the service. VoiceOverProgressChanged clears it
	 * after each change.
	 */
	boolean isTimerRefresh;
	int voiceOverProgress;
	int volumeProgress;
	int balanceProgress;
	private int lastPlayedMusicId;
	private int lastPlayedVoiceId;
	private NotificationManager notificationManager;
	/**
	 * The current step of the list-selection sequence that handleFling tracks: 0, 3, 6 or 2.
	 */
	private int lastId;

	View view;

	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The activity is cast to AnandaActivity because the billing paths call its
		// getBillingHelper and getSKUBase.
		activity = (AnandaActivity) getActivity();
		fragment = this;
		context = getActivity();
		preferences = ((AnandaApplication) getActivity().getApplication())
				.getSharedPreferences();
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The handler is created here on the main thread, so it may touch views directly. Its
		// cases use views that onCreateView creates, so service messages are expected only after
		// the view exists.
		serviceManager = new ServiceManager(getActivity(),
				MusicService.class, new Handler()//this is the handler from the mainThread to contoll with the MusicService
				{
					@Override
					public void handleMessage(Message msg)
					{
						// We use msg.what values to distinguish the type of message this is and handle it appropriately 
						switch (msg.what)
						{
							case MusicService.MSG_VOREFRESH:
							{
								// Marks the next progress change as driven by the service.
								// VoiceOverProgressChanged then skips sending it back as
								// MSG_VOSEEK and clears the flag.
								isTimerRefresh = true;
								voiceOverSeeker.setProgress(msg.arg1);
								timeElapsedText.setText(TimeDigitHelper
										.GetElapsedTime(msg.arg1));
								timeRemainingText.setText(TimeDigitHelper
										.GetRemainingTime(msg.arg1,
												voiceOverSeeker.getMax()));
								// The post-decrement passes the current count to the popup and
								// keeps the count one lower for the next tick. For example, the
								// popup shows 900 and 899 is stored.
								if (isExtendedTimer)
									timerPop.refreshTimer((extendedTimerCountDown--));
								break;
							}
							case MusicService.MSG_VOLNEGTH:
							{
								// arg1 carries the track length in seconds. It replaces the
								// 600-second default set in variableInit, and the remaining-time
								// label is reset to the full length.
								voiceOverSeeker.setMax(msg.arg1);
								// Seeking is re-enabled only if nothing should keep it disabled:
								// an extended timer or a music or voice preview.
								if ((voiceOverSeeker.isEnabled() == false)
										&& (isExtendedTimer == false)
										&& (isMusicPreview == false)
										&& (isVoicePreview == false))
									voiceOverSeeker.setEnabled(true);

								timeRemainingText.setText(TimeDigitHelper
										.GetRemainingTime(0,
												voiceOverSeeker.getMax()));
								break;
							}
							case MusicService.MSG_MEDITATION_LENGTH:
							{
								mediatationLength = msg.arg1;
								// arg2 == 1 asks the fragment to start the extended timer with
								// preferredMeditationTime. isNewVoice is cleared first so that a
								// pending two-track dialog does not wait on this voice.
								if (msg.arg2 == 1)
								{
									try
									{
										isNewVoice = false;
										initExtendedTimer(preferredMeditationTime);
									} catch (RemoteException e)
									{
										Log.e(TAG, e.toString());
									}
								}
								break;
							}
							case MusicService.MSG_EXTENDED_PLAY:
							{
								if (isMusicPlayable && isVoicePlayable)
								{
									// This toggle is reached only when both tracks are playable.
									// The pause icon, the timer resume, MSG_RESUME and the
									// notification follow as a single step.
									isPlaying = isPlaying ? false : true;
									updateMeditationIsPlaying();
									playImage.setImageResource(R.drawable.icon_pause);
									if (isExtendedTimer)
										resumeTimer();
									try
									{
										serviceManager.send(Message.obtain(null,
												MusicService.MSG_RESUME, 0, 0));
										showNotification();
									} catch (RemoteException e)
									{
										Log.e("qwertzui", e.getMessage());
										e.printStackTrace();
									}
								}
								break;
							}
							case MusicService.MSG_PREPARING:
							{
								// While a two-track change is in progress, isDialogShown stays
								// true, so only the first MSG_PREPARING opens a dialog.
								if (!isDialogShown)
								{
									// arg1 == 1 selects the first dialog variant. dialogid records
									// the choice for the later MSG_PREPARED handling.
									if (msg.arg1 == 1)
									{
										UiHelper.handleProgressDialog1(getActivity());
										dialogid = 1;
									} else
									{
										UiHelper.handleProgressDialog2(getActivity());
										dialogid = 0;
									}

									// Both flags are set only when music and voice both change, as
									// in shuffle or a deferred selection. One dialog then covers
									// both loads.
									if (isNewMusic && isNewVoice)
										isDialogShown = true;
								}
								break;
							}
							case MusicService.MSG_PREPARED:
							{
								// Single-track case: the same dialog helper is called again as
								// soon as this one track has prepared.
								if (!isDialogShown)
								{
									if (msg.arg1 == 1)
										UiHelper.handleProgressDialog1(getActivity());
									else
										UiHelper.handleProgressDialog2(getActivity());
								} else
								{
									// Two-track case: the first MSG_PREPARED only sets isFinished.
									// The second closes the recorded dialog, resets both flags and
									// undoes the mute that shuffle applied.
									if (!isFinished)
									{
										isFinished = true;
									} else
									{
										if (dialogid == 1)
											UiHelper.handleProgressDialog1(getActivity());
										else
											UiHelper.handleProgressDialog2(getActivity());
										isFinished = false;
										isDialogShown = false;
										unMute();
									}
								}
								isNewMusic = false;
								isNewVoice = false;

								// isShuffleEnabled is false only while a shuffle started during
								// playback is loading. This path unmutes, restores the icon alpha
								// and allows shuffling again.
								if (isShuffleEnabled == false)
								{
									unMute();
									handleShuffle();
									isShuffleEnabled = true;
								}
								break;
							}
							case MusicService.MSG_MEDITATION_FINISHED:
							{
								meditationFinished();
								break;
							}
							case MusicService.MSG_EXTENDED_ALERT:
							{
								// arg1 is passed on as the minimum time that the alert reports.
								UiHelper.alertMinMeditationTome(getActivity(), msg.arg1, fragment);
								break;
							}
							default:
								super.handleMessage(msg);
						}
					}
				});
		// The service connection starts here, before the view exists. Messages sent from view
		// callbacks later go through this manager.
		serviceManager.start();

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.fragment_playback, container, false);
		// Both popups are created before viewInflater, because viewInflater wires the timer icon
		// and the back-key listeners into them.
		trackInfoPop = new TrackInfoPopUp(getSherlockActivity());
		timerPop = new TimerPopUp(getSherlockActivity());
		getSherlockActivity().getSupportActionBar().setTitle(
				R.string.playback_label);
		getSherlockActivity().getSupportActionBar().setSubtitle(
				R.string.playback_sub_label);
		setHasOptionsMenu(true);

		// The order matters. The track arrays must be filled before viewInflater hands them to the
		// lists. variableInit needs the inflated views, and listeners are attached only after the
		// state is initialised.
		initSoundTracks();
		viewInflater();
		variableInit();
		viewEventHandlerSetup();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();


		// The tutorial is shown at most once. guideShowed is committed before the dialog opens, so
		// a rotation or restart does not show it again.
		if (preferences.getBoolean("appFirstStarted", true) &&
				!preferences.getBoolean("guideShowed", false))
		{//If true than show tutorial dialog and set guideShowed to true
			preferences.edit().putBoolean("guideShowed", true).commit();
			new TutorialDialog().show(getActivity().getSupportFragmentManager(), "");
		}
	}

	private static void initSoundTracks()
	{
		int i;

		// Any earlier purchase unlocks every music track, not just the first five.
		boolean hasPurchased = preferences.getBoolean("isAnyBought", false);
		Log.d("DBG", "hasPurchased: " + hasPurchased);

		for (i = 0; i < musicTracks.length; i++)
		{
			musicTracks[i] = new SoundTrack();
			musicTracks[i].id = i + 1;
			// The first five music tracks (ids 1 to 5) are always free. For example, index 7 (id
			// 8) with no purchase gets the default price string and is marked not downloaded.
			if (hasPurchased || i < 5) {
				musicTracks[i].price = null;
			} else {
				musicTracks[i].price = Helper.getHelper().getContext().getResources().getString(R.string.productPrice);
			}
			// Download state is read from the database only for unlocked tracks. Locked tracks are
			// always treated as not downloaded.
			if (musicTracks[i].price == null)
			{
				musicTracks[i].isDownloaded = databaseHelper
						.isMusicTrackDownloaded(i + 1);
			} else
			{
				musicTracks[i].isDownloaded = false;
			}
			musicTracks[i].title = "" + (i + 1);
			musicTracks[i].isMusicType = true;
		}

		for (i = 0; i < voiceOverTracks.length; i++)
		{
			voiceOverTracks[i] = new SoundTrack();
			voiceOverTracks[i].id = i + 1;
			// A voice track is unlocked if the database records it as bought. Otherwise it takes
			// the stored "productPrice", or the resource default when none is stored.
			if (databaseHelper.isVoiceTrackBought(i + 1))
			{
				voiceOverTracks[i].price = null;
			} else
			{
				voiceOverTracks[i].price = preferences.getString(
						"productPrice", Helper.getHelper().getContext()
								.getResources()
								.getString(R.string.productPrice));
			}

			// Voice ids 1 to 5 are free whatever the database says. This overrides the price set
			// just above.
			if (i < 5)
				voiceOverTracks[i].price = null;
			if (voiceOverTracks[i].price == null)
				voiceOverTracks[i].isDownloaded = databaseHelper
						.isVoiceTrackDownloaded(i + 1);
			else
				voiceOverTracks[i].isDownloaded = false;
			voiceOverTracks[i].title = "" + (i + 1);
			voiceOverTracks[i].isMusicType = false;
		}
	}

	private void viewInflater()
	{
		voiceOverInfoLayout = (RelativeLayout) view
				.findViewById(R.id.voice_over_seeker_layout);
		voiceOverPreviewLayout = (RelativeLayout) view
				.findViewById(R.id.voice_over_preview);
		voiceOverSeeker = (SeekBar) view
				.findViewById(R.id.voice_over_seekbar);
		balanceSeeker = (SeekBar) view.findViewById(R.id.balance_slider);
		muteImage = (ImageView) view.findViewById(R.id.mute_image);
		playImage = (ImageView) view.findViewById(R.id.play_image);
		shuffleImage = (ImageView) view.findViewById(R.id.shuffle_image);
		previewText = (TextView) view
				.findViewById(R.id.voice_ocer_seeker_previewMessage);
		// Shuffle needs at least two downloaded tracks. Until then its icon is half transparent
		// (alpha 128 of 255).
		if (!DatabaseHelper.getDatabaseHelper().is2TrackDownloaded())
			shuffleImage.setAlpha(128);
		timerImage = (TextView) view.findViewById(R.id.timer_image);
		buyAllImage = (TextView) view.findViewById(R.id.buy_all_text);
		// The buy-all button is hidden once the album is owned. Otherwise its label is refreshed
		// only if the album price was updated. Phase 22 selects "albumPrice"; any other phase
		// selects "albumPriceDiscounted" plus the phase.
		if (preferences.getBoolean("isAllBought", false) == true)
		{
			buyAllImage.setVisibility(View.INVISIBLE);
		} else
		{
			if (preferences.getBoolean("priceAlbumUpdated", false) == true)
			{
				int albumPhase = preferences.getInt("albumPhase", 22);

				if (albumPhase == 22)
				{
					updateAlbumPriceText("albumPrice");
				} else
				{
					updateAlbumPriceText("albumPriceDiscounted" + albumPhase);
				}
			}
		}
		timeElapsedText = (TextView) view
				.findViewById(R.id.voice_over_seeker_elapsed);
		timeRemainingText = (TextView) view
				.findViewById(R.id.voice_over_seeker_remaining);
		voiceOverTitle = view.findViewById(R.id.voice_include);
		voiceOverTitleText = (TextView) voiceOverTitle
				.findViewById(R.id.info_voiceTrackText);
		musicTitle = view.findViewById(R.id.music_include);
		musicTitleText = (TextView) musicTitle
				.findViewById(R.id.info_musicTrackText);
		musicLabelText = (TextView) view.findViewById(R.id.musicLabelText);
		voiceLabelText = (TextView) view.findViewById(R.id.voiceLabelText);
		voiceOverRotList = (RotatingMusicList)view.findViewById(R.id.voice_over_list);
		musicRotList = (RotatingMusicList)view.findViewById(R.id.music_list);
		// The lists keep the static arrays, so later changes to price or download state show up
		// after invalidate() without passing the arrays again.
		voiceOverRotList.setSoundTracks(voiceOverTracks);
		musicRotList.setSoundTracks(musicTracks);
		timerPop.setTimerIconReference(timerImage);
		// The popup content must be focusable in touch mode to receive the back key that the two
		// key listeners handle.
		timerPop.getContentView().setFocusableInTouchMode(true);
		timerPop.getContentView().setOnKeyListener(new timerPopupBack());
		trackInfoPop.getContentView().setFocusableInTouchMode(true);
		trackInfoPop.getContentView().setOnKeyListener(new trackInfoBack());

		setupAdView();
	}

	private void setupAdView() {
		// Ads are hidden after any purchase. Otherwise a default request is loaded each time the
		// view is inflated.
		boolean hasPurchased = preferences.getBoolean("isAnyBought", false);

		AdView mAdView = (AdView) view.findViewById(R.id.adView);
		if (hasPurchased) {
			mAdView.setVisibility(View.GONE);
		} else {
			mAdView.setVisibility(View.VISIBLE);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}
	}

	private void variableInit()
	{
		// updateMeditationIsPlaying copies isPlaying into the application, so other screens see
		// false until playback starts.
		isPlaying = false;
		updateMeditationIsPlaying();
		isMuted = false;
		voiceOverProgress = 0;
		// Starting slider values. Balance 50 is the midpoint of a 0 to 100 range, and 75 is the
		// starting volume.
		balanceProgress = 50;
		volumeProgress = 75;
		lastId = 0;
		// The first music and voice tracks count as already playing. Selecting id 1 therefore does
		// not trigger a track change.
		lastPlayedMusicId = 1;
		lastPlayedVoiceId = 1;

		voiceOverRotList.setSide(true);
		musicRotList.setSide(false);

		voiceOverSeeker.setEnabled(false);
		telephonyManager = (TelephonyManager) getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Any earlier listener is unregistered before a new one is created, so recreating the view
		// never leaves two call-state listeners registered.
		if (phoneStateListener != null)
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		phoneStateListener = new TelephonyHelper(this);
		telephonyManager.listen(phoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);
		audioManager = (AudioManager) getActivity().getSystemService(
				Context.AUDIO_SERVICE);

		// Seeking starts disabled with a ten-minute placeholder range until MSG_VOLNEGTH reports
		// the real length.
		voiceOverSeeker.setMax(SEC10MIN);
		timeRemainingText.setText(TimeDigitHelper.GetRemainingTime(0,
				voiceOverSeeker.getMax()));
	}

	private void viewEventHandlerSetup()
	{
		voiceOverSeeker
				.setOnSeekBarChangeListener(new VoiceOverProgressChanged());
		balanceSeeker.setOnSeekBarChangeListener(new BalanceProgressChanged());
		muteImage.setOnClickListener(new MuteClicked());
		playImage.setOnClickListener(new PlayClicked());
		shuffleImage.setOnClickListener(new ShuffleClicked());
		
		timerImage.setOnClickListener(new TimerClicked());
		buyAllImage.setOnClickListener(new BuyAllClicked());
		voiceOverTitle.setOnClickListener(new VoiceOverTitleClicked());
		musicTitle.setOnClickListener(new MusicTitleClicked());

		// On tablets the labels are moved to follow the margin that each rotating list reports
		// once it has laid out.
		if (Helper.getHelper().isTablet())
		{
			musicRotList.setOnInitilizationChangedListener(new RotatingMusicList.OnInitilizationFinished()
			{
				@Override
				public void initFinished(float margin)
				{
					DisplayMetrics metrics = new DisplayMetrics();
					PlaybackFragment.this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

					// 7dp converted to pixels and rounded. At density 2.0 this gives (int)(14 +
					// 0.5) = 14 pixels.
					int defaultMargin = (int) (7 * metrics.density + 0.5);// expected margin

					ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams)musicLabelText.getLayoutParams();
					mParams.setMargins(0, Math.round(margin) + defaultMargin, 0, 0);
					musicLabelText.setLayoutParams(mParams);
					musicLabelText.requestLayout();
				}
			});

			voiceOverRotList.setOnInitilizationChangedListener(new RotatingMusicList.OnInitilizationFinished()
			{
				@Override
				public void initFinished(float margin)
				{
					DisplayMetrics metrics = new DisplayMetrics();
					PlaybackFragment.this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

					int defaultMargin = (int) (7 * metrics.density + 0.5);// expected margin. 7 is because is looks good visually

					ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams)voiceLabelText.getLayoutParams();
					// The voice list is on the other side, so its margin is negated. For example,
					// margin 10.4 at density 2.0 gives -10 + 14 = 4 pixels.
					mParams.setMargins(0, Math.round(-1.0f*margin) + defaultMargin, 0, 0);
					voiceLabelText.setLayoutParams(mParams);
					voiceLabelText.requestLayout();
				}
			});
		}
		
		musicRotList.setOnSelectionChangedListener(new RotatingMusicList.OnSelectionChangedListener()
		{
			@Override
			public void selectionChanged(SoundTrack t)
			{
				Helper.getHelper().handleEvent("SELECT", "SELECT MUSIC: " + t.id, "", -1);

				isMusicFoundAfterTouch = true;
				changeMusicLabel(t.id);
				// If the voice list is held or has not settled, the music change is only stashed.
				// Choosing the already-playing id clears the stash.
				if (isVoiceHold || !isVoiceFoundAfterTouch)
				{
					if (t.id != lastPlayedMusicId)
					{
						newMusicSoundTrack = t;
					} else if (t.id == lastPlayedMusicId)
						newMusicSoundTrack = null;
				} else
				{
					// rendes zene választás
					if (t.id != lastPlayedMusicId)
					{
						isNewMusic = true;
						// A voice choice is already waiting, so both tracks will change. Both
						// flags make the loading dialog wait for two MSG_PREPARED messages.
						if (newVoiceSoundTrack != null)
						{
							isNewMusic = true;
							isNewVoice = true;
						}
						Log.e("asdf", "zene bet\u00c3\u00b6lt\u00c3\u00a9se norm\u00c3\u00a1lisan");
						handleRotatingListChange(true, t);
					}

					// The stashed voice is loaded 100 ms after the music through RotatedTimer, so
					// the two track changes reach the service one after the other.
					if (newVoiceSoundTrack != null)
					{
						Log.e("asdf",
								"zene bet\u00c3\u00b6lt\u00c3\u00a9s ut\u00c3\u00a1ni k\u00c3\u00a9sleltetett bvoice t\u00c3\u00b6lt\u00c3\u00a9se");
						Timer timer = new Timer();
						timer.schedule(new RotatedTimer(newVoiceSoundTrack),
								100);
					}
				}
			}
		});
		voiceOverRotList
				.setOnSelectionChangedListener(new RotatingMusicList.OnSelectionChangedListener()
				{
					@Override
					public void selectionChanged(SoundTrack t)
					{
						Helper.getHelper().handleEvent("SELECT", "SELECT MEDITATION: " + t.id, "", -1);

						isVoiceFoundAfterTouch = true;
						changeVoiceLabel(t.id);
						// This mirrors the music listener. While the music list is held or
						// unsettled, the voice choice is only stashed.
						if (isMusicHold || !isMusicFoundAfterTouch)
						{
							if (t.id != lastPlayedVoiceId)
							{
								newVoiceSoundTrack = t;
							} else if (t.id == lastPlayedVoiceId)
								newVoiceSoundTrack = null;
						} else
						{
							if (t.id != lastPlayedVoiceId)
							{
								isNewVoice = true;
							}

							// A music choice is waiting. The music is loaded first, then the voice
							// is stashed and loaded by RotatedTimer 100 ms later. That keeps music
							// before voice.
							if (newMusicSoundTrack != null)
							{
								if (t.id != lastPlayedVoiceId)
								{
									isNewMusic = true;
									isNewVoice = true;
								}
								Log.e("asdf", "zene bet\u00c3\u00b6lt\u00c3\u00a9se a voice-ban");
								handleRotatingListChange(true,
										newMusicSoundTrack);
								newMusicSoundTrack = null;
								newVoiceSoundTrack = t;
								Log.e("asdf",
										"voice bet\u00c3\u00b6lt\u00c3\u00a9s ut\u00c3\u00a1ni k\u00c3\u00a9sleltetett zene t\u00c3\u00b6lt\u00c3\u00a9se");
								Timer timer = new Timer();
								timer.schedule(new RotatedTimer(t), 100);

							} else
							{
								Log.e("asdf", "voice bet\u00c3\u00b6lt\u00c3\u00a9se norm\u00c3\u00a1lisan");
								handleRotatingListChange(false, t);
							}
						}
					}
				});
		musicRotList
				.setOnItemClickListener(new RotatingMusicList.OnItemClickListener()
				{
					@Override
					public void click(SoundTrack t, boolean selected)
					{
						// Tapping the centred item opens the unlock dialog for a locked track, or
						// offers a download for an owned track not yet on the device. Tapping any
						// other item rotates to it.
						if (selected)
						{
							if (!t.isPurchased())
								unlockDialog();
							else
							{
								if (!t.isDownloaded)
									checkHasEnoughSpaceAndDownload(
											SoundTrackType.MUSIC, t.id, false, false);
							}
						} else
						{
							// Marks the coming selection as caused by a tap, so the voice listener
							// defers until this rotation reports its selection.
							isMusicFoundAfterTouch = false;
							musicRotList.rotateToItem(t);
						}
					}
				});

		voiceOverRotList
				.setOnItemClickListener(new RotatingMusicList.OnItemClickListener()
				{
					@Override
					public void click(SoundTrack t, boolean selected)
					{
						if (selected)
						{
							if (!t.isPurchased())
								unlockDialog();
							else
							{
								if (!t.isDownloaded)
									checkHasEnoughSpaceAndDownload(
											SoundTrackType.VOICE, t.id, false, false);
							}
						} else
						{
							isVoiceFoundAfterTouch = false;
							voiceOverRotList.rotateToItem(t);
						}
					}
				});
		musicRotList
				.setOnSelectionStartedListener(new RotatingMusicList.OnSelectionStartedListener()
				{
					@Override
					public void selectionStarted()
					{
						// While a finger is on the music list, voice selections are stashed
						// instead of loaded.
						isMusicHold = true;
						isMusicFoundAfterTouch = false;
					}
				});
		musicRotList
				.setOnSelectionEndedListener(new RotatingMusicList.OnSelectionEndedListener()
				{
					@Override
					public void selectionEnded()
					{
						isMusicHold = false;
					}
				});

		voiceOverRotList
				.setOnSelectionStartedListener(new RotatingMusicList.OnSelectionStartedListener()
				{
					@Override
					public void selectionStarted()
					{
						isVoiceHold = true;
						isVoiceFoundAfterTouch = false;
					}
				});
		voiceOverRotList
				.setOnSelectionEndedListener(new RotatingMusicList.OnSelectionEndedListener()
				{
					@Override
					public void selectionEnded()
					{
						isVoiceHold = false;
					}
				});
	}

	private void unlockDialog()
	{
		UnlockDialog dialog = new UnlockDialog(getSherlockActivity(),
				preferences);
		dialog.show();
	}

	/**
	 * The flag is static, so it can be set without a fragment instance. It takes effect at the
	 * next onResume.
	 */
	public static void showUnlock()
	{
		showUnlock = true;
	}

	public void checkHasEnoughSpaceAndDownload(final SoundTrackType trackType,
			final int trackId, final boolean hasToPurchase,
			final boolean checked)
	{
		// With no connection the method only shows an alert. The wording depends on whether a
		// purchase or a download was meant.
		if (!NetworkHelper.isConnected(getActivity()))
		{
			UiHelper.alert(
					getActivity(),
					getActivity().getResources().getString(R.string.alertErrorTitle),
					getActivity().getResources().getString(
							hasToPurchase ? R.string.alertInernetNotAvailableBuyMessage
									: R.string.alertInternetNotAvailableDownloadMessage)
					);
			return;
		} else
		{
			// This runs in two phases. With checked false it only shows a confirmation alert. The
			// size query, the space check and the purchase or download run only when checked is
			// true.
			if(!checked)
			{
				if (hasToPurchase)
				{
					UiHelper.alertBuyNewTrack(this,trackType,trackId);
				} else
				{
					UiHelper.alertDownloadBoughtTrack(this, trackType, trackId);
				}
			}
			else
			{
			IDataHelper
					.getIDataHelper()
					.getDataClient()
					.getTrackSize(
							trackId,
							trackType.Value,
							IData.AnandaVersionCode,
							AnandaApplication.MediaFormat.OGG.Value,
							new RestCallBack<TrackSize>()
							{
								@Override
								public void onFinished(TrackSize t)
								{
									if (t == null)
									{
										UiHelper.alert(getActivity(),
												getActivity().getResources().getString(R.string.alertErrorTitle),
												getActivity().getResources().getString(R.string.alertServerDCMessage)
												);
										return;
									}
									// Free external space is compared with the server-reported
									// size in bytes, so a failed query (null) never reaches this
									// comparison.
									if (Helper.getHelper().getExternalFreeSpace() > t.size)
									{
										// ok, we have enough space so lets do
										// the download or purchase
										if (hasToPurchase)
										{
											// Before setup the billing helper is disposed if
											// present. The setup listener receives the id of the
											// track currently playing in that list, not trackId.
											if (trackType == SoundTrackType.VOICE)
											{
												if (activity.getBillingHelper() != null)
                                                    activity.getBillingHelper().dispose();
                                                activity.getBillingHelper()
												.startSetup(
														new MyIabSetupFinished(
																lastPlayedVoiceId,
																SoundTrackType.VOICE,
																true));
											} else
											{
												if (activity
														.getBillingHelper() != null)
													activity.getBillingHelper()
															.dispose();
												activity.getBillingHelper()
														.startSetup(
																new MyIabSetupFinished(
																		lastPlayedMusicId,
																		SoundTrackType.MUSIC,
																		true));
											}
										} else
										{
											downloadSelectedTrack(trackType,
													trackId, null);
										}
									} else
									{ // not enough space
										UiHelper.alert(
												getActivity(),
												getActivity().getResources().getString(R.string.alertErrorTitle),
												String.format(getResources().getString(R.string.alertNotEnoughSpaceMessage),
														(t.size / 1024 / 1024)));
									}
								}
							});
			}
		}
	}

	/**
	 * Turns a list selection into a service message. Owned tracks play from a file or as a preview
	 * depending on download state. Locked tracks always play as a preview.
	 */
	private void handleRotatingListChange(boolean isMusic, SoundTrack t)
	{
		if (t.isPurchased())
		{
			if (isMusic)
			{
				isMusicPreview = false;
				isMusicPlayable = true;
			} else
			{
				isVoicePreview = false;
				isVoicePlayable = true;
			}

			// For an owned track nothing is sent if the same id is already playing. This stops a
			// reselection from restarting it.
			if ((lastPlayedMusicId != t.id && isMusic)
					|| (lastPlayedVoiceId != t.id && !isMusic))
			{
				if (isMusic)
					lastPlayedMusicId = t.id;
				else
					lastPlayedVoiceId = t.id;
				// This first call clears the preview state of this list. The second call, after a
				// preview is started, sets it again.
				handlePreview();
				if (!t.isDownloaded)
				{ // not downloaded: play the preview
					if (isMusic)
					{
						// A preview asset is named by prefix and id. For example, music id 7 gives
						// "mts7.m4a".
						sendMusicPreviewMessage("mts" + t.id + ".m4a", t.id);
						isMusicPreview = true;
					} else
					{
						sendVoicePreviewChangeMessage("vts" + t.id + ".m4a",
								t.id);
						isVoicePreview = true;
					}
					handlePreview();
				} else
				{ // siker, a track letöltött szóval hangzik
					try
					{
						if (isMusic)
						{
							// Track 1 is bundled with the app as an embedded asset. Other ids are
							// read from the app's private files directory.
							if (t.id == 1)
							{
								sendMusicChangeMessage(TrackSource.EMBEDDED,
										"mt01.ogg", t.id);
							} else
							{
								File file = context.getFileStreamPath("mt"
										+ t.id + ".ogg");
								// The .ogg file is used if it exists, and the .m4a file otherwise.
								// For example, id 7 gives "mt7.ogg" or "mt7.m4a".
								if (StorageHelper.hasExternalStorageFile(file))
									sendMusicChangeMessage(
											TrackSource.DOWNLOADED,
											context.getFileStreamPath(
													"mt" + t.id + ".ogg")
													.toString(), t.id);
								else
									sendMusicChangeMessage(
											TrackSource.DOWNLOADED,
											context.getFileStreamPath(
													"mt" + t.id + ".m4a")
													.toString(), t.id);
							}
						} else
						{// a voice esélye
							// A voice track has two files, an "a" part and a "b" part. For
							// example, id 4 gives "vt4a.ogg" and "vt4b.ogg".
							if (t.id == 1)
							{
								sendVoiceTrackChangeMessage(
										TrackSource.EMBEDDED, 1, "vt01a.ogg",
										"vt01b.ogg");
							} else
							{
								File file = context.getFileStreamPath("vt"
										+ t.id + "a.ogg");
								if (StorageHelper.hasExternalStorageFile(file))
									sendVoiceTrackChangeMessage(
											TrackSource.DOWNLOADED,
											t.id,
											context.getFileStreamPath(
													"vt" + t.id + "a.ogg")
													.toString(),
											context.getFileStreamPath(
													"vt" + t.id + "b.ogg")
													.toString());
								else
									sendVoiceTrackChangeMessage(
											TrackSource.DOWNLOADED,
											t.id,
											context.getFileStreamPath(
													"vt" + t.id + "a.m4a")
													.toString(),
											context.getFileStreamPath(
													"vt" + t.id + "b.m4a")
													.toString());
							}
						}
					} catch (Exception e)
					{
						Log.e(TAG, e.toString());
					}
				}
			}
		} else
		{ // preview
			// A locked track updates the last-played id and starts a preview even when the same id
			// is already selected.
			if (isMusic)
			{
				lastPlayedMusicId = t.id;
				sendMusicPreviewMessage("mts" + t.id + ".m4a", t.id);
				isMusicPreview = true;
			} else
			{
				lastPlayedVoiceId = t.id;
				sendVoicePreviewChangeMessage("vts" + t.id + ".m4a", t.id);
				isVoicePreview = true;
			}
			handlePreview();
		}
	}

	private void handleShuffle()
	{
		// The icon is dimmed while a shuffle is running (alpha 75 of 255) and shown at full alpha
		// once shuffle is available again.
		if (isShuffleEnabled)
		{
			shuffleImage.setAlpha(75);
		} else
		{
			shuffleImage.setAlpha(255);
		}
	}

	private void changeMusicLabel(int id)
	{
		// The title is looked up by resource name. For example, id 3 resolves the string named
		// "MusicTitle3".
		musicTitleText.setText(Helper.getHelper().getContext()
				.getResources()
				.getIdentifier("MusicTitle" + id, "string",
						getActivity().getPackageName()));
	}

	private void changeVoiceLabel(int id)
	{
		voiceOverTitleText.setText(Helper.getHelper().getContext()
				.getResources()
				.getIdentifier("VoiceTitle" + id, "string",
						getActivity().getPackageName()));
	}

	private void handleFling(int id, boolean isMusic)
	{
		// A four-step sequence: music id 3, voice 6, voice 2, then music 6. Any selection that
		// breaks the sequence resets it to step 0.
		if (lastId == 0 && id == 3 && isMusic)
		{
			lastId = 3;
		} else if (lastId == 3 && id == 6 && !isMusic
		)
		{
			lastId = 6;
		} else if (lastId == 6 && id == 2 && !isMusic)
		{
			lastId = 2;
		} else if (lastId == 2 && id == 6 && isMusic)
		{
			// At the final step the service playback is paused and the stream volume is raised to
			// its maximum. The old volume is kept so it can be restored on completion.
			pauseMusic();
			try
			{

				lastId = 0;
				origVolume = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						audioManager
								.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
						0);
				AssetFileDescriptor afd = getActivity().getAssets().openFd(
						"saw.m4a");
				media.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				media.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					@Override
					public void onPrepared(MediaPlayer mp)
					{
						dialog = new ProgressDialog(getActivity());
						dialog.setTitle("Easter egg");
						dialog.setMessage(getActivity().getResources()
								.getString(R.string.notification));
						dialog.setCancelable(false);
						dialog.setCanceledOnTouchOutside(false);
						dialog.show();
						media.setVolume(100, 100);
						media.start();
						// Once the bundled asset has prepared, both lists start spinning after 2
						// seconds and are stopped after 25.7 seconds.
						musicRotList.postDelayed(new beginFlingRunnable(),
								2000);
						musicRotList
								.postDelayed(new endFlingRunnalbe(), 25700);
					}
				});
				media.prepare();
				// On completion the dialog is closed, the player is reset for reuse and the saved
				// stream volume is put back.
				media.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						dialog.cancel();
						dialog = null;
						media.reset();
						audioManager.setStreamVolume(
								AudioManager.STREAM_MUSIC, origVolume, 0);
					}
				});
			} catch (Exception e)
			{
			}
		} else
		{
			lastId = 0;
		}
	}

	private class endFlingRunnalbe implements Runnable
	{
		@Override
		public void run()
		{
			musicRotList.endFling();
			// The lists stop on music id 6 (index 5) and voice id 2 (index 1), matching the steps
			// of the sequence.
			musicRotList.rotateToItem(musicTracks[5]);
			voiceOverRotList.endFling();
			voiceOverRotList.rotateToItem(voiceOverTracks[1]);

			UiHelper.makeToast(getActivity(), "" + origVolume);
		}
	};

	private class beginFlingRunnable implements Runnable
	{
		@Override
		public void run()
		{
			// Fling with a very high velocity and an almost zero deceleration, so both lists keep
			// turning until endFling stops them.
			musicRotList.flingList(100000, (float) 0.000001);
			voiceOverRotList.flingList(100000, (float) 0.000001);
		}
	};

	private void handlePreview()
	{
		// Either preview disables seeking and dims the timer icon, because previews do not support
		// timed meditation.
		if (isMusicPreview || isVoicePreview)
		{
			previewText.setVisibility(View.VISIBLE);
			voiceOverSeeker.setEnabled(false);
			timerImage.getBackground().setAlpha(75);
		} else
		{
			previewText.setVisibility(View.GONE);
			voiceOverSeeker.setEnabled(true);
			timerImage.getBackground().setAlpha(255);
		}
	}

	private void sendMusicChangeMessage(TrackSource trackSource,
			String resource, int id) throws RemoteException
	{
		// The path is committed under "musicTrack" before the message is sent. The message itself
		// carries only the source value and the id.
		editor = preferences.edit();
		editor.putString("musicTrack", resource);
		editor.commit();
		serviceManager.send(Message.obtain(null,
				MusicService.MSG_MU_TRACK_CHANGE,
				trackSource.Value, id));

		// Any change of track ends a running extended timer.
		handleExtendedTrackChange();
	}

	private void sendMusicPreviewMessage(String resource, int id)
	{
		try
		{

			// Previews go through the same "musicTrack" key as full tracks, with the id in arg1 of
			// MSG_MU_PREVIEW.
			editor = preferences.edit();
			editor.putString("musicTrack", resource);
			editor.commit();
			serviceManager
					.send(Message.obtain(null,
							MusicService.MSG_MU_PREVIEW, id, 0));

			handleExtendedTrackChange();

		} catch (RemoteException e)
		{
			Log.i(TAG, e.toString());
		}
	}

	private void sendVoiceTrackChangeMessage(TrackSource trackSource, int id,
			String resourceIntro, String resourceOutro) throws RemoteException
	{
		// The intro and outro paths are stored under separate keys before MSG_VO_TRACK_CHANGE is
		// sent.
		editor = preferences.edit();
		editor.putString("voiceTrack", resourceIntro);
		editor.putString("voiceTrackB", resourceOutro);
		editor.commit();
		serviceManager.send(Message.obtain(null,
				MusicService.MSG_VO_TRACK_CHANGE, trackSource.Value, id));

		handleExtendedTrackChange();
	}

	private void sendVoicePreviewChangeMessage(String resource, int id)
	{
		try
		{
			editor = preferences.edit();
			editor.putString("voiceTrack", resource);
			// A preview has only one file, so the same path is stored under both voice keys.
			editor.putString("voiceTrackB", resource);
			editor.commit();
			serviceManager.send(Message.obtain(null,
					MusicService.MSG_VO_PREVIEW, id, 0));

			handleExtendedTrackChange();
		} catch (RemoteException e)
		{
			Log.i(TAG, e.toString());
		}
	}
	
	private void internetNotAvailable()
	{
		UiHelper.alert(getActivity(),
				getActivity().getResources().getString(R.string.alertErrorTitle),
				getActivity().getResources().getString(R.string.alertInternetNotAvailableDownloadMessage));
	}

	/**
	 * Delayed voice selection that runs on a Timer thread 100 or 150 ms after a music change. With
	 * shuffle available it switches to the UI thread before touching the list.
	 */
	private class RotatedTimer extends TimerTask
	{
		private SoundTrack t;

		public RotatedTimer(SoundTrack t)
		{
			this.t = t;
		}

		@Override
		public void run()
		{
			if (isShuffleEnabled)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// A stashed voice choice takes precedence: it is loaded and cleared.
						// Without one, the list rotates to the given track, and its selection
						// listener then loads that track.
						if (newVoiceSoundTrack != null)
						{
							handleRotatingListChange(false, newVoiceSoundTrack);
							newVoiceSoundTrack = null;

						} else
						{
							voiceOverRotList.rotateToItem(t);
						}
					}
				});
			} else
			{
				voiceOverRotList.rotateToItem(t);
			}
		}
	}

	public void pauseTimer()
	{
		timerPop.pauseTimer();
	}

	public void resumeTimer()
	{
		timerPop.resumeTimer();
	}

	public void setMinTime(BaseTime time)
	{
		// The service receives the current meditation length and the popup is set to the chosen
		// time. The countdown starts only if playback is already running.
		isExtendedTimer = true;
		try
		{
			serviceManager.send(Message.obtain(null,
					MusicService.MSG_EXTENDEDTIMER, mediatationLength, 0));
			timerPop.initTimer(time);
			extendedTimerCountDown = time.getTimeInSeconds();
			if (isPlaying)
				resumeTimer();
		} catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	public void setExtendedTimer(int time) throws RemoteException
	{
		extendedTimerCountDown = time;
		// The first call takes the length stored under "meditationInit", defaulting to -1, and
		// removes the key so later calls keep the value held in memory.
		if (firstMeditation)
		{
			mediatationLength = preferences.getInt("meditationInit", -1);
			editor = preferences.edit();
			editor.remove("meditationInit").commit();
			firstMeditation = false;
		}
		initExtendedTimer(time);
	}

	private void initExtendedTimer(int time) throws RemoteException
	{
		// Times below 600 seconds are refused with an alert. For example, 300 shows the alert with
		// 600, and 900 starts the timer.
		if (time < SEC10MIN)
			UiHelper.alertMinMeditationTome(getActivity(),SEC10MIN,this);
		else
		{
			timerPop.initTimer(null);
			isExtendedTimer = true;
			serviceManager.send(Message.obtain(null,
					MusicService.MSG_EXTENDEDTIMER, time, 0));
		}
	}

	public void cancelExtendedTimer()
	{
		isExtendedTimer = false;
	}

	public void meditationFinished()
	{
		isPlaying = false;
		updateMeditationIsPlaying();
		// A finished meditation resets the play icon. It also ends any extended timer and
		// re-enables seeking, which that timer had kept disabled.
		playImage.setImageResource(R.drawable.icon_play);
		if (isExtendedTimer)
		{
			timerPop.invalidateTimer();
			voiceOverSeeker.setEnabled(true);
			isExtendedTimer = false;
		}
		// Notification id 1 is the ongoing one that showNotification posts.
		notificationManager.cancel(1);
	}

	public void extendedMeditationClosed()
	{
		// Closes the extended timer on both sides: locally here and in the service through
		// MSG_CLOSE_EXTENDED_TIMER. A send failure is ignored.
		isExtendedTimer = false;
		voiceOverSeeker.setEnabled(true);
		try
		{
			serviceManager.send(Message.obtain(null,
					MusicService.MSG_CLOSE_EXTENDED_TIMER, 0, 0));
		} catch (RemoteException e)
		{
		}
	}

	public void handleExtendedTrackChange()
	{
		// This does nothing unless an extended timer is running. Otherwise the timer is
		// invalidated, seeking is re-enabled and the service is told to close its timer.
		if (isExtendedTimer)
		{
			isExtendedTimer = false;
			timerPop.invalidateTimer();
			voiceOverSeeker.setEnabled(true);
			try
			{
				serviceManager.send(Message.obtain(null,
						MusicService.MSG_CLOSE_EXTENDED_TIMER, 0, 0));
			} catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	private class VoiceOverProgressChanged implements
			SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser)
		{
			try
			{
				// Only drags by the user are acted on. Changes set by MSG_VOREFRESH are skipped
				// and the flag is cleared below.
				if ((isTimerRefresh == false) && (fromUser == true))
				{
					timeElapsedText.setText(TimeDigitHelper
							.GetElapsedTime(progress));
					timeRemainingText.setText(TimeDigitHelper
							.GetRemainingTime(progress,
									voiceOverSeeker.getMax()));
					if (isExtendedTimer)
					{
						// The countdown is rebuilt from the remaining-time text. The text is
						// converted back to seconds, so the popup matches the new position.
						extendedTimerCountDown = TimeDigitHelper.convertStringToSeconds(TimeDigitHelper
								.GetRemainingTime(progress,
										voiceOverSeeker.getMax()));
						timerPop.refreshTimer(extendedTimerCountDown--);
					}
					serviceManager.send(Message.obtain(null,
							MusicService.MSG_VOSEEK, progress, 0));
				}
				isTimerRefresh = false;
			} catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			try
			{
				// Playback is paused only while the thumb is held and only if it was playing.
				// onStopTrackingTouch resumes it under the same condition.
				if (isPlaying)
					serviceManager.send(Message.obtain(null,
							MusicService.MSG_PAUSE, 0, 0));
			} catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			try
			{
				if (isPlaying)
					serviceManager.send(Message.obtain(null,
							MusicService.MSG_RESUME, 0, 0));
			} catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	private class VolumeProgressChanged implements
			SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser)
		{
			try
			{
				// Forwards every progress value, whether from the user or not, to the service as
				// MSG_VOLUME.
				serviceManager.send(Message.obtain(null,
						MusicService.MSG_VOLUME, progress, 0));
			} catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
		}
	}

	private class BalanceProgressChanged implements
			SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser)
		{
			try
			{
				// Sends the balance position as MSG_BALANCE on every change. The starting value in
				// balanceProgress is 50.
				serviceManager.send(Message.obtain(null,
						MusicService.MSG_BALANCE, progress, 0));
			} catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
		}
	}

	private void unMute()
	{
		// Always unmutes: the flag is cleared, the volume icon is shown and MSG_UNMUTE is sent.
		// MSG_PREPARED calls this to undo a shuffle mute.
		isMuted = false;
		muteImage.setImageResource(R.drawable.icon_volume);
		try
		{
			serviceManager.send(Message.obtain(null, MusicService.MSG_UNMUTE,
					0, 0));
		} catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	private void mute()
	{
		// Flips isMuted, shows the mute icon and sends MSG_MUTE.
		isMuted = isMuted ? false : true;
		muteImage.setImageResource(R.drawable.icon_mute);
		try
		{
			serviceManager.send(Message.obtain(null, MusicService.MSG_MUTE, 0,
					0));
		} catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	public void resumeMusic()
	{
		// Resumes after 500 ms, and only if pauseMusic had paused playback and both tracks are
		// playable.
		playImage.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (isMusicPlayable && isVoicePlayable && isPlayed)
				{
					isPlaying = isPlaying ? false : true;
					updateMeditationIsPlaying();
					playImage.setImageResource(R.drawable.icon_pause);
					if (isExtendedTimer)
						resumeTimer();
					try
					{
						serviceManager.send(Message.obtain(null,
								MusicService.MSG_RESUME, 0, 0));
						showNotification();
					} catch (RemoteException e)
					{
						e.printStackTrace();
					}
				}
			}
		}, 500);
	}

	public void pauseMusic()
	{
		// When playback was not running, isPlayed is set to false. A later resumeMusic then leaves
		// playback stopped.
		if (isPlaying)
		{
			isPlayed = true;
			isPlaying = isPlaying ? false : true;
			updateMeditationIsPlaying();
			playImage.setImageResource(R.drawable.icon_play);
			if (isExtendedTimer)
				pauseTimer();
			try
			{
				serviceManager.send(Message.obtain(null,
						MusicService.MSG_PAUSE, 0, 0));
				notificationManager.cancel(1);
			} catch (RemoteException e)
			{
				e.printStackTrace();
			}
		} else
			isPlayed = false;
	}

	private class PlayClicked implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (isPlaying)
			{
				isPlaying = isPlaying ? false : true;
				updateMeditationIsPlaying();
				playImage.setImageResource(R.drawable.icon_play);
				if (isExtendedTimer)
					pauseTimer();
				try
				{
					serviceManager.send(Message.obtain(null,
							MusicService.MSG_PAUSE, 0, 0));
					notificationManager.cancel(1);
				} catch (RemoteException e)
				{
					e.printStackTrace();
				}
			} else
			{
				// Playback can start only when both tracks are playable. Otherwise a
				// not-downloaded alert is shown.
				if (isMusicPlayable && isVoicePlayable)
				{
					isPlaying = isPlaying ? false : true;
					updateMeditationIsPlaying();
					playImage.setImageResource(R.drawable.icon_pause);
					if (isExtendedTimer)
						resumeTimer();
					try
					{
						// Seeking is disabled while either list plays a preview.
						if ((isMusicPreview == false)
								&& (isVoicePreview == false))
							voiceOverSeeker.setEnabled(true);
						else
							voiceOverSeeker.setEnabled(false);
						serviceManager.send(Message.obtain(null,
								MusicService.MSG_RESUME, 0, 0));
						showNotification();
					} catch (RemoteException e)
					{
						e.printStackTrace();
					}
				} else
				{
					UiHelper.alert(getActivity(), context.getResources()
							.getString(R.string.alertNotDownloadedTitle),
							context.getResources().getString(
									R.string.alertNotDownloadedMessage));

				}
			}
		}
	}

	private void updateMeditationIsPlaying() {
		((AnandaApplication)getActivity().getApplication()).setMeditationIsInProgess(isPlaying);
	}
	
	private class MuteClicked implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (isMuted)
				unMute();
			else
				mute();
		}
	}

	private class ShuffleClicked implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// With fewer than two downloaded tracks, shuffle only shows an explanatory alert.
			if (!DatabaseHelper.getDatabaseHelper().is2TrackDownloaded())
				UiHelper.alert(getActivity(), getActivity().getResources()
						.getString(R.string.alertShuffleFeatureTitle), getActivity().getResources().getString(R.string.alertShuffleFeatureDisabled));
			else
			{
				if (isShuffleEnabled == true)
				{
					// During playback the icon is dimmed and further shuffles are blocked until
					// MSG_PREPARED restores them.
					if (isPlaying)
					{
						handleShuffle();
						isShuffleEnabled = false;
					}

					ArrayList<SoundTrack> mt = new ArrayList<SoundTrack>();
					ArrayList<SoundTrack> vt = new ArrayList<SoundTrack>();
					for (SoundTrack t : musicTracks)
					{
						// Candidates are owned, downloaded tracks that are not currently playing.
						// If a list has none, it keeps its track.
						if ((t.isPurchased() && t.id != lastPlayedMusicId && t.isDownloaded))
							mt.add(t);
					}
					for (SoundTrack t : voiceOverTracks)
					{
						if ((t.isPurchased() && t.id != lastPlayedVoiceId && t.isDownloaded))
							vt.add(t);
					}

					if (vt.size() != 0 || mt.size() != 0)
					{
						// Picks a random index below the list size. For example, size 3 and random
						// 0.7 give floor(2.1) = 2. An empty list gives 0, and the size checks
						// below skip it.
						int music = (int) Math.floor(Math.random() * mt.size());
						int voice = (int) Math.floor(Math.random() * vt.size());
						if (mt.size() != 0)
							isNewMusic = mt.get(music).id != lastPlayedMusicId;
						if (vt.size() != 0)
							isNewVoice = vt.get(voice).id != lastPlayedVoiceId;

						// When both tracks change during playback, audio is muted while they load.
						// The second MSG_PREPARED unmutes it.
						if (isNewMusic && isNewVoice && isPlaying)
						{
							mute();
						}

						if (mt.size() != 0)
							musicRotList.rotateToItem(mt.get(music));
						if (vt.size() != 0)
						{
							Timer timer = new Timer();
							// The voice list rotates 150 ms after the music list, through
							// RotatedTimer.
							timer.schedule(new RotatedTimer(vt.get(voice)), 150);
						}
					}
				}
			}
		}
	}

	private class TimerClicked implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			int[] location = new int[2];
			timerImage.getLocationOnScreen(location);
			// During a preview the timer popup is replaced by a buy-all prompt.
			if ((isMusicPreview == false) && (isVoicePreview == false))
				timerPop.Show(view, getSherlockActivity().getSupportActionBar()
						.getHeight(), fragment, location,
						timerImage.getWidth());
			else
				UiHelper.alertPreviewAndBuyAll(fragment);
		}
	}

	private class BuyAllClicked implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			unlockDialog();
		}
	}

	private class VoiceOverTitleClicked implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			Helper.getHelper().handleEvent("TRACK INFO", "INFO MEDITATION: " + lastPlayedVoiceId, "", -1);

			// The description and thumbnail are found by resource name. For example, voice id 4
			// resolves "VoiceDescription4" and "square_thumb_voice_track4".
			trackInfoPop.Show(
					view,
					getSherlockActivity().getSupportActionBar().getHeight(),
					voiceOverTitleText.getText().toString(),
					Helper.getHelper().getContext().getString(
							getResources().getIdentifier(
									"VoiceDescription" + lastPlayedVoiceId,
									"string", getActivity().getPackageName())),
					Helper.getHelper()
							.getContext()
							.getResources()
							.getIdentifier(
									"square_thumb_voice_track"
											+ lastPlayedVoiceId, "drawable",
									context.getPackageName()));
		}
	}

	private class MusicTitleClicked implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			Helper.getHelper().handleEvent("TRACK INFO", "INFO MUSIC: " + lastPlayedMusicId, "" , -1);

			trackInfoPop.Show(
					view,
					getSherlockActivity().getSupportActionBar().getHeight(),
					musicTitleText.getText().toString(),
					Helper.getHelper()
							.getContext()
							.getString(
									getResources().getIdentifier(
											"MusicDescription"
													+ lastPlayedMusicId,
											"string",
											getActivity().getPackageName())),
					Helper.getHelper()
							.getContext()
							.getResources()
							.getIdentifier(
									"square_thumb_music_track"
											+ lastPlayedMusicId, "drawable",
									context.getPackageName()));
		}
	}

	private class VoiceOverProgressOnTouch implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			return false;
		}
	}

	private void showNotification()
	{
		// An ongoing notification under id 1. The pause, finish and destroy paths cancel it under
		// that id.
		NotificationCompat.Builder buider = new NotificationCompat.Builder(getActivity().getApplicationContext())
				.setSmallIcon(R.drawable.ic_launcher2)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.notification))
				.setOngoing(true);

		Intent notificationIntent = new Intent(context, AnandaActivity.class);
	    // Tapping the notification opens AnandaActivity through a PendingIntent with request code
	    // 1.
	    PendingIntent pIntent = PendingIntent.getActivity(context, 1, notificationIntent, 0);
		buider.setContentIntent(pIntent);

		// Add a notification
		notificationManager.notify(1, buider.build());
	}

	public void finishedDownloading(SoundTrackType trackType, int id, boolean isStreaming)
	{
		// At least one more track is now downloaded, so the shuffle icon is shown at full alpha.
		shuffleImage.setAlpha(255);
		if (trackType == SoundTrackType.MUSIC)
		{
			// The downloaded track is marked owned and present both in the array (index id - 1)
			// and in the database.
			musicTracks[id - 1].isDownloaded = true;
			musicTracks[id - 1].price = null;
			DatabaseHelper.getDatabaseHelper().setPurchasedMusicDownloaded(id);
		} else
		{
			voiceOverTracks[id - 1].isDownloaded = true;
			voiceOverTracks[id - 1].price = null;
			DatabaseHelper.getDatabaseHelper().setPurchasedVoiceDownloaded(id);
		}
		// With no queues this was a single download and the shop finishes at once. Otherwise the
		// album progress dialog moves on by one.
		if (voiceDownloadQue == null && musicDownloadQue == null)
		{
			shopCompleted(id, trackType);
		} else
		{
			downloadProgress.setProgress(downloadProgress.getProgress() + 1);

			// The next track is taken from the voice queue first, then the music queue.
			// shopCompleted runs only when both queues are empty.
			if (voiceDownloadQue.size() != 0)
				downloadSelectedTrack(SoundTrackType.VOICE, voiceDownloadQue.remove(0), null);
			else if (musicDownloadQue.size() != 0)
				downloadSelectedTrack(SoundTrackType.MUSIC, musicDownloadQue.remove(0), null);
			else
				shopCompleted(id, trackType);
		}
	}

	public void shopCompleted(int id, SoundTrackType trackType)
	{
		// Dismisses the album progress dialog if one exists, and marks the download queue as
		// finished.
		if (downloadProgress != null) downloadProgress.dismiss();
		downloadQue = false;
		// A ShopFragment, if one is attached, is told which type value and id completed.
		ShopFragment shop = (ShopFragment) getFragmentManager().findFragmentByTag(ShopFragment.TAG);
		if (shop != null)
			shop.finishedDownloading(trackType.Value, id);

		if (voiceOverRotList != null && musicRotList != null)
		{
			voiceOverRotList.setSoundTracks(voiceOverTracks);
			musicRotList.setSoundTracks(musicTracks);
			voiceOverRotList.invalidate();
			musicRotList.invalidate();

				try {
					if (trackType == SoundTrackType.MUSIC) {
						// If the finished track is the one in the list, playback switches from its
						// preview to the downloaded .ogg file.
						if (lastPlayedMusicId == id) {
							isMusicPreview = false;
							sendMusicChangeMessage(TrackSource.DOWNLOADED,
									context.getFileStreamPath("mt" + id + ".ogg")
											.toString(), id);
						}
					} else if (trackType == SoundTrackType.VOICE) {
						if (lastPlayedVoiceId == id) {
							isVoicePreview = false;
							sendVoiceTrackChangeMessage(
									TrackSource.DOWNLOADED,
									id,
									context.getFileStreamPath("vt" + id + "a.ogg")
											.toString(),
									context.getFileStreamPath("vt" + id + "b.ogg")
											.toString());
						}
					}
					handlePreview();
				}
				catch (RemoteException e)
				{
					Log.e(TAG, e.toString());
				}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (isPlaying)
		{
			showNotification();
		}

		// When the application reports that tracks were cleared, each track's price and download
		// state is rebuilt from the database, and buy-all is offered again.
		if (((AnandaApplication) getActivity().getApplication())
				.isTracksClear())
		{
			for (int i = 0; i < musicTracks.length; i++) {
				musicTracks[i].price = databaseHelper
						.isMusicTrackBought(i + 1) ? null
						: preferences
						.getString("productPrice",
								Helper.getHelper().getContext()
										.getResources()
										.getString(R.string.productPrice));
				if (musicTracks[i].price == null)
					musicTracks[i].isDownloaded = databaseHelper
							.isMusicTrackDownloaded(i + 1);
				else
					musicTracks[i].isDownloaded = false;
				voiceOverTracks[i].price = databaseHelper
						.isVoiceTrackBought(i + 1) ? null
						: preferences
						.getString("productPrice",
								Helper.getHelper().getContext()
										.getResources()
										.getString(R.string.productPrice));
				if (voiceOverTracks[i].price == null)
					voiceOverTracks[i].isDownloaded = databaseHelper
							.isVoiceTrackDownloaded(i + 1);
				else
					voiceOverTracks[i].isDownloaded = false;
			}
			voiceOverRotList.invalidate();
			musicRotList.invalidate();
			buyAllImage.setVisibility(View.VISIBLE);
			((AnandaApplication) getActivity().getApplication())
					.setTracksClear(false);
		}
		// The unlock dialog requested through showUnlock() opens here, once.
		if (showUnlock)
		{
			showUnlock = false;
			unlockDialog();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		LinearLayout view = (LinearLayout) this.view;
		// The background drawable is cast to BitmapDrawable, and its bitmap is recycled unless it
		// is already recycled.
		BitmapDrawable bitmap = view == null ? null : (BitmapDrawable) view.getBackground();

		if (bitmap != null) {
			if (!bitmap.getBitmap().isRecycled()) {
				bitmap.getBitmap().recycle();
			}
		}

		if (isPlaying)
			notificationManager.cancel(1);
		// The call-state listener is unregistered so the telephony service no longer holds this
		// fragment.
		if (phoneStateListener != null)
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		try
		{
			// Stopping and unbinding the service may throw during teardown. Any Throwable is
			// discarded so that destruction completes.
			serviceManager.stop();
			serviceManager.unbind();
		} catch (Throwable t)
		{
		}
	}

	public void buyAlbum()
	{
		if (activity.getBillingHelper() != null) {
            activity.getBillingHelper().dispose();
        }

		// Setup for the whole album uses the current album phase, defaulting to 22, as the id.
		// Nothing is downloaded afterwards (needToDownload is false).
		activity.getBillingHelper()
				.startSetup(
						new MyIabSetupFinished(
								preferences.getInt("albumPhase", 22),
								SoundTrackType.ALL, false));
	}

	/**
	 * Runs after billing setup. It builds one SKU from the type and id and queries the inventory
	 * with product details.
	 */
	private class MyIabSetupFinished implements
			IabHelper.OnIabSetupFinishedListener
	{
		private int id;
		private SoundTrackType trackType;
		private boolean neededToDownload;

		public MyIabSetupFinished(int id, SoundTrackType trackType,
				boolean needToDownload)
		{
			this.id = id;
			this.trackType = trackType;
			this.neededToDownload = needToDownload;
		}

		public void onIabSetupFinished(IabResult result)
		{
			if (!result.isSuccess())
			{
				// Oh noes, there was a problem.
				Log.d("Billing", "Problem setting up In-app Billing: " + result);
			} else
			{
				if (!NetworkHelper.isConnected(getActivity()))
				{
					UiHelper.alert(
							getActivity(),
							getActivity().getResources().getString(R.string.alertErrorTitle),
							getActivity().getResources().getString(R.string.alertInternetNotAvailableDownloadMessage)
							);
				} else
				{
					// Hooray, IAB is fully set up.
					List<String> additionalSkuList = new ArrayList<String>();

					switch (trackType)
					{
					case ALL:
						// Phase 22 is the full-price album SKU ending in "all". Other phases add
						// ".id", so phase 18 gives a SKU ending in "all.18". Single tracks give
						// names such as "music7" or "voice7".
						if (id == 22)
							additionalSkuList
									.add((AnandaApplication.SKUBase + "all"));
						else
							additionalSkuList
									.add((AnandaApplication.SKUBase + "all." + id));
						break;
					case MUSIC:
						additionalSkuList.add((AnandaApplication.SKUBase
								+ "music" + id));
						break;
					case VOICE:
						additionalSkuList.add((AnandaApplication.SKUBase
								+ "voice" + id));
						break;
					default:
						break;
					}

					activity.getBillingHelper().queryInventoryAsync(true,
							additionalSkuList,
							new MyQueryInventoryFinished(id, trackType,
									neededToDownload));
				}
			}
		}
	};

	/**
	 * Checks whether the SKU is already owned. An owned SKU goes straight to server registration
	 * and download; otherwise the purchase flow starts.
	 */
	private class MyQueryInventoryFinished implements
			IabHelper.QueryInventoryFinishedListener
	{
		private int id;
		private SoundTrackType trackType;
		private boolean neededToDownload;

		public MyQueryInventoryFinished(int id, SoundTrackType trackType,
				boolean neededToDownload)
		{
			this.trackType = trackType;
			this.id = id;
			this.neededToDownload = neededToDownload;
		}

		public void onQueryInventoryFinished(IabResult result, Inventory inv)
		{
			if (result.isFailure())
			{
				// handle error
				Log.d("Billing", "Problem querying product: " + result);
				UiHelper.alert(
						getActivity(),
						getActivity().getResources().getString(R.string.alertErrorTitle),
						result.getMessage());
			} else
			{
				Purchase purchase;
				// Price and title are stored from the SKU details so that the purchase callback
				// can report them to analytics.
				if (trackType == SoundTrackType.ALL)
				{
					if (id == 22)
					{
						purchase = inv
								.getPurchase((activity.getSKUBase() + "all"));
						boughtProductPrice = inv.getSkuDetails(
								(activity.getSKUBase() + "all")).getPrice();
						boughtProductName = inv.getSkuDetails(
								(activity.getSKUBase() + "all")).getTitle();
					} else
					{
						purchase = inv.getPurchase((activity.getSKUBase()
								+ "all." + id));
						boughtProductPrice = inv.getSkuDetails(
								(activity.getSKUBase() + "all." + id))
								.getPrice();
						boughtProductName = inv.getSkuDetails(
								(activity.getSKUBase() + "all." + id))
								.getTitle();
					}
				} else
				{
					purchase = inv.getPurchase((activity.getSKUBase()
							+ ((trackType == SoundTrackType.VOICE) ? "voice"
									: "music") + id));
					boughtProductPrice = inv.getSkuDetails(
							(activity.getSKUBase()
									+ ((trackType == SoundTrackType.VOICE) ? "voice"
											: "music") + id)).getPrice();
					boughtProductName = inv.getSkuDetails(
							(activity.getSKUBase()
									+ ((trackType == SoundTrackType.VOICE) ? "voice"
											: "music") + id)).getTitle();
				}
				// An existing purchase skips the purchase flow. Its signed JSON becomes the
				// GoogleTransaction sent to the server.
				if (purchase != null)
				{
					boughtProductName = "";
					boughtProductPrice = "";

					if (trackType == SoundTrackType.MUSIC
							|| trackType == SoundTrackType.VOICE)
						downloadSelectedTrack(
								trackType,
								id,
								new GoogleTransaction(
										purchase.getOriginalJson(), purchase
												.getSignature()));
					else
						downloadAllTracks(
								neededToDownload,
								false,
								new GoogleTransaction(
										purchase.getOriginalJson(), purchase
												.getSignature()));
				} else
					googlePurchase(trackType, id);
			}
		}
	};

	/**
	 * Runs after the purchase flow. It reports the sale to analytics, then registers the purchase
	 * and downloads. The billing helper is disposed at the end.
	 */
	private class MyIabPurchaseFinished implements
			IabHelper.OnIabPurchaseFinishedListener
	{
		private int trackId;
		private SoundTrackType trackType;

		public MyIabPurchaseFinished(int id, SoundTrackType type)
		{
			this.trackId = id;
			this.trackType = type;
		}

		public void onIabPurchaseFinished(IabResult result, Purchase info)
		{
			if (result.isFailure())
			{
				Log.d("Billing", "Problem querying product: " + result);
			} else
			{
				try {
					double price = 0;
					String currency = "USD";

					// Analytics prices: voice 2.99, album by phase through getAlbumPrice. Music
					// keeps 0, and zero-priced sales are not published.
					if (trackType == SoundTrackType.VOICE) {
						price = 2.99;
					} else if (trackType == SoundTrackType.ALL) {
						int phase = preferences.getInt("albumPhase", 22);
						price = getAlbumPrice(phase);
					}

					if (!(price == 0)) {
						Helper.getHelper().ecommercePublish(info.getOrderId(),
								currency, boughtProductName,
								info.getSku(), price, 1L);

						Helper.getHelper().ecommerceFlyersPublish(
								info.getSku(), price);
					}
				} catch (Exception e) {
					Log.e(TAG, "Analytics conversion error");
				}

				// No download is attempted without a connection. The helper is still disposed
				// below.
				if (!NetworkHelper.isConnected(getActivity()))
				{
					UiHelper.alert(getActivity(),
							getActivity().getResources().getString(R.string.alertErrorTitle),
							getActivity().getResources().getString(R.string.alertInternetNotAvailableDownloadMessage)
							);
				} else
				{
					if (trackType != SoundTrackType.ALL)
					{
						downloadSelectedTrack(trackType, trackId,
								new GoogleTransaction(info.getOriginalJson(),
										info.getSignature()));
					} else
					{
						// For the album, hasToDownload is true for any id other than -1.
						downloadAllTracks(
								trackId != -1,
								false,
								new GoogleTransaction(info.getOriginalJson(),
										info.getSignature()));
					}
				}
				if (activity.getBillingHelper() != null)
                    activity.getBillingHelper().dispose();
			}
		}
	};

	public boolean getIsDownloadQue()
	{
		return downloadQue;
	}

	public static SharedPreferences getPreferences()
	{
		return preferences;
	}

	/* BILLING STUFF */
	public void googlePurchase(SoundTrackType trackType, int id)
	{
		// Starts the purchase flow for one SKU with request code 10001, following the same naming
		// as the inventory query. Without a connection only the buy alert is shown.
		if (!NetworkHelper.isConnected(getActivity()))
		{
			UiHelper.alert(
					getActivity(),
					getActivity().getResources().getString(R.string.alertErrorTitle),
					getActivity().getResources().getString(R.string.alertInernetNotAvailableBuyMessage)
					);
		} else
		{
			switch (trackType)
			{
			case VOICE:
				activity.getBillingHelper().launchPurchaseFlow(
						getActivity(),
						activity.getSKUBase() + "voice"
								+ id, 10001,
						new MyIabPurchaseFinished(id, SoundTrackType.VOICE));
				break;
			case MUSIC:
				activity.getBillingHelper().launchPurchaseFlow(
						getActivity(),
						activity.getSKUBase() + "music"
								+ id, 10001,
						new MyIabPurchaseFinished(id, SoundTrackType.MUSIC));
				break;
			case ALL:
				if (id == 22)
					activity.getBillingHelper().launchPurchaseFlow(
							getActivity(),
							(activity.getSKUBase() + "all"),
							10001,
							new MyIabPurchaseFinished(id, SoundTrackType.ALL));
				else
					activity.getBillingHelper().launchPurchaseFlow(
							getActivity(),
							(activity.getSKUBase() + "all." + id),
							10001,
							new MyIabPurchaseFinished(id, SoundTrackType.ALL));
				break;
			}
		}
	}

	public void cancelAlbumDownloadProgressDialog()
	{
		if (downloadProgress != null)
			downloadProgress.cancel();
	}

	public void checkAndBuyAllTrack()
	{
		if (NetworkHelper.isConnected(getActivity()))
		{
			// Checks the total album size against free space before starting album billing setup
			// with download enabled. A null size response means a server error.
			IDataHelper
					.getIDataHelper()
					.getDataClient()
					.getAllTrackSize(IData.AnandaVersionCode,
							AnandaApplication.MediaFormat.OGG.Value,
							new RestCallBack<TrackSize>()
							{
								@Override
								public void onFinished(TrackSize t)
								{
									if (t != null)
									{
										if (Helper.getHelper()
												.getExternalFreeSpace() > t.size)
										{
											if (activity.getBillingHelper() != null)
                                                activity.getBillingHelper().dispose();
                                            activity.getBillingHelper()
													.startSetup(
															new MyIabSetupFinished(
																	preferences.getInt(
																			"albumPhase",
																			22),
																	SoundTrackType.ALL,
																	true));
										} else
										{ // not enough space
											UiHelper.alertBuyAllTracksNotEnoughSpace(fragment);
										}
									} else
									{
										UiHelper.alert(getActivity(),
												getActivity().getResources().getString(R.string.alertErrorTitle),
												getActivity().getResources().getString(R.string.alertServerDCMessage)
												);
									}
								}
							});
		} else
		{
			UiHelper.alert(getActivity(),
					getActivity().getResources().getString(R.string.alertErrorTitle), getActivity().getResources().getString(R.string.alertInernetNotAvailableBuyMessage));
		}
	}

	public void downloadAllTracks(final boolean hasToDownload, boolean isValidated,
			GoogleTransaction transaction)
	{
		// first we handle if the purchase process was invalid
		if (isValidated == false)
		{
			// First phase: the transaction is sent to the server with the account and an MD5 hash
			// of the account plus a salt resource. A null transaction is only logged.
			if (transaction != null)
			{
				// The price sent is the one stored for the current phase, with the buy-all
				// resource as the fallback.
				String price = preferences.getString("albumPriceDiscounted"
						+ preferences.getInt("albumPhase", 22), getResources()
						.getString(R.string.priceBuyAll));
				IDataHelper
						.getIDataHelper()
						.getDataClient()
						.purchaseAlbum(
								preferences.getString("account", ""),
								((AnandaApplication) getActivity()
										.getApplication())
										.getMd5Hash(preferences.getString(
												"account", "")
												+ getResources().getText(
														R.string.salt)),
								transaction, 1, IData.AnandaVersionCode, price,
								new RestCallBack<Answer>()
								{
									@Override
									public void onFinished(Answer t)
									{
										// On success the method calls itself in its second phase
										// with no transaction, then marks the album as bought
										// through updateAlbumPrice(true).
										if (t != null && t.success)
										{
											downloadAllTracks(hasToDownload,
													true, null);
											updateAlbumPrice(true);
										} else
										{
											UiHelper.alert(
													getActivity(),
													getActivity().getResources().getString(R.string.alertErrorTitle),
													getActivity().getResources().getString(R.string.alertServerDCMessage)
													);
										}
									}
								});
			} else
			{
				Log.e("Error", "Transaction object is null - Developer error");
			}
		} else
		{
			// Second phase: the album is recorded as bought in preferences, and every track that
			// is not already owned is unlocked in the arrays and in the database.
			buyAllImage.setVisibility(View.INVISIBLE);
			editor = preferences.edit();
			editor.putBoolean("isAllBought", true);
			editor.commit();
			for (int i = 0; i < musicTracks.length; i++)
			{
				if (!musicTracks[i].isPurchased())
				{
					musicTracks[i].price = null;
					DatabaseHelper.getDatabaseHelper()
							.addPurchasedMusicTrackInformation(i + 1);
				}
				if (!voiceOverTracks[i].isPurchased())
				{
					DatabaseHelper.getDatabaseHelper()
							.addPurchasedVoiceTrackInformation(i + 1);
					voiceOverTracks[i].price = null;
				}
			}
			// The bought-album alert appears only when nothing is left to download.
			if (hasToDownload == false)
				UiHelper.alert(getActivity(),
						getActivity().getResources().getString(R.string.alertAlbumBoughtTitle),
						getActivity().getResources().getString(R.string.alertAlbumBoughtMessage)
						);
		}
	}

	public void downloadSelectedTrack(final SoundTrackType trackType,
			final int id, GoogleTransaction transaction)
	{
		if (NetworkHelper.isConnected(getActivity()))
		{
			// Value 0 is voice and 1 is music. A track the database does not list as bought is
			// registered with the server before download. An owned track downloads at once.
			if ((trackType.Value == 0 && !DatabaseHelper
					.getDatabaseHelper().isVoiceTrackBought(id))
					|| (trackType.Value == 1 && !DatabaseHelper
							.getDatabaseHelper().isMusicTrackBought(id)))
			{
				List<Integer> musics = new ArrayList<Integer>();
				List<Integer> voices = new ArrayList<Integer>();
				if (trackType == SoundTrackType.VOICE)
					voices.add(id);
				else
					musics.add(id);

				String price;
				if(trackType == SoundTrackType.ALL)
				{
					price = preferences
							.getString("albumPriceDiscounted"
									+ preferences.getInt("albumPhase",
									22), getResources().getString(
									R.string.priceBuyAll));
				}
				else
				{
					price = preferences.getString(
							"productPrice", Helper.getHelper()
									.getContext().getResources()
									.getString(R.string.productPrice));
					voiceOverTracks[id-1].price = null;
					voiceOverRotList.invalidate();
				}
				// The account, the salted hash, single-element id lists and the transaction go to
				// the server. A failed or null answer shows the server alert.
				IDataHelper
						.getIDataHelper()
						.getDataClient()
						.purchaseTracks(
								preferences.getString("account", ""),
								((AnandaApplication) getActivity()
										.getApplication())
										.getMd5Hash(preferences.getString(
												"account", "")
												+ getResources().getText(
														R.string.salt)),
								musics, voices, transaction, 1,
								IData.AnandaVersionCode, price,
								new RestCallBack<Answer>()
								{
									@Override
									public void onFinished(Answer t)
									{
										if (t != null && t.success)
										{
											// After the server confirms, the purchase is recorded
											// locally, the album phase moves down one step, and
											// NetworkHelper starts the download for this fragment.
											if (trackType == SoundTrackType.MUSIC)
												DatabaseHelper
														.getDatabaseHelper()
														.addPurchasedMusicTrackInformation(id);
											else
												DatabaseHelper
														.getDatabaseHelper()
														.addPurchasedVoiceTrackInformation(id);
											updateAlbumPrice(false);
											NetworkHelper.downloadTrack(
													fragment, trackType, id,
													true);
										} else
										{
											UiHelper.alert(
													getActivity(),
													getActivity().getResources().getString(R.string.alertErrorTitle),
													getActivity().getResources().getString(R.string.alertServerDCMessage)
													);
										}
									}
								});
			} else
			{
				NetworkHelper
						.downloadTrack(this, trackType, id, true);
			}
		} else
		{
			UiHelper.alert(getActivity(),
					getActivity().getResources().getString(R.string.alertErrorTitle),
					getActivity().getResources().getString(R.string.alertInternetNotAvailableDownloadMessage)
					);
		}
	}

	/**
	 * Each single purchase moves the album phase down by one from 22. Reaching 12, after ten
	 * purchases, or buying the album unlocks every track.
	 */
	private void updateAlbumPrice(boolean allPurchase)
	{
		int albumPhase;
		SharedPreferences.Editor editor;

		// For example, phase 22 becomes 21, and the text key becomes "albumPriceDiscounted21".
		albumPhase = preferences.getInt("albumPhase", 22) - 1;
		if ((allPurchase == true) || (albumPhase == 12))
		{
			buyAllImage.setVisibility(View.INVISIBLE);
			this.editor = preferences.edit();
			this.editor.putBoolean("isAllBought", true);
			this.editor.commit();
			for (int i = 0; i < musicTracks.length; i++)
			{
				if (!musicTracks[i].isPurchased())
				{
					musicTracks[i].price = null;
					DatabaseHelper.getDatabaseHelper()
							.addPurchasedMusicTrackInformation(i + 1);
				}
				if (!voiceOverTracks[i].isPurchased())
				{
					DatabaseHelper.getDatabaseHelper()
							.addPurchasedVoiceTrackInformation(i + 1);
					voiceOverTracks[i].price = null;
				}
			}
		} else
		{
			// Only below the unlock threshold is the new phase stored. At 12 the album is marked
			// bought instead.
			updateAlbumPriceText("albumPriceDiscounted" + albumPhase);
			editor = preferences.edit();
			editor.putInt("albumPhase", albumPhase);
			editor.commit();
		}
	}

	private void updateAlbumPriceText(String albumPrice)
	{
		// Sets the same unlock-all string whatever key is passed.
		buyAllImage.setText(getActivity().getResources().getString(R.string.unlock_all_string));
	}

	private double getAlbumPrice(int phase) {
		// Analytics price for the album by phase. Phase 13 is 2.99 and each step up adds 3.00 up
		// to 26.99 at 21. Phase 22 and any other value give 29.99.
		double price = 29.99;
		switch (phase) {
			case 13: price = 2.99; break;
			case 14: price = 5.99; break;
			case 15: price = 8.99; break;
			case 16: price = 11.99; break;
			case 17: price = 14.99; break;
			case 18: price = 17.99; break;
			case 19: price = 20.99; break;
			case 20: price = 23.99; break;
			case 21: price = 26.99; break;
		}
		return price;
	}

	private class trackInfoBack implements View.OnKeyListener
	{
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			// The back key closes the popup only on ACTION_DOWN and consumes that event. All other
			// keys pass through.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN)
			{
				trackInfoPop.dismiss();
				return true;
			} else
				return false;
		}
	}

	private class timerPopupBack implements View.OnKeyListener
	{
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			// Same rule for the timer popup: back on ACTION_DOWN dismisses it and returns true.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN)
			{
				timerPop.dismiss();
				return true;
			} else
				return false;
		}
	}
}
