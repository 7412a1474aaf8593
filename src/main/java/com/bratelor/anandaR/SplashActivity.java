/*
 * Runs the startup sequence before the main screen. It checks billing and Play services, and makes
 * sure an account name is stored, asking with the account picker until one is chosen. Online, it
 * gets a push registration id and walks a chain of server callbacks: getSplashScreen, then
 * getPreviouslyPurchasedTracks only when a promotion image came back, then getSessionDetails, then
 * billing setup and the inventory query, then handleSplash. Each step starts the next from its
 * callback, and several exits jump straight to startMainActivity. Promotion fields set in the
 * first callback are read later by handleSplash and handlePromotionChecked, while purchase, price
 * and dismissal results go into the shared preferences.
 */
package com.bratelor.anandaR;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.appsflyer.AppsFlyerLib;
import com.bratelor.anandaR.helper.DatabaseHelper;
import com.bratelor.anandaR.helper.Helper;
import com.bratelor.anandaR.helper.IAnandaHelper;
import com.bratelor.anandaR.helper.IDataHelper;
import com.bratelor.anandaR.helper.NetworkHelper;
import com.bratelor.anandaR.helper.StorageHelper;
import com.bratelor.anandaR.helper.UiHelper;
import com.bratelor.anandaR.models.IData;
import com.bratelor.anandaR.models.PurchasedTracks;
import com.bratelor.anandaR.models.RestCallBack;
import com.bratelor.anandaR.models.SplashScreen;
import com.bratelor.anandaR.models.VoiceSessionDetails;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.AccountPicker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Acts as its own billing listener: startSetup in getSessionDetails calls back onIabSetupFinished,
 * which queries the inventory with this activity as the listener for onQueryInventoryFinished.
 */
public class SplashActivity extends SherlockFragmentActivity implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener {

	private SharedPreferences preferences;
	/**
	 * Request code for the account picker, matched in onActivityResult.
	 */
	private static final int ACCOUNTPICKER = 0;
	/**
	 * Created only when no push registration id is stored. It unregisters itself on the first
	 * broadcast and is set to null, so onDestroy does not unregister it a second time.
	 */
	private BroadcastReceiver receiver;
	private ImageView splashImageView;
	private TextView descriptionTxt;
	/**
	 * These promotion fields are filled by the splash screen response. imageUrl stays null when
	 * there is no promotion, which sends handleSplash straight to the main screen.
	 */
	private String advertisementGUID;
	private String advertDescription;
	private Button checkBtn;
	private Button continueBtn;
	private String url;
	private String imageUrl;
	AnandaApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppsFlyerLib.setAppsFlyerKey(getResources().getString(R.string.af_key));
		AppsFlyerLib.sendTracking(getApplicationContext());
		setContentView(R.layout.activity_splash);
		this.preferences = ((AnandaApplication) this.getApplication()).getSharedPreferences();
		application = (AnandaApplication) this.getApplication();
		// Cleared at every start; nothing in this class sets it back to true.
		application.setIsPromotionAvailable(false);
		
		splashImageView = (ImageView) findViewById(R.id.splashImage);
		checkBtn = (Button) findViewById(R.id.splashCheckBtn);
		continueBtn = (Button) findViewById(R.id.splashContinueBtn);
		descriptionTxt = (TextView) findViewById(R.id.splashDescription);
		
		// The onFailed dialog in getSplashScreen later reads this context back to build its alert.
		Helper.getHelper().setContext(this);
		Helper.getHelper().initImageLoader();
		
