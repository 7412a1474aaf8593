/*
 * A full-size popup that shows a track's title, info text and image, sized to cover a given view
 * plus a bar height and centered on it. The close image, the OK button and the outer layout all
 * dismiss it through one listener.
 */
package com.bratelor.anandaR;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

public class TrackInfoPopUp extends PopupWindow {
	
	LinearLayout outerLayout;
	ImageView closeImage;
	TextView titleText;
	TextView infoText;
	ImageView trackImage;
	Button okButton;
	View view;
	ScrollView scrollView;
	
	TrackInfoPopUp thisPopup;
	
	LinearLayout innerLayout;
	Context context;
	
	public TrackInfoPopUp(Context pContext) {
		super(pContext);
		context = pContext;
		view = LayoutInflater.from(context).inflate(R.layout.popup_track_info, null);
		
		setContentView(view);
        setFocusable(true);
        setBackgroundDrawable(null);
        viewInflater();
        viewEventHandlerSetup();
        thisPopup = TrackInfoPopUp.this;
	}
	private void viewInflater() {
		
		closeImage = (ImageView)view.findViewById(R.id.close_popup_image);
		okButton = (Button)view.findViewById(R.id.okBtn);
		infoText = (TextView)view.findViewById(R.id.track_info_text);
		titleText = (TextView)view.findViewById(R.id.track_info_title);
		innerLayout = (LinearLayout)view.findViewById(R.id.inner_layout);
		outerLayout = (LinearLayout)view.findViewById(R.id.outer_layout);
		trackImage = (ImageView)view.findViewById(R.id.track_info_image);
		scrollView = (ScrollView)view.findViewById(R.id.track_info_scrollview);
	}
	private void viewEventHandlerSetup() {
		closeImage.setOnClickListener(new ClosePopUpClick());
		// The outer layout surrounds the content, so a tap anywhere around the inner panel also
		// closes the popup.
		outerLayout.setOnClickListener(new ClosePopUpClick());
		okButton.setOnClickListener(new ClosePopUpClick());
	}
	
	public void Show(View pView, int barHeight, String pTitle, String pInfo, int imageId) {
		// Scrolling back to the top ensures a reopened popup does not keep the previous track's
		// scroll offset.
		scrollView.scrollTo(0, 0);
		infoText.setText(pInfo);
		titleText.setText(pTitle);
		trackImage.setImageResource(imageId);
		// The size is recomputed on every call; for example, an 800px tall view with a 50px bar
		// gives an 850px popup.
		setHeight(pView.getHeight() + barHeight);
		setWidth(pView.getWidth());
		this.showAtLocation(pView, Gravity.CENTER, 0, 0);
	}
	
	private class ClosePopUpClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The image is cleared before dismissing so the hidden popup no longer holds the
			// track's drawable.
			trackImage.setImageDrawable(null);
			thisPopup.dismiss();
		}
	}
}
