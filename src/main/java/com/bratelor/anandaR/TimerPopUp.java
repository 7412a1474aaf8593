/*
 * A popup for choosing and showing a countdown. Two pickers set hours and minutes, and an action
 * button either asks the PlaybackFragment to start an extended timer or cancels a running one. One
 * layout holds two modes, a set mode with the pickers and a countdown mode with six digit views,
 * and isActivated tracks which mode is current. initTimer switches to countdown mode and seeds the
 * digits, refreshTimer redraws them and the external timer icon from a seconds count, and
 * invalidateTimer or the reset click switch back. setTimerIconReference must be called, and Show
 * must have supplied the fragment, before these paths run, since both are used without null
 * checks.
 */
package com.bratelor.anandaR;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.bratelor.anandaR.helper.Helper;
import com.bratelor.anandaR.models.BaseTime;
import com.bratelor.common.TimeDigitHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

import net.simonvt.numberpicker.NumberPicker;

public class TimerPopUp extends PopupWindow {
	
	LinearLayout view;
	Button actionButton;
	ImageView closeImage;
	boolean isActivated,isShowing;
	TextView titleText;
	LinearLayout innerLayout;
	TimerPopUp thisPopup;
	NumberPicker hourPicker,minutePicker;
	Date startingDate, endDate;
	/**
	 * startingTime holds the chosen duration, either from the pickers or from the minimum passed
	 * to initTimer, and startingDate records the moment initTimer ran.
	 */
	BaseTime startingTime, currentTime;
	FrameLayout activeTimeLayoout, setTimeLayout;
	TextView countdownHoursHigh,countdownHoursLow,countdownMinutesHigh,
	countdownMinutesLow,countdownSecondsHigh,countdownSecondsLow;
	SherlockFragmentActivity context;
	private Timer timer;
	/**
	 * External TextView, outside this popup, that shows the compact remaining time and a timer on
	 * or off background; it is null until setTimerIconReference is called.
	 */
	private TextView timerIcon;
	private int secondsUntilFinished;
	private int remainingHours;
	private int remainingMinutes;
	private int remainingSeconds;
	private boolean isPlaying;
	
	PlaybackFragment fragment;
	
	public TimerPopUp(Context pContext) {
		super(pContext);
		// The cast means only a SherlockFragmentActivity may be passed; any other Context throws
		// ClassCastException here.
		context = (SherlockFragmentActivity)pContext;
		view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.popup_timer, null);
		// The empty BitmapDrawable background, together with setOutsideTouchable, is what lets a
		// tap outside the popup dismiss it.
		setBackgroundDrawable(new BitmapDrawable());
		setOutsideTouchable(true);
		
		setContentView(view);
        setFocusable(true);
        
        // getDimension returns pixels, so dividing by density yields whole dp (truncated by the
        // int cast), which convertDpToPixel turns back into pixels; for example, 600px at density
        // 2.0 gives 300dp.
        int dpHeight=(int) (pContext.getResources().getDimension(R.dimen.timer_popup_height) / pContext.getResources().getDisplayMetrics().density);
        setHeight((int) Helper.convertDpToPixel(dpHeight, pContext));
        
        int dpWidth=(int) (pContext.getResources().getDimension(R.dimen.timer_popup_width) / pContext.getResources().getDisplayMetrics().density);
        setWidth((int) Helper.convertDpToPixel(dpWidth, pContext));// dp equals pixels on MDPI screens and since the dpwidth is predefined we only have to translate to px
        
