/*
 * Shows one long text resource under an action bar title, both passed as resource ids.
 * setupFragment has to run before the view is created, because onCreateView reads both ids from
 * the arguments it stores.
 */
package com.bratelor.anandaR;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

public class StaticTextFragment extends SherlockFragment {

	/**
	 * Resource ids, not literal strings.
	 */
	int text;
	int title;
	TextView staticText;
	View view;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_statictext, container, false);
		staticText = (TextView)view.findViewById(R.id.long_static_text);
		setHasOptionsMenu(true);
		
		text = getArguments().getInt("text");
		title = getArguments().getInt("title");
		staticText.setText(text);
		
		getSherlockActivity().getSupportActionBar().setTitle(title);
		
		return view;
	}
	
	public void setupFragment(int pTitle, int pText) {
		Bundle arguments = new Bundle();
		arguments.putInt("title", pTitle);
		arguments.putInt("text", pText);
		setArguments(arguments);
	}
}
