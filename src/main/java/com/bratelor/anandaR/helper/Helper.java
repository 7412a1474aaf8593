/*
 * Shared utilities around one Helper instance that holds the application Context and the default
 * image display options. setContext must run before any context-dependent call, and before any
 * class whose static setup reads the base URL or context. Analytics calls log locally and send
 * hits to Google Analytics through the application's tracker, to AppsFlyer, or to both. The
 * remaining methods are stateless conversions and device or network checks.
 */
package com.bratelor.anandaR.helper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.TaskStackBuilder;
import android.util.DisplayMetrics;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.bratelor.anandaR.AnandaActivity;
import com.bratelor.anandaR.AnandaApplication;
import com.bratelor.anandaR.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Helper {

    private Context context;

    private DisplayImageOptions generalOptions;

    private static Helper instance = new Helper();


    public void setContext(Context context) {

        this.context = context;
    }

    public Context getContext(){

        return this.context;
    }

    public static Helper getHelper(){

        return instance;
    }

    /**
     * Reads the baseUrl string resource; the REST helper classes append "api/music/" to it.
     */
    public String getBaseURL(){

        return context.getResources().getString(R.string.baseUrl);

    }

    public long getExternalFreeSpace() {

        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        stat.restat(Environment.getExternalStorageDirectory().getPath());
        // Both factors are cast to long before multiplying so large volumes do not overflow int.
        // For example, 1,000,000 blocks of 4096 bytes give 4,096,000,000, which is above
        // Integer.MAX_VALUE.
        return (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
    }


    public void initDisplayImageOptions() {

        // Images are cached in memory and on disk and decoded as RGB_565, which uses two bytes per
        // pixel instead of ARGB_8888's four. They are scaled to the target size and faded in over
        // 100 ms.
        generalOptions =new DisplayImageOptions.Builder()
                .delayBeforeLoading(0)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new FadeInBitmapDisplayer(100))
                .build();
    }


    /**
     * Builds the options first so generalOptions is set before it becomes the default, and needs
     * setContext to have run. The limits are a 10 MB LRU memory cache (10,485,760 bytes) and a 50
     * MB disk cache capped at 100 files.
     */
    public void initImageLoader() {

        initDisplayImageOptions();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext())
                .memoryCache(new LruMemoryCache(10 * 1024 * 1024))
                .discCacheSize(50 * 1024 * 1024)
                .discCacheFileCount(100)
                .defaultDisplayImageOptions(generalOptions)
                .writeDebugLogs()
                .build();

        ImageLoader.getInstance().init(config);

    }

    public boolean isTablet() {

        // Masks the size bits out of screenLayout, so large and xlarge screens both count as
        // tablets while normal and small do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Issues a blocking GET and returns true only for status 200. Other codes, bad URLs and
     * network errors are caught and printed, and all of them give false.
     */
    public boolean exists(String URLName) {

        boolean result = false;

        try {
            HttpClient client = new DefaultHttpClient();

            HttpGet httpRequest = new HttpGet(URLName);

            HttpResponse httpResponse = client.execute(httpRequest);

            if(httpResponse.getStatusLine().getStatusCode() == 200) {
                result = true;
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        return result;
    }

    /**
     * Puts the delimiter only between items: ["a", "b", "c"] with "," gives "a,b,c", and a single
     * item comes back alone.
     */
    public String join(Collection<?> items, String delimiter){

        StringBuilder builder = new StringBuilder();
        Iterator<?> iter = items.iterator();

        while (iter.hasNext()) {

            builder.append(iter.next());

            if (!iter.hasNext()) {

                break;

            }

            builder.append(delimiter);
        }

        return builder.toString();

    }

    /**
     * Reverses join with set semantics. The delimiter is a regular expression for split, so "|" or
     * "." need escaping, and repeats collapse, so "a,b,a" gives {a, b}.
     */
    public HashSet<String> readJoinedObjects(String delimiter, String storedData){

        HashSet<String> result = new HashSet<String>();

        String[] data =  storedData.split(delimiter);

        for(String item : data) {

            result.add(item);
        }

        return result;
    }

    /**
     * eventValue reaches only AppsFlyer; -1 means no value and sends an empty string in its place.
     */
    public void handleEvent(String category, String action, String eventLabel , int eventValue) {
        Log.d("Analytics", category + " \\ " + action + " \t value:  " + eventValue);

        AnandaApplication.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(eventLabel)
                .build());

        AppsFlyerLib.
                sendTrackingWithEvent(context,
                        action,
                        eventValue == -1 ? "":Integer.toString(eventValue));

    }

    /**
     * For example, music 3 and voice 7 give "PLAY MUSIC: 3 - MEDITATION: 7"; getPreviewActionPlay
     * differs only in its prefix.
     */
    public String getMediataionActionPlay (int musicId,int voiceId){

        return "PLAY MUSIC: " + musicId + " - MEDITATION: " + voiceId;
    }
    public String getPreviewActionPlay (int musicId,int voiceId){

        return "PREVIEW MUSIC: " + musicId + " - MEDITATION: " + voiceId;
    }


    /**
     * Skips any zero length: music 4 for 120 seconds with voice length 0 sends only "PLAYTIME
     * MUSIC: 4" with value 120.
     */
    public void uploadMusicAndVoicePlayedLength(int musicId , int musicLengthSeconds, int voiceId, int voiceLengthSeconds){
        if (musicLengthSeconds != 0) {
            handleEvent("PLAYTIME MUSIC"
                    , "PLAYTIME MUSIC: " + musicId
                    , ""
                    , musicLengthSeconds);
        }
        if (voiceLengthSeconds != 0) {
            handleEvent("PLAYTIME MEDITATION"
                    , "PLAYTIME MEDITATION: " + voiceId
                    , ""
                    , voiceLengthSeconds);
        }
    }

    /**
     * Reports to AppsFlyer only, with the price as text, so 2.99 is sent as "2.99".
     */
    public void ecommerceFlyersPublish( String id,double price){
        AppsFlyerLib.
                sendTrackingWithEvent(context
                        ,"PURCHASE: " + id
                        ,Double.toString(price));
    }

    /**
     * Sends the transaction hit and then the item hit with the same currency, and tax and shipping
     * set to zero. Revenue is productPrice alone, not multiplied by quantity. dispatchLocalHits
     * then pushes the queued hits out immediately.
     */
    public void ecommercePublish(String transactionID, String currencyCode, String productName,String productSKU, Double productPrice, long quantity) {

        Log.d("Analytics Ecommerce",productName + " - " + productPrice  + " - " + currencyCode);


        Tracker easyTracker = AnandaApplication.getInstance().getTracker();

        easyTracker.send(new HitBuilders.TransactionBuilder()
                        .setTransactionId(transactionID)
                        .setAffiliation("Google Play Store")
                        .setRevenue(productPrice)
                        .setTax(0.00)
                        .setShipping(0.00)
                        .setCurrencyCode(currencyCode)
                        .build()
        );
        easyTracker.send(new HitBuilders.ItemBuilder()
                .setName(productName)
                .setSku(productSKU)
                .setCategory("Google In-App Purchase")
                .setPrice(productPrice)
                .setQuantity(quantity)
                .setCurrencyCode(currencyCode)
                .build());

        GoogleAnalytics.getInstance(context).dispatchLocalHits();


    }

    public PendingIntent getMeditationNotificationPendingIntent(Context context) {
        // Creates an Intent for the Activity
        Intent resultIntent = new Intent(context, AnandaActivity.class);
        Log.e("sd","asd");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(AnandaActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);

        // Request code 1 with FLAG_UPDATE_CURRENT makes repeated calls return the same
        // PendingIntent with its intent refreshed. It opens AnandaActivity above its declared
        // parent activities.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);

        return resultPendingIntent;
    }

    public static double convertDpToPixel(double dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Dividing by 160.0 keeps the factor fractional: at 240 dpi it is 1.5, so 10 dp gives 15
        // px, whereas integer division would give a factor of 1.
        double px = dp * (metrics.densityDpi / 160.0);
        return px;
    }

    /**
     * This method converts device specific pixels to density independent pixels.
     *
     * @param px      A value in px (pixels) unit. Which we need to convert into dp
     * @param context Context to get resources and device specific display metrics
     * @return A double value to represent dp equivalent to px value
     */
    public static double convertPixelsToDp(double px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // At 320 dpi the divisor is 2, so 30 px gives 15 dp.
        double dp = px / (metrics.densityDpi / 160.0);
        return dp;
    }

    /**
     * True when at least one installed service answers the in-app billing bind action.
     */
    public static boolean isBillingAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent serviceIntent = new Intent(
                "com.android.vending.billing.InAppBillingService.BIND");
        List<ResolveInfo> list = packageManager.queryIntentServices(serviceIntent,
                0);

        if (list.size() > 0) {
            return true;
        }

        return false;
    }

    public static boolean checkPlayServices(Activity activity) {
        // Checks against the context stored in Helper; any result other than SUCCESS is logged and
        // returns false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Helper.getHelper().getContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.i("GooglePlay", "This device is not supported.");
            return false;
        }
        return true;
    }
}
