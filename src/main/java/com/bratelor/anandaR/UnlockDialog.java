/*
 * Shows a dialog that asks for an email address, sends it with the app id and the saved purchase
 * flag to a remote retain service, and rewrites its own text and button role from the reply. Two
 * shared-preference flags carry state between openings: "unlockCodeSent" picks the first screen,
 * and "isAnyBought" picks the wording and the flag sent with the request. Once the layout is
 * built, the four listeners are wired and loadUi picks the form or the already-sent screen. A
 * reply switches to the done or used-email screen, and each switch rebinds the OK button to either
 * send or close.
 */
package com.bratelor.anandaR;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratelor.anandaR.helper.IRetainRequestHelper;
import com.bratelor.anandaR.models.Answer;
import com.bratelor.anandaR.models.RestCallBack;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnlockDialog extends Dialog {
	public Activity context;
	public Dialog thisDialog;
	/**
	 * Static, so each constructor call replaces the preferences that every existing instance
	 * reads.
	 */
	private static SharedPreferences preferences;
	ImageView closeImage;
	TextView titleText;
	TextView infoText;
	public EditText email;
	public Button okButton;
	
	public UnlockDialog(Activity activity, SharedPreferences preferences) {
		super(activity);
		this.context = activity;
		UnlockDialog.preferences = preferences;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because requesting a window feature after the content
		// is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_unlock);
		okButton = (Button) findViewById(R.id.sendBtn);
		email = (EditText) findViewById(R.id.unlock_email);
		closeImage = (ImageView) findViewById(R.id.close_popup_image);
		infoText = (TextView) findViewById(R.id.unlock_text);
		titleText = (TextView) findViewById(R.id.unlock_title);
		
		closeImage.setOnClickListener(new ClosePopUpClick());
		okButton.setOnClickListener(new SendRegistrationClick());
		email.addTextChangedListener(new ValidateEmailWatcher());
		email.setOnKeyListener(new KeyboardOkClick());
		
		this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		// Runs after every view is found and wired, since the loadUi methods write to those views.
		loadUi();
		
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
		 * Runs after every edit, so the send button stays enabled only while the whole text is a
		 * valid address; an empty field disables it.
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
			// Clearing the text also fires the watcher, which disables the OK button.
			email.setText("");
			dismiss();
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
			// Consumes only the Enter key-down. It sends only when the watcher has enabled the
			// button, so with an invalid address the key is swallowed and nothing is sent.
			if ((event.getAction() == KeyEvent.ACTION_DOWN)
			    && (keyCode == KeyEvent.KEYCODE_ENTER)) {
				if (okButton.isEnabled())
					registrationDone();
				
				result = true;
			}
			return result;
		}
		
	}
	
	/**
	 * Posts the typed address, the app id string and the purchase flag, and the reply comes back
	 * through the callback. On success it stores "unlockCodeSent", so a later build of this UI
	 * opens on the already-sent screen; any other answer shows the used-email screen.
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
				        else { // already used email
					        loadUiUsedEmail();
				        }
			        }
		        });
		
	}
	
	/**
	 * Hides the soft keyboard shown for the window that holds the email field.
	 */
	public void hideSoftKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(
		    Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(
		    email.getWindowToken(), 0);
	}
	
	/**
	 * Called from onCreate, which runs when the dialog's content is first created, so the screen
	 * is chosen at that point.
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
	 * The send listener is rebound because the other screens replace it with ClosePopUpClick. The
	 * button starts disabled until the watcher sees a valid address.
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
	 * The already-sent screen is shown only to buyers; when "isAnyBought" is false the send form
	 * appears again, even though a code was sent.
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
	
	/**
	 * Uses the done screen's title and button setup and differs only in its info text.
	 */
	private void loadUiUsedEmail() {
		Boolean anyItemBought = preferences.getBoolean("isAnyBought", false);
		
		titleText.setText(R.string.unlock_popup_title_done);
		
		if (anyItemBought) {
			infoText.setText(R.string.unlock_popup_text_done_4month_allready);
		}
		else {
			infoText.setText(R.string.unlock_popup_text_done_allready);
		}
		
		okButton.setText(R.string.unlock_popup_close);
		email.setVisibility(View.GONE);
		okButton.setOnClickListener(new ClosePopUpClick());
		okButton.setEnabled(true);
	}
	
}
