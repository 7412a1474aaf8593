package com.bratelor.anandaR;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.util.IabHelper;
import com.bratelor.anandaR.helper.Helper;

/**
 * Main screen: hosts the playback fragment and opens the shop, store and about screens in its
 * place from the menu.
 */
public class AnandaActivity extends SherlockFragmentActivity {

	private static final int MENU_SHOP = 1;
	private static final int MENU_STORE = 2;
	private static final int MENU_ABOUT = 3;

	private PlaybackFragment playbackFragment;
	private boolean isShopState = false;
	private boolean isBackEnabled = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set on every creation, new or restored, so Helper always refers to the current activity
		// instance.
		Helper.getHelper().setContext(this);

		// On restore the fragment manager has already re-added the playback fragment, so it is
		// only looked up by tag; adding another would stack a second copy.
		if (savedInstanceState != null) {
			playbackFragment = (PlaybackFragment) getSupportFragmentManager().findFragmentByTag(PlaybackFragment.TAG);
			return;
		}
		playbackFragment = new PlaybackFragment();
		getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, playbackFragment, PlaybackFragment.TAG).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SHOP, Menu.NONE, R.string.shop_label);
		menu.add(Menu.NONE, MENU_STORE, Menu.NONE, R.string.store_label);
		menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.about_label);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_SHOP:
				showScreen(new ShopFragment(), ShopFragment.TAG);
				return true;
			case MENU_STORE:
				// Store and about screens get no tag, so of the menu screens only the shop can be
				// found by tag.
				showScreen(new StoreFragment(), null);
				return true;
			case MENU_ABOUT:
				StaticTextFragment about = new StaticTextFragment();
				about.setupFragment(R.string.about_label, R.string.about_text);
				showScreen(about, null);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/** Opens a screen in place of the current one; back returns to it. */
	public void showScreen(Fragment screen, String tag) {
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, screen, tag).addToBackStack(null).commit();
	}

	public PlaybackFragment getPlaybackFragment() {
		return playbackFragment;
	}

	public IabHelper getBillingHelper() {
		return ((AnandaApplication) getApplication()).getBillingHelper();
	}

	public String getSKUBase() {
		return AnandaApplication.SKUBase;
	}

	/**
	 * Leaving shop state also re-enables back, so a later shop visit never starts with back
	 * blocked.
	 */
	public void setShopState(boolean state) {
		isShopState = state;
		if (!state)
			isBackEnabled = true;
	}

	public void setBackState(boolean state) {
		isBackEnabled = state;
	}

	@Override
	public void onBackPressed() {
		// While a shop purchase runs, back does not leave the shop
		if (isShopState && !isBackEnabled)
			return;
		super.onBackPressed();
	}
}
