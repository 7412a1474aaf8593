/*
 * REST endpoints for voice session details, push notifications and the splash screen. Each method
 * returns nothing and hands its typed result to a RestCallBack, and each {n} in a path template is
 * the n-th parameter.
 */
package com.bratelor.anandaR.models;

import com.bratelor.anandaR.rest.GET;

import java.util.List;

public interface IAnanda {

	@GET( "getAllSessionsDetails?ananda={0}" )
	void getAllSessionDetails( int aAnanda, RestCallBack<List<VoiceSessionDetails>> aCallback );
	
	@GET( "getSessionDetails?voiceId={0}&ananda={1}" )
	void getSessionDetails( int aId, int aAnanda, RestCallBack<VoiceSessionDetails> aCallback );
	
	@GET( "pushNotification?deviceId={0}&message={1}&ananda={2}" )
	void pushNotification( String aRegistrationId, String aMessage, int aAnanda, RestCallBack<Answer> aCallback );

	@GET( "getSplashScreen?deviceType={0}&deviceId={1}&accountType={2}&user={3}&ananda={4}" )
	void getSplashScreen( String aDeviceType, String aDeviceId, int aAccountType, String aEmail, int aAnanda, RestCallBack<SplashScreen> aCallback );

}
