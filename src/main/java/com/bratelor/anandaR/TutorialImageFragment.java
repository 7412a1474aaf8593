/*
 * Shows one tutorial image. newInstance stores the drawable resource id in the fragment's
 * arguments, and onCreateView reads it back into a FixedRatioImageView, so the id is still there
 * when the system recreates the fragment.
 */
package com.bratelor.anandaR;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratelor.common.FixedRatioImageView;

public class TutorialImageFragment extends Fragment {

	private static final String KEY_DRAWABLE = "drawable";

	public static TutorialImageFragment newInstance(int drawable) {
		TutorialImageFragment fragment = new TutorialImageFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_DRAWABLE, drawable);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FixedRatioImageView image = new FixedRatioImageView(getActivity());
		image.setImageResource(getArguments().getInt(KEY_DRAWABLE));
		return image;
	}
}
