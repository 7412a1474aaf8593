/*
 * REST endpoints for tracks, track sizes and purchases: GET methods fill their query templates by
 * parameter position, while the two POST methods label each argument with @Named. Every method
 * returns nothing and gets its typed result through a RestCallBack.
 */
package com.bratelor.anandaR.models;

import com.bratelor.anandaR.AnandaApplication;
import com.bratelor.anandaR.R;
import com.bratelor.anandaR.rest.GET;
import com.bratelor.anandaR.rest.POST;

import java.util.List;

import javax.inject.Named;

public interface IData {

	/**
	 * Read from resources when the interface is initialized, so the application context must
	 * already be available the first time this constant is read.
	 */
	public static final int AnandaVersionCode = AnandaApplication.getAppContext().getResources().getInteger( R.integer.app_version );

	@GET("getTrack?trackId={0}&trackType={1}&ananda={2}&format={3}")
	public void getTrack( int aTrackId, int aTrackType, int ananda, int aAcquireFormat, RestCallBack<Track> aCallback );

	@GET("getAllTrackSize?ananda={0}&format={1}")
	public void getAllTrackSize( int aAnanda, int aAcquireFormat, RestCallBack<TrackSize> aCallback );

	@GET("getTrackSize?trackId={0}&trackType={1}&ananda={2}&format={3}")
	public void getTrackSize( int aTrackId, int aTrackType, int ananda, int aAcquireFormat, RestCallBack<TrackSize> aCallback );

	@GET("getPurchasedTracks?ananda={0}")
	public void getPurchasedTracks( int ananda, RestCallBack<PurchasedTracks> aCallback );
	
	/**
	 * Musics and voices carry the track IDs bought in one transaction; purchaseAlbum sends the
	 * same credentials and transaction without track lists.
	 */
	@POST
	void purchaseTracks( @Named("user") String aUser, @Named("password") String aPassword, @Named("musics") List<Integer> aMusics, @Named("voices") List<Integer> aVoices, @Named("transactionId") GoogleTransaction aTransaction, @Named("accountType") int aAccountType, @Named("ananda") int ananda, @Named("price") String aPrice, RestCallBack<Answer> aCallback );

	@POST
	void purchaseAlbum( @Named("user") String aUser, @Named("password") String aPassword, @Named("transactionId") GoogleTransaction aTransaction, @Named("accountType") int aAccountType, @Named("ananda") int ananda, @Named("price") String aPrice, RestCallBack<Answer> aCallback );

}