		// Both checks must pass. Otherwise the only way out is the dialog, which opens the Play
		// services store page and finishes.
		if(Helper.isBillingAvailable(this) && Helper.checkPlayServices(this))
		{
			String base64EncodedPublicKey = getResources().getString(R.string.base64_playstore_key);
			 
			application.setBillingHelper(new IabHelper(this.getApplicationContext(), base64EncodedPublicKey));
			
			
			// An empty stored account means the picker is shown, and startup then continues in
			// onActivityResult instead of here.
			if(preferences.getString("account", "").isEmpty())
			{
				// The picker offers only Google accounts and always prompts, even when there is a
				// single account.
				Intent googlePicker = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},true, null, null, null, null);
				startActivityForResult(googlePicker, ACCOUNTPICKER);
			}
			else
			{
				//Remove old m4a files once
				handleM4aDelete();
				
				handleLogon(); //Log the id to the server, and start the main activity
			}
		}
		else{
			// Not cancelable, so the button is the only exit from this dialog.
			AlertDialog.Builder build = new AlertDialog.Builder(this)
			.setTitle(R.string.alertErrorTitle)
			.setMessage(R.string.alertGooglePlayError)
			.setCancelable(false)
			.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent ( Intent.ACTION_VIEW );
					intent.setData ( Uri.parse ( "market://details?id=com.google.android.gms" ));
					SplashActivity.this.startActivity ( intent );
					SplashActivity.this.finish();
				}
			});
			AlertDialog prompt = build.create();
			
			prompt.show();
		}
		
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		((AnandaApplication)getApplication()).getTracker().setScreenName("SPLASH");
        ((AnandaApplication)getApplication()).getTracker().send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		GoogleAnalytics.getInstance(getApplication()).reportActivityStop(this);
	}



	/**
	 * Only the picker request is handled. A cancel reopens the picker, so startup cannot go on
	 * without an account, and any other result code does nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		//If user picks account from the dialog.
		if(requestCode == ACCOUNTPICKER && resultCode == RESULT_OK)
		{
			//Store the chosen account name
			String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("account", accountName);
			// commit writes synchronously, so handleLogon below reads the account just stored.
			editor.commit();
			
			handleLogon(); //Log the id to the server, and start the main activity
		}
		if( requestCode == ACCOUNTPICKER && resultCode == RESULT_CANCELED)
		{
			//Present the dialog again if user didn't choose
			Intent googlePicker = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},true, null, null, null, null);
			startActivityForResult(googlePicker, ACCOUNTPICKER);
		}
	}
	
	/**
	 * One-time cleanup guarded by the M4AHandled flag. For track ids 2 through 21 it deletes
	 * mt<id>.m4a and the voice pair vt<id>a.m4a and vt<id>b.m4a, and clears the matching
	 * downloaded marks in the database. For id 5 it checks mt5.m4a, then vt5a.m4a, and deletes
	 * vt5b.m4a only when vt5a.m4a exists. The flag is set after the loop, so later starts skip the
	 * scan.
	 */
	private void handleM4aDelete()
	{
		if( !preferences.getBoolean("M4AHandled", false))
		{
			DatabaseHelper helper = DatabaseHelper.getDatabaseHelper();
			for( int trackId = 2; trackId < 22; trackId++)
			{
				File file = getFileStreamPath("mt" + trackId + ".m4a");
				if(StorageHelper.hasExternalStorageFile(file))
				{
					StorageHelper.deleteExternalStorageFile(file);
					helper.removePurchasedMusicDownloaded(trackId);
				}
				
				file = getFileStreamPath("vt" + trackId + "a.m4a");
				if(StorageHelper.hasExternalStorageFile(file))
				{
					StorageHelper.deleteExternalStorageFile(file);
					StorageHelper.deleteExternalStorageFile(getFileStreamPath("vt" + trackId + "b.m4a"));
					helper.removePurchasedVoiceDownloaded(trackId);
				}
			}
			preferences.edit().putBoolean("M4AHandled", true).commit();
		}
	}
	
	
	/**
	 * Sets the data helper credentials from the account name and an MD5 hash of the account plus a
	 * salt resource, then branches on connectivity.
	 */
	private void handleLogon()
	{
		//Initialize IDataHelper with userhash and secret
		IDataHelper.getIDataHelper().initIDataHelper(
				preferences.getString("account", ""),
				((AnandaApplication)getApplication()).getMd5Hash(preferences.getString("account", "") 
																 + getResources().getString(R.string.salt)), 1
				);
		
		if( !NetworkHelper.isConnected(this))
		{
			// With no network the server chain is skipped. The thread sleeps five 100 ms steps
			// (500 ms), and the finally block opens the main activity even if a sleep throws.
			Thread welcomeThread = new Thread(){
				
				int wait=0;
				
				@Override
				public void run() {
					super.run();
					try {
						while(wait<500)
						{
							sleep(100);
							wait += 100;
						}
					} catch (Exception e)
					{
						System.out.println("EXc="+e);
					}
					finally
					{
						startActivity(new Intent(SplashActivity.this,AnandaActivity.class));
						overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
						finish();
					}
				}
				
			};
			
			welcomeThread.start();
		} else {
			
			final String regId = GCMRegistrar.getRegistrationId(this);
			
			
			// An empty id means the device is not registered yet. The receiver built here waits
			// for the DeviceIdRegistered_Ananda broadcast and starts listening when onResume
			// registers it for that action.
			if (regId.equals("")) {
				// Register with GCM
				GCMRegistrar.register(this.getApplicationContext(), "YOUR_GCM_SENDER_ID");
				
				receiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						unregisterReceiver(receiver);
						receiver = null;
						
						if( intent.getBooleanExtra("error", false))
						{
							// When the broadcast carries an error flag, the id becomes GT plus the
							// telephony device id, so the splash request still gets an identifier.
							String deviceId = "GT" + ((TelephonyManager)context.getSystemService(TELEPHONY_SERVICE)).getDeviceId();
							getSplashScreen(deviceId);
							
						} else {
							String deviceId = intent.getStringExtra("deviceId");
							getSplashScreen(deviceId);
						}
						
					}
				};
				
			} else {
				// Device is already registered on GCM
				Log.v("GCMIntentService", "Beregelt ID found");
				getSplashScreen(regId);
			}
		}	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("DeviceIdRegistered_Ananda");
		registerReceiver(receiver, intentFilter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if( receiver != null )
			unregisterReceiver(receiver);
	}

	/**
	 * Sends the screen size as width x height (a 1080 by 1920 display gives "1080x1920") along
	 * with the device id and account. A response with an image URL stores the promotion and goes
	 * on to purchased tracks. A null response or a missing image skips to session details. A
	 * failure shows a non-cancelable alert whose button finishes the activity.
	 */
	private void getSplashScreen(String deviceId)
	{
		Display display = getWindowManager().getDefaultDisplay();
		IAnandaHelper.getAnandaHelper().getAnandaClient().getSplashScreen(display.getWidth() + "x" + display.getHeight(), 
				deviceId, 
				1,  
				preferences.getString("account", ""), 
				IData.AnandaVersionCode, 
				new RestCallBack<SplashScreen>() {
					
					@Override
					public void onFinished(SplashScreen t) {
						// Only a non-null imageURL counts as a promotion; the URL, id and title
						// may still be null and are checked where they are used.
						if( t != null && t.imageURL != null)
						{
							url = t.URL;
							imageUrl = t.imageURL;
							advertisementGUID = t.id;
							advertDescription = t.title;
							getPreviouslyPurchasedTracks();
						} else {
							getSessionDetails();
						}
					}
					
					@Override
					public void onFailed(Exception e) {
						Context context = Helper.getHelper().getContext();
						
						AlertDialog.Builder builds = new AlertDialog.Builder(context);
						
						builds.setTitle(context.getResources().getString(R.string.alertErrorTitle));
						builds.setMessage(context.getResources().getString(R.string.alertServerDCMessage));
						builds.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						});
						
						builds.setCancelable(false);
						AlertDialog dialog = builds.create();
						dialog.show();
					}
				});
	}
	
	/**
	 * Records the music and voice track ids the server reports as bought, derives album flags into
	 * preferences, then always continues with getSessionDetails.
	 */
	private void getPreviouslyPurchasedTracks()
	{
		IDataHelper.getIDataHelper().getDataClient().getPurchasedTracks(IData.AnandaVersionCode, new RestCallBack<PurchasedTracks>() {
			
			@Override
			public void onFinished(PurchasedTracks t) {
				if( t != null && t.error == null )
				{
					if(t.musics != null)
						for( Integer trackId : t.musics )
						{
							DatabaseHelper.getDatabaseHelper().addPurchasedMusicTrackInformation(trackId);
						}
					if( t.voices != null )
					{
						int i;
						int voiceAlbumTrackCount = 0;
						int freeTrackCount = getResources().getInteger(R.integer.freeTrackCount);
						boolean isAnyVoiceBought = false;
					
						// Tested before the ids below are added, so only ids from the server can
						// mark a voice as bought.
						if( t.voices.size() > freeTrackCount)
							isAnyVoiceBought = true;
						
						// Adds any missing ids from freeTrackCount+2 up to 5 so they are stored as
						// owned. With freeTrackCount 2, ids 4 and 5 are added; with 4 or more,
						// nothing is added.
						for( i = freeTrackCount + 2 ; i < 6; i++)
						{
							if( !t.voices.contains(i))
							{	
								t.voices.add(i);
							}
						}
					
						for( Integer trackId : t.voices )
						{
							DatabaseHelper.getDatabaseHelper().addPurchasedVoiceTrackInformation(trackId);
							voiceAlbumTrackCount++;
						}
						
						SharedPreferences.Editor editor = preferences.edit();
						// Counts every entry in voices, including the added ones: 20 entries gives
						// albumPhase 2.
						editor.putInt("albumPhase", 22 - voiceAlbumTrackCount);
						editor.putBoolean("isAnyBought", isAnyVoiceBought);
						editor.commit();
					}
					
					// isAllBought is only ever set to true here and never cleared.
					if( t.musics != null && t.voices != null && t.musics.size() >= 9 && t.voices.size() >= 20)
					{
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("isAllBought", true);
						editor.commit();
					}
					
				} else if( t != null ) {
					UiHelper.makeToast(SplashActivity.this, t.error);
				}
				// Runs in every case, including a null response or an error, so startup always
				// moves on.
				getSessionDetails();
			}
		});
	}

	/**
	 * Stores each session's gap and minimum meditation values in the database. Online, it restarts
	 * billing so that onIabSetupFinished continues the chain; offline, it opens the main activity
	 * directly.
	 */
	private void getSessionDetails()
	{
		IAnandaHelper.getAnandaHelper().getAnandaClient().getAllSessionDetails(IData.AnandaVersionCode,
																		   new RestCallBack<List<VoiceSessionDetails>>() {
			
			@Override
			public void onFinished(List<VoiceSessionDetails> t) {
				if( t != null )
				{
					for( VoiceSessionDetails details : t )
						DatabaseHelper.getDatabaseHelper().addSessionInformation(details.voiceID,details.gapBeforeIntro,
																	 details.gapAfterIntro, details.gapBeforeOutro,
																	 details.gapAfterOutro, details.minMeditation);
				}
				
				if( NetworkHelper.isConnected(getApplicationContext()))
				{
					// The helper is disposed before startSetup, so any earlier setup is released
					// first.
					application.getBillingHelper().dispose();
					application.getBillingHelper().startSetup(SplashActivity.this);	
				} else {
					startMainActivity();
				}
			}
		});
	}
	
	private void startMainActivity()
	{
		Intent inIntent = new Intent(this, AnandaActivity.class);
		startActivity(inIntent);
		finish();
	}

	/**
	 * On success it queries 12 SKUs: voice4, music4, all, and all.21 down to all.13. On failure,
	 * or a null result, it opens the main activity.
	 */
	@Override
	public void onIabSetupFinished(IabResult result) {
		if( result != null && result.isSuccess())
		{			
			List<String> additionalSkuList = new ArrayList<String>();
			additionalSkuList.add( AnandaApplication.SKUBase + "voice4");
			additionalSkuList.add( AnandaApplication.SKUBase + "music4");
			additionalSkuList.add( AnandaApplication.SKUBase + "all");
			for( int i = 21; i >= 13; i--)
				additionalSkuList.add(AnandaApplication.SKUBase + "all." + i);
			
			application.getBillingHelper().queryInventoryAsync(true, additionalSkuList, this);
		} else {
			Log.d("Billing", "Problem setting up In-app Billing: "+result);
			startMainActivity();
		}
	}

	/**
	 * Copies the localized prices that came back into preferences. A SKU with no details keeps its
	 * old stored price, and the update flags are only ever set to true here.
	 */
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if (result != null && !result.isFailure()) {
			SharedPreferences.Editor editor = this.preferences.edit();
			
			if (inv.hasDetails(AnandaApplication.SKUBase + "voice4")) {
				editor.putString("productPrice",
						inv.getSkuDetails(AnandaApplication.SKUBase + "voice4").getPrice());
				editor.putBoolean("priceTrackUpdated", true);
			}

			if (inv.hasDetails(AnandaApplication.SKUBase + "music4")) {
				editor.putString("musicPrice",
						inv.getSkuDetails(AnandaApplication.SKUBase + "music4").getPrice());
				editor.putBoolean("priceTrackUpdated", true);
			}

			if (inv.hasDetails(AnandaApplication.SKUBase + "all")) {
				editor.putString("albumPrice",
						inv.getSkuDetails(AnandaApplication.SKUBase + "all").getPrice());
				editor.putBoolean("priceAlbumUpdated", true);
			}
			
			// Each discounted price is stored under the same number, so SKU all.15 is saved as
			// albumPriceDiscounted15.
			for (int trackNat = 21; trackNat >= 13; trackNat -= 1) {
				if (inv.hasDetails(AnandaApplication.SKUBase + "all." + trackNat)) 					
					editor.putString("albumPriceDiscounted" + trackNat,
							inv.getSkuDetails(AnandaApplication.SKUBase + "all." + trackNat).getPrice());
			}
			
			editor.commit();
			
			application.getBillingHelper().dispose();
			
			handleSplash();
			
		} else {
			Log.d("Billing", "Problem querying product: " + result);
			startMainActivity();
		}
	}
	
	/**
	 * Goes straight to the main activity when there is no promotion image, or when the promotion
	 * id is in the semicolon-separated dismissed list. Otherwise it wires the buttons and loads
	 * the base URL plus imageUrl. The buttons and description appear only once the image has
	 * loaded, and a failed or cancelled load also opens the main activity.
	 */
	private void handleSplash()
	{
		String dismissedIds = application.getSharedPreferences().getString("promotionDismissedIds", "");
		HashSet<String> readObjects = Helper.getHelper().readJoinedObjects(";", dismissedIds);
		
		if( imageUrl == null || readObjects.contains(advertisementGUID))
		{
			startMainActivity();
		}
		else
		{
			continueBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startMainActivity();
				}
			});
			
			// Opens the promotion URL and records it as dismissed but does not leave the splash
			// screen; only the continue button does.
			checkBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if( url != null )
					{
						Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
						startActivity(intent);
						handlePromotionChecked();
					}
				}
			});
			
			ImageLoader.getInstance().loadImage(Helper.getHelper().getBaseURL() + imageUrl, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					startMainActivity();
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					continueBtn.setVisibility(View.VISIBLE);
					checkBtn.setVisibility(View.VISIBLE);
					if( advertDescription != null )
					{
						descriptionTxt.setText(advertDescription);
						descriptionTxt.setVisibility(View.VISIBLE);
					}
					splashImageView.setImageBitmap(loadedImage);
					splashImageView.setOnClickListener( new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if( url != null )
							{
								Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
								startActivity(intent);
								handlePromotionChecked();
							}
						}
					});
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					//Start the main activity
					startMainActivity();
				}
			});
		}
	}
	
	/**
	 * Adds the promotion id to the semicolon-joined set in promotionDismissedIds. The set ignores
	 * duplicates, so checking twice stores it once, and handleSplash skips this promotion on later
	 * starts.
	 */
	private void handlePromotionChecked()
	{
		if(advertisementGUID != null)
		{
			SharedPreferences prefes = application.getSharedPreferences();
			String dismissedIds = prefes.getString("promotionDismissedIds", "");
			HashSet<String> readObjects = Helper.getHelper().readJoinedObjects(";", dismissedIds);
			
			readObjects.add(advertisementGUID);
			
			dismissedIds = Helper.getHelper().join(readObjects, ";");
			
			prefes.edit().putString("promotionDismissedIds", dismissedIds).commit();
		}
	}
}
