/*
 * POST request that sets an email's subscription flag for a named app.
 */
package com.bratelor.anandaR.models;

import com.bratelor.anandaR.rest.POST;

import javax.inject.Named;

public interface IRetainRequest {
	@POST
	void accountretain( @Named( "email") String aTargetEmail, @Named( "app_name" ) String aAppName, @Named( "subscribed" ) boolean aEnabled, RestCallBack<Answer> aCallback );
}
