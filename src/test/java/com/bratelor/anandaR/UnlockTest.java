package com.bratelor.anandaR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import server.AnandaServer;

@RunWith(RobolectricTestRunner.class)
public class UnlockTest {

	private AnandaServer server;
	private MusicService service;
	private AnandaActivity activity;
	private SharedPreferences preferences;

	@Before
	public void setUp() throws Exception {
		server = new AnandaServer(8089, new File("stubs/server"), new File("stubs/server")).start();
		Host.signIn();
		preferences = ((AnandaApplication) Host.app()).getSharedPreferences();
		service = Host.createMusicService(60000);
	}

	@After
	public void tearDown() {
		server.stop();
		service.onDestroy();
	}

	private UnlockDialog openDialog() {
		activity = Host.openMainScreen();
		activity.findViewById(R.id.buy_all_text).performClick();
		return (UnlockDialog) ShadowDialog.getLatestDialog();
	}

	private static String text(TextView view) {
		return view.getText().toString();
	}

	private String title(UnlockDialog dialog) {
		return text((TextView) dialog.findViewById(R.id.unlock_title));
	}

	private String info(UnlockDialog dialog) {
		return text((TextView) dialog.findViewById(R.id.unlock_text));
	}

	@Test
	public void aValidAddressGetsTheUnlockCode() throws Exception {
		final UnlockDialog dialog = openDialog();
		assertEquals(activity.getString(R.string.unlock_popup_title), title(dialog));
		assertEquals(activity.getString(R.string.unlock_popup_text), info(dialog));
		assertFalse(dialog.okButton.isEnabled());
		dialog.email.setText("not an address");
		assertFalse(dialog.okButton.isEnabled());
		dialog.email.setText("someone@example.com");
		assertTrue(dialog.okButton.isEnabled());

		InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(dialog.email, 0);
		dialog.okButton.performClick();
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		Host.waitUntil(() -> title(dialog).equals(activity.getString(R.string.unlock_popup_title_done)));
		assertEquals(activity.getString(R.string.unlock_popup_text_done), info(dialog));
		assertTrue(preferences.getBoolean("unlockCodeSent", false));
		assertEquals(View.GONE, dialog.email.getVisibility());

		dialog.okButton.performClick();
		assertFalse(dialog.isShowing());
		assertEquals("", text(dialog.email));
	}

	@Test
	public void anAddressUsedBeforeIsRefusedAndEnterSends() throws Exception {
		server.accountRetain(new ObjectMapper().readTree("{\"email\":\"someone@example.com\"}"));
		preferences.edit().putBoolean("isAnyBought", true).commit();
		final UnlockDialog dialog = openDialog();
		assertEquals(activity.getString(R.string.unlock_popup_text_4month), info(dialog));
		assertEquals(activity.getString(R.string.unlock_popup_send_4month), text(dialog.okButton));

		dialog.email.setText("someone@example.com");
		dialog.email.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Host.waitUntil(() -> info(dialog).equals(activity.getString(R.string.unlock_popup_text_done_4month_allready)));
		assertFalse(preferences.getBoolean("unlockCodeSent", false));
	}

	@Test
	public void aSentCodeIsRememberedForBuyersOnly() {
		preferences.edit().putBoolean("unlockCodeSent", true).commit();
		UnlockDialog dialog = openDialog();
		assertEquals(activity.getString(R.string.unlock_popup_title), title(dialog));
		dialog.findViewById(R.id.close_popup_image).performClick();
		assertFalse(dialog.isShowing());

		preferences.edit().putBoolean("isAnyBought", true).commit();
		activity.findViewById(R.id.buy_all_text).performClick();
		dialog = (UnlockDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.unlock_popup_title_already_sent), title(dialog));
		assertEquals(activity.getString(R.string.unlock_popup_text_already_sent_4month), info(dialog));
	}

	@Test
	public void theOlderPopupFormSendsTheAddressToo() throws Exception {
		activity = Host.openMainScreen();
		final UnlockPopUp popup = new UnlockPopUp(activity, preferences);
		popup.Show(activity.findViewById(R.id.play_image), 0);
		assertEquals(activity.getString(R.string.unlock_popup_text), text(popup.infoText));
		popup.email.setText("other@example.com");
		popup.okButton.performClick();
		Host.waitUntil(() -> text(popup.titleText).equals(activity.getString(R.string.unlock_popup_title_done)));
		assertTrue(preferences.getBoolean("unlockCodeSent", false));
	}
}
