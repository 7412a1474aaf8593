/*
 * Shows an in-app store listing the music and voice tracks not yet purchased. It lets the user
 * hear a preview of each row and buys a track through the activity's Google Play billing helper.
 * onCreateView builds both lists for track numbers 1 to 22, skipping ids found in the purchase
 * tables. A row's image starts a purchase, and its button toggles a preview on one shared
 * MediaPlayer. On a successful purchase the kind and number are parsed back out of the SKU and
 * handed to the playback fragment to download. finishedDownloading then marks the track downloaded
 * and rebuilds both lists.
 */
package com.bratelor.anandaR;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockFragment;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.bratelor.anandaR.database.PurchasedMusicTracks;
import com.bratelor.anandaR.database.PurchasedVoiceTracks;
import com.bratelor.anandaR.helper.DatabaseHelper;
import com.bratelor.anandaR.helper.NetworkHelper;
import com.bratelor.anandaR.helper.UiHelper;
import com.bratelor.anandaR.models.GoogleTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class ShopFragment extends SherlockFragment implements IabHelper.OnIabPurchaseFinishedListener{

	private LinearLayout musicList, voiceList;
	private LayoutInflater inflater;
	private ScrollView musicScroll, voiceScroll;
	public static final String TAG = "ShopFragment";
	private DatabaseHelper databaseHelper;
	/**
	 * Ids already purchased, filled in addUnBoughtTracks; they decide which rows are skipped and
	 * are used to turn a track id into a row index.
	 */
	private TreeSet<Long> purchaseMusicId, purchasedVoiceId;

	private PlaybackFragment fragment;

	/**
	 * Button whose icon shows the current preview; its icon is set back to play when playback
	 * completes or resetPreview runs.
	 */
	private Button lastPlayedBtn = null;

	private MediaPlayer mp;
	/**
	 * True when the loaded preview came from the music list, false for voice; both lists use
	 * numbers 1 to 22, so the kind is needed to tell two rows with the same tag apart.
	 */
	private boolean isMusicPlayed;
	/**
	 * -1 means no preview is loaded, so the next tap on any row loads a fresh one.
	 */
	private int lastPlayingId = -1;
	private AnandaActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.activity_shop, container,false);
		activity = (AnandaActivity) getActivity(); 

		fragment = activity.getPlaybackFragment();
		musicList = (LinearLayout) view.findViewById(R.id.shopMusicList);
		voiceList = (LinearLayout) view.findViewById(R.id.shopVoiceList);
		musicScroll = (ScrollView) view.findViewById(R.id.musicScroll);
		voiceScroll = (ScrollView) view.findViewById(R.id.voiceScroll);
		((Button) view.findViewById(R.id.shopBuyAllBtn)).setText(Html.fromHtml(getText(R.string.store_buy_all) + " <b>" + getText(R.string.priceBuyAll)+"</b>"));
		this.inflater = inflater;
		databaseHelper = DatabaseHelper.getDatabaseHelper();
		// One player shared by every preview button; it is reset before each new preview and
		// released in onDestroy.
		mp = new MediaPlayer();
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		purchasedVoiceId = new TreeSet<Long>();
		purchaseMusicId = new TreeSet<Long>();
		// addUnBoughtTracks needs the inflater and the two id sets assigned above, so it must run
		// after them.
		setShopState(true);
		addUnBoughtTracks();
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Bundle extras = getArguments();
		if (extras != null) {
			// -1 is the default when the argument is absent and means there is no row to scroll
			// to.
			final int musicId = extras.getInt("musicId", -1);
			final int voiceId = extras.getInt("voiceId", -1);

			if (musicId != -1) {
				// Posting defers the scroll until after the lists are laid out, so getTop returns
				// the row's placed position rather than zero.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						musicScroll.smoothScrollTo(0,musicList.getChildAt(getChildId(purchaseMusicId, musicId)).getTop());
					}
				});
			}
			if (voiceId != -1) {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						voiceScroll.smoothScrollTo(0,voiceList.getChildAt(getChildId(purchasedVoiceId, voiceId)).getTop());
					}
				});

			}

		}
	}
	
	// Row index of a track in the shop list, skipping the already purchased ids before it
	private int getChildId(TreeSet<Long> container, long id){
		// subSet(1, id) counts purchased ids below id; e.g. id 5 with purchased {2, 7} gives 5 - 1
		// - 1 = 3, the zero-based row of 5 among rows 1, 3, 4, 5.
		return (int) (id- container.subSet(1L, id).size() - 1); 
	}

	private void addUnBoughtTracks() {

		for (PurchasedMusicTracks purchasedMusicTrack : databaseHelper.getAllPurchasedMusic()) {
			purchaseMusicId.add(purchasedMusicTrack.getId());
		}

		for (PurchasedVoiceTracks purchasedVoicetrack : databaseHelper.getAllPurchasedVoice()) {
			purchasedVoiceId.add(purchasedVoicetrack.getId());
		}

		// Each number from 1 to 22 gets at most one music row and one voice row, and both views of
		// a row carry the number as their tag for the click listeners.
		for (int i=1; i<23; i++) {

			if (!purchaseMusicId.contains((long) i)) {
				// Inflated without a parent; addView below attaches the row to its list.
				FrameLayout item = (FrameLayout) inflater.inflate(R.layout.shop_item, null);

				ImageView product_img = (ImageView) item.findViewById(R.id.shopPreviewImg);
				product_img.setTag(i);
				product_img.setOnClickListener(new musicProductClick());
				Button play = (Button) item.findViewById(R.id.shopPreviewPlayBtn);
				play.setTag(i);
				play.setOnClickListener(new musicPlayClick());
				musicList.addView(item);
			}
			ImageView product_img;

			if (!purchasedVoiceId.contains((long) i)) {

				FrameLayout item = (FrameLayout) inflater.inflate(R.layout.shop_item, null);
				product_img = (ImageView) item.findViewById(R.id.shopPreviewImg);
				product_img.setTag(i);
				product_img.setOnClickListener(new voiceProductClick());
				Button play = (Button) item.findViewById(R.id.shopPreviewPlayBtn);
				play.setTag(i);
				play.setOnClickListener(new voicePlayClick());
				voiceList.addView(item);
			}

		}
	}

	/**
	 * productId 0 picks the voice SKU and any other value the music SKU, built as the activity's
	 * base plus kind plus number, e.g. base + "music7"; the result comes back to
	 * onIabPurchaseFinished.
	 */
	private void googlePurchase(int productId, final int imageIndex) {
		if (!NetworkHelper.isConnected(getActivity())){
			UiHelper.alert(getActivity(),
					getActivity().getResources().getString(R.string.alertErrorTitle),
					getActivity().getResources().getString(R.string.alertInernetNotAvailableBuyMessage)
					);
		}
		else{
			if(productId == 0){
				activity.getBillingHelper().launchPurchaseFlow(activity, activity.getSKUBase() + "voice" + imageIndex, 10001, this);   
			}
			else{
				activity.getBillingHelper().launchPurchaseFlow(activity, activity.getSKUBase() + "music" + imageIndex, 10001, this); 	
			}
		}
	}

	public void downloadSelectedTrack(final int productId, final int imageIndex, Purchase info)
	{
		List<Integer> musics = new ArrayList<Integer>();
		List<Integer> voices = new ArrayList<Integer>();
		if(productId == 0){
			voices.add(imageIndex);
		}else
		{
			musics.add(imageIndex);
		}
		// Passes the kind, the track number and the purchase's JSON and signature so the playback
		// fragment can perform the download.
		fragment.downloadSelectedTrack(productId == 0 ? PlaybackFragment.SoundTrackType.VOICE : PlaybackFragment.SoundTrackType.MUSIC,
				imageIndex, new GoogleTransaction(info.getOriginalJson(), info.getSignature()));
	}

	/**
	 * productId 1 is music, anything else voice; imageIndex is 1-based, so track 3 is array slot
	 * 2, and a null price marks the track as owned.
	 */
	public void finishedDownloading(int productId, int imageIndex) {
		if(productId == 1){
			PlaybackFragment.musicTracks[imageIndex - 1].isDownloaded = true;
			PlaybackFragment.musicTracks[imageIndex - 1].price = null;
			DatabaseHelper.getDatabaseHelper().setPurchasedMusicDownloaded(imageIndex);

		}else{
			PlaybackFragment.voiceOverTracks[imageIndex - 1].isDownloaded = true;
			PlaybackFragment.voiceOverTracks[imageIndex - 1].price = null;
			DatabaseHelper.getDatabaseHelper().setPurchasedVoiceDownloaded(imageIndex);
		}
		setBackStackState(true);
		voiceList.removeAllViews();
		musicList.removeAllViews();
		// The id sets are not cleared, but TreeSet ignores duplicates, so re-reading the purchase
		// tables only adds new ids before the rows are rebuilt.
		addUnBoughtTracks();
		voiceList.invalidate();
		musicList.invalidate();
	}

	private class voiceProductClick implements OnClickListener {

		public void onClick(View v) {
			UiHelper.makeToast(activity.getApplicationContext(), "Voice k\u00ef\u00bf\u00bdp" + v.getTag());
			// Main playback and any preview are stopped, and back navigation is switched off,
			// before the purchase flow opens.
			fragment.pauseMusic();
			resetPreview();
			setBackStackState(false);
			googlePurchase(0, (Integer) v.getTag());

		}
	}

	private class musicProductClick implements OnClickListener {

		public void onClick(View v) {
			UiHelper.makeToast(getActivity().getApplicationContext(), "Muzsika k\u00ef\u00bf\u00bdp" +v.getTag());
			fragment.pauseMusic();
			resetPreview();
			setBackStackState(false);
			googlePurchase(1, (Integer) v.getTag());

		}
	}

	private class mediaCompleted implements OnCompletionListener {

		@Override
		public void onCompletion(MediaPlayer mp) {
			// lastPlayedBtn is assigned before the player is prepared, so it is set whenever a
			// completion can arrive.
			lastPlayedBtn.findViewById(R.id.shopPreviewPlayBtn).setBackgroundResource(R.drawable.shop_play_btn_selector);

		}
	}

	public void setBackStackState(boolean state) {
		activity.setBackState(state);
	}
	
	public void setShopState(boolean state){
		activity.setShopState(state);
	}

	private class voicePlayClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			fragment.pauseMusic();

			// A tap counts as the same preview only if the number matches and the loaded preview
			// was a voice track; e.g. voice 3 after music 3 loads a new preview.
			boolean isSameTrack = lastPlayingId == Integer.parseInt(v.getTag().toString()) && !isMusicPlayed;
			if (!isSameTrack) {

				resetPreview();

				// resetPreview above returns the player to its idle state, which MediaPlayer
				// requires before setDataSource can be called again.
				try {
					lastPlayedBtn = (Button) v;
					v.setBackgroundResource(R.drawable.shop_pause_btn_selector);
					AssetFileDescriptor afd = getActivity().getAssets().openFd("vt01b.m4a");
					mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
					mp.setOnPreparedListener(new prepareListener());
					mp.setOnCompletionListener(new mediaCompleted());
					mp.setLooping(false);
					mp.prepare();
					isMusicPlayed = false;
					// The kind and number are recorded only after prepare succeeds; an exception
					// leaves them as resetPreview set them.
					lastPlayingId = Integer.parseInt(v.getTag().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {

				// Same preview: the tap toggles between pause and resume and swaps the icon to
				// match.
				if (mp.isPlaying()) {
					mp.pause();
					v.setBackgroundResource(R.drawable.shop_play_btn_selector);
				} else {
					mp.start();
					v.setBackgroundResource(R.drawable.shop_pause_btn_selector);
				}

			}

		}

	}

	private class musicPlayClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			fragment.pauseMusic();
			// Same test as the voice button, but the loaded preview must be a music track.
			boolean isSameTrack = lastPlayingId == Integer.parseInt(v.getTag().toString()) && isMusicPlayed;
			if (!isSameTrack) {

				resetPreview();
				try {
					lastPlayedBtn = (Button) v;
					v.setBackgroundResource(R.drawable.shop_pause_btn_selector);
					AssetFileDescriptor afd = getActivity().getAssets().openFd("sound_bell.m4a");
					mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
					mp.setOnPreparedListener(new prepareListener());
					mp.setLooping(false);
					mp.setOnCompletionListener(new mediaCompleted());
					mp.prepare();
					isMusicPlayed = true;
					lastPlayingId = Integer.parseInt(v.getTag().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {

				if (mp.isPlaying()) {
					mp.pause();
					v.setBackgroundResource(R.drawable.shop_play_btn_selector);
				} else {
					mp.start();
					v.setBackgroundResource(R.drawable.shop_pause_btn_selector);
				}

			}

		}

	}

	private class prepareListener implements OnPreparedListener {

		@Override
		public void onPrepared(MediaPlayer mp) {
			// Starts playback as soon as the player reports it is prepared.
			mp.start();

		}
	}

	/**
	 * reset drops the data source, so any preview must be loaded again before it can play.
	 */
	private void resetPreview() {
		mp.reset();
		if (lastPlayedBtn != null) {
			lastPlayedBtn.findViewById(R.id.shopPreviewPlayBtn).setBackgroundResource(R.drawable.shop_play_btn_selector);
			// Clearing the id makes the next tap on the same row load the preview again rather
			// than resume it.
			lastPlayingId = -1;
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops any preview when the fragment leaves the screen.
		resetPreview();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// After release the player can no longer be used, so this must stay the last use of mp.
		mp.release();
		setShopState(false);
	}

	
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		// On failure back navigation is restored and nothing is downloaded.
		if (result.isFailure()) {
            Log.d("Billing", "Problem checking out product: "+result);
            setBackStackState(true);
            return;
        }
        else {
        	// A purchase that succeeded while offline only shows an alert; no download is started
        	// here.
        	if (!NetworkHelper.isConnected(getActivity())){
    			UiHelper.alert(getActivity(),
    					getActivity().getResources().getString(R.string.alertErrorTitle),
    					getActivity().getResources().getString(R.string.alertInternetNotAvailableDownloadMessage)
    					);
        	} else {
        		
        		// "music" is checked first and every other SKU is treated as voice; splitting base
        		// + "music12" on "music" leaves "12" in slot 1, parsed as track 12.
        		if (info.getSku().contains("music")){
        			downloadSelectedTrack(1, Integer.parseInt(info.getSku().split("music")[1]), info); 
        		} else {
        			downloadSelectedTrack(0, Integer.parseInt(info.getSku().split("voice")[1]), info); 
        		}
        	}

        }
		
	}

}