        // The order matters: views must be looked up before variableInit sets their texts and
        // ranges and before listeners are attached to them.
        viewInflater();
		variableInit();
		viewEventHandlerSetup();
	}
	
	/**
	 * This must be called before initTimer, refreshTimer, invalidateTimer or an action click,
	 * because each of these writes to timerIcon without checking it.
	 */
	public void setTimerIconReference(TextView aIcon){
		timerIcon = aIcon;
	}
	
	private void viewInflater() {
		actionButton = (Button)view.findViewById(R.id.timer_action);
		closeImage = (ImageView)view.findViewById(R.id.close_popup_image);
		titleText = (TextView)view.findViewById(R.id.action_title);
		innerLayout = (LinearLayout)view.findViewById(R.id.inner_layout);
		hourPicker = (NumberPicker)view.findViewById(R.id.numberPickerHour);
		minutePicker = (NumberPicker)view.findViewById(R.id.numberPickerMinute);
		activeTimeLayoout = (FrameLayout) view.findViewById(R.id.active_timer_layout);
		setTimeLayout = (FrameLayout) view.findViewById(R.id.set_timer_layout);
		
		// Each countdown digit is an included layout whose TextView shares the id countDownItem,
		// so the outer id picks the slot and the inner id picks its text.
		countdownHoursHigh = (TextView)view.findViewById(R.id.countdown_hours_high).findViewById(R.id.countDownItem);
		countdownHoursLow = (TextView)view.findViewById(R.id.countdown_hours_low).findViewById(R.id.countDownItem);
		countdownMinutesHigh = (TextView)view.findViewById(R.id.countdown_minutes_high).findViewById(R.id.countDownItem);
		countdownMinutesLow = (TextView)view.findViewById(R.id.countdown_minutes_low).findViewById(R.id.countDownItem);
		countdownSecondsHigh = (TextView)view.findViewById(R.id.countdown_seconds_high).findViewById(R.id.countDownItem);
		countdownSecondsLow = (TextView)view.findViewById(R.id.countdown_seconds_low).findViewById(R.id.countDownItem);
	}
	private void variableInit(){
		thisPopup = TimerPopUp.this;
		isActivated = false;
		isShowing = false;
		actionButton.setText(context.getResources().getString(R.string.timer_action_button_set));
		
		// Hours run from 0 to 9 and minutes from 0 to 59, with minutes defaulting to 10, so
		// untouched pickers give 0h10m, which is 600 seconds.
		hourPicker.setMaxValue(9);
		hourPicker.setMinValue(0);
		hourPicker.setFocusable(true);
		hourPicker.setFocusableInTouchMode(true);
		
		minutePicker.setMaxValue(59);
		minutePicker.setMinValue(0);
		minutePicker.setValue(10);
		minutePicker.setFocusable(true);
		minutePicker.setFocusableInTouchMode(true);
		
	}
	private void viewEventHandlerSetup() {
		actionButton.setOnClickListener(new ActionButtonClick());
		closeImage.setOnClickListener(new ClosePopUpClick());
		// setOnClickListener marks the view clickable even with a null listener, so taps on the
		// inner panel are consumed there.
		innerLayout.setOnClickListener(null);
		hourPicker.setOnValueChangedListener(null);
		minutePicker.setOnValueChangedListener(null);
	}
	
	/**
	 * Show works as a toggle: the first call opens the popup and a call while it is showing
	 * dismisses it. The fragment is stored either way and is later used by the action button.
	 */
	public void Show(View pView,int barHeight,PlaybackFragment fragment,int[] location, int width) {
		this.fragment = fragment;
		if(!isShowing()){
			// The x offset is cast to int before the multiplication; at density 1.0, 260px / 21 =
			// 12.38 truncates to 12, times 16 gives 192, so x = location[0] - 192 + width/2, and y
			// sits 370dp (in px) plus width/2 above location[1].
			this.showAtLocation(pView, Gravity.LEFT|Gravity.TOP, location[0]-(int)(Helper.convertDpToPixel(260, context)/21)*16+width/2, location[1]-(int)Helper.convertDpToPixel(370, context)-width/2);
		}else{
			thisPopup.dismiss();
		}
	}
	
	public void pauseTimer()
	{
		isPlaying = false;
		
	}
	
	public void resumeTimer()
	{
		isPlaying = true;
	}
	
	/**
	 * Returns to set mode just as the reset click does, but it does not call
	 * fragment.extendedMeditationClosed.
	 */
	public void invalidateTimer(){
		isPlaying = false;
		isActivated = false;
		
		actionButton.setText(context.getResources().getString(R.string.timer_action_button_set));
		activeTimeLayoout.setVisibility(FrameLayout.GONE);
		setTimeLayout.setVisibility(FrameLayout.VISIBLE);
		timerIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.icon_timeroff));
		timerIcon.setText("");
	}
	
	public void initTimer(BaseTime minimum){
		
			// isActivated is flipped, not set, so it ends true only when it was false before this
			// call.
			isActivated = !isActivated;
			
			actionButton.setText(context.getResources().getString(R.string.timer_action_button_reset));
			activeTimeLayoout.setVisibility(FrameLayout.VISIBLE);
			setTimeLayout.setVisibility(FrameLayout.GONE);
			thisPopup.dismiss();
			timerIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.timer_background));
			// Picker values always carry zero seconds and at most 9 hours, while a supplied
			// minimum may carry seconds or more hours.
			if(minimum == null)
				startingTime = new BaseTime(hourPicker.getValue(), minutePicker.getValue(), 0);
			else
				startingTime = minimum;
			startingDate = Calendar.getInstance().getTime();
			countdownHoursHigh.setText(String.valueOf(TimeDigitHelper.GetHigherValueDigit(startingTime.getHours())));
			countdownHoursLow.setText(String.valueOf(TimeDigitHelper.GetLowerValueDigit(startingTime.getHours())));
			countdownMinutesHigh.setText(String.valueOf(TimeDigitHelper.GetHigherValueDigit(startingTime.getMinutes())));
			countdownMinutesLow.setText(String.valueOf(TimeDigitHelper.GetLowerValueDigit(startingTime.getMinutes())));
			countdownSecondsHigh.setText(String.valueOf(TimeDigitHelper.GetHigherValueDigit(startingTime.getSeconds())));
			countdownSecondsLow.setText(String.valueOf(TimeDigitHelper.GetLowerValueDigit(startingTime.getSeconds())));
			
			// Example: 1h 5m 0s gives 3900 seconds, so hours = 1, minutes = 3900/60 - 60 = 5, and
			// seconds = 3900 % 60 = 0.
			secondsUntilFinished = startingTime.getHours()*3600 + startingTime.getMinutes()*60 +startingTime.getSeconds();
			remainingHours = secondsUntilFinished/3600;
			remainingMinutes = secondsUntilFinished/60 - remainingHours*60;
			remainingSeconds = secondsUntilFinished%60;
			
			// The icon shows only the largest nonzero unit: 3900 seconds shows "1h", 300 shows
			// "5m", and 45 shows "45s"; the last condition holds whenever it is reached.
			if(remainingHours > 0)
				timerIcon.setText(remainingHours + "h");
			else if(remainingMinutes > 0)
				timerIcon.setText(remainingMinutes + "m");
			else if(remainingHours < 1 && remainingMinutes < 1)
				timerIcon.setText(remainingSeconds+ "s");
	}
	
	/**
	 * Splits a seconds count into hours, minutes and seconds, then redraws both the icon label and
	 * the six countdown digits.
	 */
	public void refreshTimer(int secondsUntilFinished){
		// The parameter shadows the field, so the stored secondsUntilFinished keeps the value set
		// by initTimer or the action click. For example, 125 gives 0h, 2m and 5s, and the icon
		// shows "2m".
		remainingHours = secondsUntilFinished/3600;
		remainingMinutes = secondsUntilFinished/60 - remainingHours*60;
		remainingSeconds = secondsUntilFinished%60;
		
		if(remainingHours > 0)
			timerIcon.setText(remainingHours + "h");
		else if(remainingMinutes > 0)
			timerIcon.setText(remainingMinutes + "m");
		else if(remainingHours < 1 && remainingMinutes < 1)
			timerIcon.setText(remainingSeconds+ "s");
				
		countdownHoursHigh.setText(String.valueOf(TimeDigitHelper.GetHigherValueDigit(remainingHours)));
		countdownHoursLow.setText(String.valueOf(TimeDigitHelper.GetLowerValueDigit(remainingHours)));
		countdownMinutesHigh.setText(String.valueOf(TimeDigitHelper.GetHigherValueDigit(remainingMinutes)));
		countdownMinutesLow.setText(String.valueOf(TimeDigitHelper.GetLowerValueDigit(remainingMinutes)));
		countdownSecondsHigh.setText(String.valueOf(TimeDigitHelper.GetHigherValueDigit(remainingSeconds)));
		countdownSecondsLow.setText(String.valueOf(TimeDigitHelper.GetLowerValueDigit(remainingSeconds)));
	}
	
	private class ClosePopUpClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Closing only hides the popup: isActivated and the visible mode are kept, so
			// reopening shows the same mode.
			thisPopup.dismiss();
		}
	}
	private class ActionButtonClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Reset branch: the UI returns to set mode and the fragment is told. fragment must
			// already have been set by Show.
			if(isActivated){
				isActivated = !isActivated;
				actionButton.setText(context.getResources().getString(R.string.timer_action_button_set));
				activeTimeLayoout.setVisibility(FrameLayout.GONE);
				setTimeLayout.setVisibility(FrameLayout.VISIBLE);
				timerIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.icon_timeroff));
				timerIcon.setText("");
				fragment.extendedMeditationClosed();
			}else{
				// Start branch: this changes neither isActivated nor any view. The popup switches
				// to countdown mode only when initTimer runs.
				startingTime = new BaseTime(hourPicker.getValue(), minutePicker.getValue(), 0);
				secondsUntilFinished = startingTime.getHours()*3600 + startingTime.getMinutes()*60;
				try {
					// The default 0h10m passes 600. A RemoteException is only logged, which leaves
					// the popup in set mode.
					fragment.setExtendedTimer(startingTime.getHours()*3600 + startingTime.getMinutes()*60);
				} catch (RemoteException e) {
					Log.d("TimerPopUp", e.toString());
				}
			}
		}
	}
}
