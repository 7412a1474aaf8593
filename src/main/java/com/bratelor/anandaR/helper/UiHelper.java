/*
 * Static helpers that build and show the app's dialogs and toasts, plus a simple timing logger.
 * Each alert method creates an AlertDialog through a builder, shows it at once and returns it;
 * button listeners dismiss the dialog and then hand off to the PlaybackFragment or to shared
 * preferences. The two progress-dialog handlers act as toggles: a first call shows a dialog and
 * the next call hides it, and both share one Timer and one show timestamp.
 */
package com.bratelor.anandaR.helper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.bratelor.anandaR.PlaybackFragment;
import com.bratelor.anandaR.R;
import com.bratelor.common.TimeDigitHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class UiHelper {
    /**
     * Shared by both progress handlers and created on first need; every delayed dismissal is
     * scheduled on it.
     */
    private static Timer timer;
    private static ProgressDialog dialog1;
    /**
     * Time the most recent progress dialog was shown, in milliseconds; both handlers write it, so
     * the one-second check is measured from whichever dialog appeared last.
     */
    private static long showDate;
    private static ProgressDialog dialog2;
    /**
     * Timestamp of the previous logDeltaTime call; zero means no call has happened yet.
     */
    public static long time;

    /**
     * Dismisses a progress dialog after a delay; a TimerTask runs on the Timer's background
     * thread, so the dismissal is posted to the activity's UI thread, where dialog calls must run.
     */
    private static class timerTask extends TimerTask {
		private FragmentActivity activity;
		private ProgressDialog dialog;

		public timerTask( FragmentActivity aActivity, ProgressDialog aDialog ) {
			this.activity = aActivity;
			this.dialog = aDialog;
		}
		
		@Override
		public void run() {
			activity.runOnUiThread( new Runnable(){

				@Override
				public void run() {
					dialog.dismiss();
				}
				
			});
		}
    	
    }
    
    /**
     * Logs the milliseconds since the previous call under the tag EncoLib; the first call only
     * records the time. Example: calls at 1000 and 1250 log dt: 250.
     */
    public static void logDeltaTime(String aString) {
    	long newTime = System.currentTimeMillis();
    	if (time != 0) {
    		long dt = newTime - time;
    		Log.w("EncoLib", aString + " - dt: " + dt);
    	}
    	
    	time = newTime;
    }
    
    /**
     * Shows a dialog that only its Ok button can close, because setCancelable(false) ignores back
     * presses and outside taps.
     */
    public static AlertDialog alert( Context context, String title, String message ) {
    	android.app.AlertDialog.Builder builder = new AlertDialog.Builder( context );
    	builder.setTitle( title );
    	builder.setMessage( message );
		builder.setPositiveButton( "Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		});
		builder.setCancelable(false);						

    	AlertDialog alert = builder.create();
    	alert.show();
    	return alert;
	}
    
	/**
	 * Asks the user to rate the app and records the answer in the private AnandaSharedPref
	 * preferences.
	 */
	public static AlertDialog alertRateApplication() {

		Context context = Helper.getHelper().getContext();
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder( context );

		builder.setTitle( context.getText( R.string.alertRateAppTitle ) );
		final SharedPreferences preferences = context.getSharedPreferences("AnandaSharedPref", Context.MODE_PRIVATE );
		// One editor is shared by both button listeners; each commit writes its change
		// synchronously.
		final SharedPreferences.Editor editor = preferences.edit();
		
		builder.setPositiveButton( context.getText( R.string.alertRateAppOk ), new DialogInterface.OnClickListener() {

			@Override
			public void onClick( DialogInterface dialog, int arg1 ) {
				dialog.dismiss();
				// Marks the app as rated before opening its store page, whose address is built
				// from this package's name.
				editor.putBoolean( "appRated", true ).commit();
				Intent goMarket = new Intent(Intent.ACTION_VIEW, Uri.parse( "http://play.google.com/store/apps/details?id=" + context.getPackageName() ) );
				context.startActivity( goMarket );
			}

		});

		
		builder.setNegativeButton( context.getText( R.string.alertRateAppCancel ), new DialogInterface.OnClickListener() {

			@Override
			public void onClick( DialogInterface dialog, int which ) {
				dialog.dismiss();
				// Postpones the prompt by seven days from now, stored as text in yyyy.MM.dd
				// HH:mm:ss form, and counts the refusal: a stored count of 2 becomes 3, and a
				// missing count is read as 0 and becomes 1.
				Calendar calendar = Calendar.getInstance();
				calendar.add( Calendar.DAY_OF_MONTH, 7 );
				SimpleDateFormat simpleDataFormat = new SimpleDateFormat( "yyyy.MM.dd HH:mm:ss" );
				String newDate = simpleDataFormat.format( calendar.getTime() );
				editor.putString( "nextRateDay", newDate ).commit();
				int dismissed = preferences.getInt("appRateDismissed", 0);
				editor.putInt("appRateDismissed", dismissed + 1).commit();
			}
			
		});
		
		AlertDialog alert = builder.create();
		// Outside taps do not close it; only the buttons record a choice.
		alert.setCanceledOnTouchOutside( false );
		alert.show();
		return alert;
	}
    /**
     * Offers to download a track already owned; confirming runs the fragment's space check and
     * download with false as the third flag.
     */
    public static AlertDialog alertDownloadBoughtTrack(
        final PlaybackFragment activity,
        final PlaybackFragment.SoundTrackType trackType,
        final int trackID ) {

    	
    	android.app.AlertDialog.Builder builder = new AlertDialog.Builder( activity.getActivity() );

        builder.setTitle( activity.getText( R.string.alertDownloadTitle ) );
        builder.setMessage( activity.getResources().getString(R.string.alertDownloadMessage ) );

        builder.setPositiveButton( activity.getText( R.string.alertDownloadOk ), new DialogInterface.OnClickListener() {

            public void onClick( DialogInterface dialog, int arg1 ) {
                dialog.dismiss();
                activity.checkHasEnoughSpaceAndDownload( trackType, trackID, false, true );
            }
        } );

        builder.setNegativeButton( activity.getText( R.string.alertDownloadCancel ), new DialogInterface.OnClickListener() {

            public void onClick( DialogInterface dialog, int arg1 ) {
                dialog.dismiss();
            }
        } );
        AlertDialog dlg = builder.create();
		dlg.setCanceledOnTouchOutside( true );
        dlg.show();
        return dlg;
    }
    
    /**
     * Shows the minimum meditation time message: the first text, minTime formatted by
     * GetElapsedTime, a period and the second text. Confirming sets the fragment's minimum time to
     * getBaseTime of minTime.
     */
    public static AlertDialog alertMinMeditationTome( Context context, int minTime, PlaybackFragment fragment ) {
    	android.app.AlertDialog.Builder builder = new AlertDialog.Builder( context );
        builder.setTitle( context.getText( R.string.alertErrorTitle ) );
        builder.setMessage( context.getText( R.string.alertMeditationText ) + " " + TimeDigitHelper.GetElapsedTime( minTime ) +  "."  + context.getText( R.string.alertMeditationText2 ) );

        builder.setPositiveButton( context.getText( R.string.alertMeditationOk ), new DialogInterface.OnClickListener() {

            @Override
            public void onClick( DialogInterface dialog, int arg1 ) {
                dialog.dismiss();
                fragment.setMinTime( TimeDigitHelper.getBaseTime( minTime ) );
            }
        } );
        
        builder.setNegativeButton( context.getText( R.string.alertMeditationCancel ), new DialogInterface.OnClickListener() {

            @Override
            public void onClick( DialogInterface dialog, int which ) {
                dialog.dismiss();
            }
        } );
        
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside( true );
        alert.show();
        return alert;
    }

    /**
     * Offers to buy every track; confirming hands off to checkAndBuyAllTrack on the fragment.
     */
    public static AlertDialog alertBuyAllTracks(
        final PlaybackFragment activity ) {
    	android.app.AlertDialog.Builder builder = new AlertDialog.Builder( activity.getActivity() );

        builder.setTitle( activity.getText( R.string.alertBuyAlbumTitle ) );
        builder.setMessage( activity.getResources().getString( R.string.alertBuyMessageAll) );
        builder.setPositiveButton( activity.getText( R.string.alertBuyOk ), new DialogInterface.OnClickListener() {

            public void onClick( DialogInterface dialog, int arg1 ) {
                dialog.dismiss();
                activity.checkAndBuyAllTrack();
            }
        } );

        builder.setNegativeButton( activity.getText( R.string.alertBuyCancel ), new DialogInterface.OnClickListener() {

            public void onClick( DialogInterface dialog, int which ) {
                dialog.dismiss();
            }
        } );
        AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside( true );
        dlg.show();
        return dlg;
    }

    public static AlertDialog alertBuyNewTrack( final PlaybackFragment activity, final PlaybackFragment.SoundTrackType trackType, final int trackID ) {
    	android.app.AlertDialog.Builder builder = new AlertDialog.Builder( activity.getActivity() );

        builder.setTitle( activity.getText( R.string.alertBuyTitle ) );
        // MUSIC and VOICE tracks get the single-track purchase text; any other type shows the
        // buy-all text.
        if( trackType == PlaybackFragment.SoundTrackType.MUSIC || trackType == PlaybackFragment.SoundTrackType.VOICE )
            builder.setMessage( activity.getResources().getString( R.string.alertBuyMessage ) );
        else
            builder.setMessage( activity.getResources().getString( R.string.alertBuyMessageAll ) );
        
        builder.setPositiveButton( activity.getText( R.string.alertBuyOk ), new DialogInterface.OnClickListener() {

            public void onClick( DialogInterface dialog, int arg1 ) {
                dialog.dismiss();
                // Both flags are true here, where alertDownloadBoughtTrack passes false, true for
                // a track already owned.
                activity.checkHasEnoughSpaceAndDownload( trackType, trackID, true, true );
            }
        } );

        builder.setNegativeButton( activity.getText( R.string.alertBuyCancel ), new DialogInterface.OnClickListener() {

            public void onClick( DialogInterface dialog, int which ) {
                dialog.dismiss();
            }
        } );
        AlertDialog dlg = builder.create();
		dlg.setCanceledOnTouchOutside( true );
        dlg.show();
        return dlg;
    }
    
    /**
     * Album purchase prompt with the not-enough-space text; confirming calls buyAlbum directly
     * rather than checkAndBuyAllTrack.
     */
    public static AlertDialog alertBuyAllTracksNotEnoughSpace( final PlaybackFragment activity ) {
    	android.app.AlertDialog.Builder builder = new AlertDialog.Builder( activity.getActivity() );

        builder.setTitle( activity.getText( R.string.alertBuyAlbumTitle ) );
        builder.setMessage( activity.getResources().getString( R.string.alertBuyAlbumNotEnoughSpace ) );
        builder.setPositiveButton( activity.getText( R.string.alertBuyOk ), new DialogInterface.OnClickListener() {

            public void onClick( DialogInterface dialog, int arg1 ) {
                dialog.dismiss();
                activity.buyAlbum();
            }
        } );

        builder.setNegativeButton( activity.getText( R.string.alertBuyCancel ), new DialogInterface.OnClickListener() {

            public void onClick( DialogInterface dialog, int which ) {
                dialog.dismiss();
            }
        } );
        AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside( true );
        dlg.show();
        return dlg;
    }
    
	/**
	 * Explains preview mode; the Ok button sits in the negative slot so the positive slot stays
	 * free for the optional buy-all offer.
	 */
	public static AlertDialog alertPreviewAndBuyAll( final PlaybackFragment activity ) {
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder( activity.getActivity() );

		builder.setTitle( activity.getResources().getText( R.string.alertPreviewModeTitle ) );
		builder.setMessage( activity.getResources().getString( R.string.alertPreviewModeText ) );
		builder.setNegativeButton( activity.getText( R.string.ok_label ), new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int arg1 ) {
				dialog.dismiss();
			}
		} );

		
		// Offer buying the whole album unless it is already bought.
		if ( !PlaybackFragment.getPreferences().getBoolean( "isAllBought", false )) {
				// Label is the buy-all text followed by the stored albumPrice, or by the
				// priceBuyAll resource when no price is stored.
				builder.setPositiveButton( 
							activity.getText( R.string.buy_all_string ) +
							PlaybackFragment.getPreferences().getString("albumPrice", 
							activity.getResources().getString( R.string.priceBuyAll ) ), 
							new DialogInterface.OnClickListener() 
						{
							public void onClick( DialogInterface dialog, int which ) {
								dialog.dismiss();
								activity.checkAndBuyAllTrack();
							}
						} 
					);
		}
	
		AlertDialog dlg = builder.create();
		dlg.setCanceledOnTouchOutside( true );
		dlg.show();
		return dlg;
	}

	/**
	 * Toggles a blocking progress dialog: a call while none is tracked shows one, the next call
	 * hides it. If it has been visible over one second it closes at once; otherwise it closes 500
	 * ms later, so one shown at 0 and hidden at 300 ms disappears near 800 ms.
	 */
	public static void handleProgressDialog1(FragmentActivity activity ) {
		if ( dialog1 == null ) {
			showDate = System.currentTimeMillis();
			dialog1 = new ProgressDialog(activity);
			dialog1.setMessage( activity.getResources().getString( R.string.progressDialogTitle ) );
		    dialog1.setCancelable( false );
		    dialog1.setCanceledOnTouchOutside( false );
		    dialog1.show();
		} else {
			if ( System.currentTimeMillis() - showDate > 1000 ) {
				dialog1.dismiss();
				dialog1 = null;
			} else {
				if ( timer == null )
					timer = new Timer();
			    timer.schedule(new timerTask( activity, dialog1 ), 500);
				// Cleared at once, so a call during the 500 ms wait shows a new dialog while the
				// old one is still waiting to be dismissed.
				dialog1 = null;
			}
		}
	}
	
	/**
	 * Same toggle as handleProgressDialog1 for a second, separate dialog; it shares the timer and
	 * the show timestamp with it.
	 */
	public static void handleProgressDialog2( FragmentActivity activity ) {
		if ( dialog2 == null ) {
			showDate = System.currentTimeMillis();
			dialog2 = new ProgressDialog( activity );
			dialog2.setMessage(activity.getResources().getString( R.string.progressDialogTitle) );
			dialog2.setCancelable( false );
			dialog2.setCanceledOnTouchOutside( false );
		    dialog2.show();
		} else {
			if ( System.currentTimeMillis() - showDate > 1000 ) {
				dialog2.dismiss();
				dialog2 = null;
			} else {
				if ( timer == null )
					timer = new Timer();
			    timer.schedule(new timerTask(activity, dialog2), 500);
			    dialog2 = null;
			}
		}
	}

	 /**
	  * Shows the text as a long-duration toast.
	  */
	 public static void makeToast( Context context, String text ) {
			Toast.makeText( context, text, Toast.LENGTH_LONG ).show();
	}
}
