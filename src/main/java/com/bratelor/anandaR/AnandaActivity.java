package com.bratelor.anandaR;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.vending.billing.util.IabHelper;
import com.bratelor.anandaR.helper.Helper;

public class AnandaActivity extends SherlockFragmentActivity {

	private PlaybackFragment playbackFragment;
	private boolean isShopState = false;
	private boolean isBackEnabled = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Helper.getHelper().setContext(this);

		playbackFragment = new PlaybackFragment();
		getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, playbackFragment).commit();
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
