/*
 * Shows a popup sized from an anchor view that collects an email address and sends it, with the
 * app id and the saved purchase flag, to a remote retain service. The constructor inflates the
 * layout, finds the views and attaches the listeners. Show then sizes and places the window, and
 * one overload also picks the screen from shared preferences. A successful reply stores
 * "unlockCodeSent" and turns the send button into a close button. The close image and the outer
 * layout both clear the field and dismiss the popup.
 */
package com.bratelor.anandaR;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bratelor.anandaR.helper.IRetainRequestHelper;
import com.bratelor.anandaR.models.Answer;
import com.bratelor.anandaR.models.RestCallBack;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnlockPopUp extends PopupWindow {
	/**
	 * Static, so each new popup's constructor replaces the preferences that every existing
	 * instance reads.
	 */
	private static SharedPreferences preferences;
	ImageView closeImage;
	TextView titleText;
	TextView infoText;
	EditText email;
	Button okButton;
	ScrollView scrollView;
	LinearLayout innerLayout;
	LinearLayout outerLayout;
	View view;
	Context context;
	/**
	 * Holds this instance so the inner close listener can dismiss the popup.
	 */
	UnlockPopUp thisPopup;
	
	public UnlockPopUp(Context pContext, SharedPreferences preferences) {
		super(pContext);
		context = pContext;
		
		view = LayoutInflater.from(context).inflate(
		    R.layout.popup_unlock, null);
		this.setContentView(view);
		// A popup has to be focusable for its EditText to receive keyboard input.
		this.setFocusable(true);
		this.setBackgroundDrawable(null);
		// The views must be found before viewEventHandlerSetup attaches listeners to them.
		viewInflater();
		viewEventHandlerSetup();
		UnlockPopUp.preferences = preferences;
		
		thisPopup = this;
		
	}
	
	/**
	 * Sets the given title and text but does not call loadUi, so the button and the email field
	 * keep the state the last screen left. The height adds barHeight to the anchor's height, so
	 * 1200 + 60 gives 1260 pixels, and the width matches the anchor.
	 */
	public void Show(View pView, int barHeight, String pTitle, String pInfo) {
		scrollView.scrollTo(0, 0);
		infoText.setText(pInfo);
		titleText.setText(pTitle);
		this.setHeight(pView.getHeight() + barHeight);
		this.setWidth(pView.getWidth());
		this.showAtLocation(pView, Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Uses the same sizing and placement, then calls loadUi after showing so the screen follows
	 * the current saved flags.
	 */
	public void Show(View pView, int barHeight) {
		scrollView.scrollTo(0, 0);
		this.setHeight(pView.getHeight() + barHeight);
		this.setWidth(pView.getWidth());
		this.showAtLocation(pView, Gravity.CENTER, 0, 0);
		loadUi();
		
	}
	
	private void viewInflater() {
		closeImage = (ImageView) view.findViewById(R.id.close_popup_image);
		infoText = (TextView) view.findViewById(R.id.unlock_text);
		titleText = (TextView) view.findViewById(R.id.unlock_title);
		innerLayout = (LinearLayout) view.findViewById(R.id.inner_layout);
		outerLayout = (LinearLayout) view.findViewById(R.id.outer_layout);
		email = (EditText) view.findViewById(R.id.unlock_email);
		scrollView = (ScrollView) view.findViewById(R.id.unlock_scrollview);
		okButton = (Button) view.findViewById(R.id.sendBtn);
	}
	
	private void viewEventHandlerSetup() {
		closeImage.setOnClickListener(new ClosePopUpClick());
		outerLayout.setOnClickListener(new ClosePopUpClick());
		okButton.setOnClickListener(new SendRegistrationClick());
		email.addTextChangedListener(new ValidateEmailWatcher());
		email.setOnKeyListener(new KeyboardOkClick());
	}
	
	public static boolean isEmailValid(String email) {
		boolean isValid = false;
		
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
		CharSequence inputStr = email;
		
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}
	
	private class ValidateEmailWatcher implements TextWatcher {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		/**
		 * Enables sending only while the whole text is a valid address, and re-checks after every
		 * edit.
		 */
		@Override
		public void afterTextChanged(Editable s) {
			String newEmail = s.toString();
			
			if (isEmailValid(newEmail)) {
				okButton.setEnabled(true);
			}
			else {
				okButton.setEnabled(false);
			}
		}
	}
	
	private class ClosePopUpClick implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			// Clearing the text fires the watcher, which leaves the OK button disabled.
			email.setText("");
			thisPopup.dismiss();
		}
		
	}
	
	private class SendRegistrationClick implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			registrationDone();
		}
		
	}
	
	private class KeyboardOkClick implements View.OnKeyListener {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean result = false;
			// Enter key-down only hides the keyboard and consumes the event; it does not send the
			// address.
			if ((event.getAction() == KeyEvent.ACTION_DOWN)
			    && (keyCode == KeyEvent.KEYCODE_ENTER)) {
				hideSoftKeyboard();
				
				result = true;
			}
			return result;
		}
		
	}
	
	/**
	 * On a successful reply it stores the flag and shows the done screen. A reply without success
	 * leaves the form as it was.
	 */
	private void registrationDone() {
		hideSoftKeyboard();
		String strEmail = email.getText().toString();
		Boolean subscribed = preferences.getBoolean("isAnyBought", false);
		IRetainRequestHelper.getRetainRequestHelper()
		    .getRetainRequestClient()
		    .accountretain(strEmail, context
		        .getResources().getString(R.string.appNameId), subscribed,
		            new RestCallBack<Answer>() {
			            
			            @Override
			            public void onFinished(Answer answer) {
				            if (answer.success) {
					            SharedPreferences.Editor editor = preferences.edit();
					            editor.putBoolean("unlockCodeSent", true);
					            editor.apply();
					            loadUiDone();
				            }
			            }
		            });
		
	}
	
	/**
	 * Hides the soft keyboard shown for the window that holds the email field.
	 */
	public void hideSoftKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(
		    Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(
		    email.getWindowToken(), 0);
	}
	
	/**
	 * Runs on every call to the two-argument Show, so each opening reflects the flags as saved at
	 * that moment.
	 */
	private void loadUi() {
		Boolean unlockCodeSent = preferences.getBoolean("unlockCodeSent", false);
		
		if (unlockCodeSent) {
			loadUiAlreadySent();
		}
		else {
			loadUiDefault();
		}
	}
	
	/**
	 * Rebinds the send listener, which the other screens replace with ClosePopUpClick, and starts
	 * with the button disabled until the watcher sees a valid address.
	 */
	private void loadUiDefault() {
		Boolean anyItemBought = preferences.getBoolean("isAnyBought", false);
		
		titleText.setText(R.string.unlock_popup_title);
		
		if (anyItemBought) {
			infoText.setText(R.string.unlock_popup_text_4month);
			okButton.setText(R.string.unlock_popup_send_4month);
		}
		else {
			infoText.setText(R.string.unlock_popup_text);
			okButton.setText(R.string.unlock_popup_send);
		}
		
		email.setVisibility(View.VISIBLE);
		okButton.setOnClickListener(new SendRegistrationClick());
		okButton.setEnabled(false);
	}
	
	/**
	 * Hides the email field and makes the button close the popup, enabled, since there is nothing
	 * left to validate.
	 */
	private void loadUiDone() {
		Boolean anyItemBought = preferences.getBoolean("isAnyBought", false);
		
		titleText.setText(R.string.unlock_popup_title_done);
		
		if (anyItemBought) {
			infoText.setText(R.string.unlock_popup_text_done_4month);
		}
		else {
			infoText.setText(R.string.unlock_popup_text_done);
		}
		
		okButton.setText(R.string.unlock_popup_close);
		email.setVisibility(View.GONE);
		okButton.setOnClickListener(new ClosePopUpClick());
		okButton.setEnabled(true);
	}
	
	/**
	 * Only buyers see the already-sent screen; otherwise the send form is shown again even though
	 * a code was sent.
	 */
	private void loadUiAlreadySent() {
		Boolean anyItemBought = preferences.getBoolean("isAnyBought", false);
		
		if (anyItemBought) {
			titleText.setText(R.string.unlock_popup_title_already_sent);
			infoText.setText(R.string.unlock_popup_text_already_sent_4month);
			okButton.setText(R.string.unlock_popup_close);
			email.setVisibility(View.GONE);
			okButton.setOnClickListener(new ClosePopUpClick());
			okButton.setEnabled(true);
		}
		else {
			loadUiDefault();
		}
		
	}
	
}
