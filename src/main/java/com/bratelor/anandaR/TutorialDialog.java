/*
 * A dialog that pages through tutorial pages using a ViewPager, a circle indicator and previous
 * and next buttons. Each page's title and detail strings are looked up by resource name from the
 * page index. The pager is sized from the screen width on phones and from a fixed 400dp width on
 * tablets. Pressing next on the last page dismisses the dialog and stores appFirstStarted as
 * false.
 */
package com.bratelor.anandaR;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratelor.anandaR.adapter.TutorialPagerAdapter;
import com.bratelor.anandaR.helper.Helper;
import com.viewpagerindicator.CirclePageIndicator;

public class TutorialDialog extends DialogFragment{

	private CirclePageIndicator circlePageIndicator;
	private TutorialPagerAdapter tutorialPagerAdapter;
	private ViewPager pager;
	private Button leftBtn,rightBtn;
	private TextView titleTxt,detailsTxt;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.popup_tutorial, null);
        	
        pager = (ViewPager)v.findViewById(R.id.tutorialPager);
        circlePageIndicator = (CirclePageIndicator)v.findViewById(R.id.tutorialIndicator);
        leftBtn = (Button)v.findViewById(R.id.tutorialLeftBtn);
        rightBtn = (Button)v.findViewById(R.id.tutorialRightBtn);
        detailsTxt = (TextView)v.findViewById(R.id.tutorialDetail);
        titleTxt = (TextView)v.findViewById(R.id.tutorialDetailTitle);
        
        init();
        initListeners();
        
        
        return v;
    }
	
	private void init() {
		getDialog().setTitle(R.string.tutorialTitle);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// requestFeature works here because onCreateView runs before DialogFragment installs the
		// content view, and requesting it after that point throws.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		tutorialPagerAdapter = new TutorialPagerAdapter(getChildFragmentManager());
        pager.setAdapter(tutorialPagerAdapter);
        
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        // Phone example: 1080px wide at density 3 makes 40dp equal 120px, so (1080 - 120) * 0.95
        // gives a width of 912 and 912 * 0.6538 gives a height of 596.
        if(!Helper.getHelper().isTablet()){
        	double twoHorizontal40Pixels = Helper.convertDpToPixel(40.0, getActivity());
        	lp.width=(int) ((dm.widthPixels -twoHorizontal40Pixels)*0.95);
        	lp.height=(int) (lp.width*0.6538461538461539);
        }else{
        	// On tablets the width ignores the screen: at density 2, (800 - 80) * 0.95 gives 684px
        	// wide and about 447px high.
        	double twoHorizontal40Pixels = Helper.convertDpToPixel(40.0, getActivity());
        	double windowWidth = Helper.convertDpToPixel(400.0, getActivity());
        	lp.width=(int) ((windowWidth-twoHorizontal40Pixels )*0.95);
        	lp.height=(int) (lp.width*0.6538461538461539);
        }
        pager.setLayoutParams(lp);
        
        circlePageIndicator.setViewPager(pager);
        circlePageIndicator.setFillColor(getActivity().getResources().getColor(R.color.general_blue));
        // onPageSelected is not fired for the first page shown, so the left button is hidden here.
        leftBtn.setVisibility(View.INVISIBLE);
	}

	private void initListeners() {
		leftBtn.setOnClickListener(new LeftBtnClicked());
		rightBtn.setOnClickListener(new RightBtnClicked());
		
		// The listener is set on the indicator rather than the pager, because after setViewPager
		// the indicator takes the pager's page-change callbacks and forwards them.
		circlePageIndicator.setOnPageChangeListener(new PageOnChangeListener());
		
	}
	
	private class RightBtnClicked implements OnClickListener {

		@Override
		public void onClick(View v) {
			int before =pager.getCurrentItem();
			// Advances until the last index, getCount() - 1; pressing next on the last page
			// finishes the tutorial.
			if(before<tutorialPagerAdapter.getCount()-1){
				pager.setCurrentItem(before+1);
			}else{
				getDialog().dismiss();
				//write to shared preferences
				((AnandaApplication)getActivity().getApplication()).getSharedPreferences().edit().putBoolean("appFirstStarted", false).commit();
			}
		}
		
	}
	
private class LeftBtnClicked implements OnClickListener {

		@Override
		public void onClick(View v) {
			int before =pager.getCurrentItem();
			// On page 0 the click does nothing; the button is invisible there anyway.
			if(before>0){
				pager.setCurrentItem(before-1);
			}
		}
		
	}
	
	
	private class PageOnChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int selected) {
			// Page indices are 0-based and resource names are 1-based: page 0 reads
			// tutorialDetail1 and tutorialDetailTitle1. A missing name yields id 0, and setText(0)
			// then throws.
			int resDetailId =  getActivity().getResources().getIdentifier("tutorialDetail"+(selected+1), "string", getActivity().getPackageName());
			detailsTxt.setText(resDetailId);
			
			resDetailId =  getActivity().getResources().getIdentifier("tutorialDetailTitle"+(selected+1), "string", getActivity().getPackageName());
			titleTxt.setText(resDetailId);
			if(selected == 0){
				leftBtn.setVisibility(View.INVISIBLE);
			}else{
				leftBtn.setVisibility(View.VISIBLE);
			}
			// The last page relabels the right button as finished, which matches the dismiss
			// branch in RightBtnClicked.
			if(selected == tutorialPagerAdapter.getCount()-1){
				rightBtn.setText(getActivity().getResources().getString(R.string.tutorialFinishedLbl));
			}else{
				rightBtn.setText(getActivity().getResources().getString(R.string.tutorialNextLbl));
			}
		}
		
	}
}
