/*
 * Inflates the store layout, sets the action bar title, and binds two list views and two buy
 * buttons. Both buttons pop the hosting activity's fragment back stack, returning to the previous
 * screen.
 */
package com.bratelor.anandaR;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;

public class StoreFragment extends SherlockFragment { 

	ListView musicList;
	ListView voiceList;
	View view;
	Button buyAll;
	Button buySelected;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_store, container, false);
		setHasOptionsMenu(true);
		
		getSherlockActivity().getSupportActionBar().setTitle(R.string.store_label);
		
		// Must run before viewEventHandlerSetup, which attaches listeners to the buttons found
		// here.
		viewInflater();
		viewEventHandlerSetup();
		
		return view;
	}

	private void viewInflater()
	{
		musicList = (ListView) view.findViewById(R.id.store_music_list);
		voiceList = (ListView) view.findViewById(R.id.voice_over_list);
		buyAll = (Button) view.findViewById(R.id.store_buy_all);
		buySelected = (Button) view.findViewById(R.id.store_buy_selected);
	}
	
	private void viewEventHandlerSetup()
	{
		buyAll.setOnClickListener(new BuyAllClick());
		buySelected.setOnClickListener(new BuySelectedClick());
	}

	/**
	 * Behaves the same as BuyAllClick: it pops the back stack through the activity's support
	 * fragment manager.
	 */
	private class BuySelectedClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			
			getSherlockActivity().getSupportFragmentManager().popBackStack();
		}
		
	}

	private class BuyAllClick implements View.OnClickListener
	{
	
		@Override
		public void onClick(View v) {
			
			getSherlockActivity().getSupportFragmentManager().popBackStack();
		}
		
	}

}
