/*
 * Base callback for REST calls whose default failure handling shows a non-cancelable server error
 * alert built from the Helper's context. getModelBaseClass returns null unless a subclass
 * overrides it.
 */
package com.bratelor.anandaR.models;

import android.content.Context;

import com.bratelor.anandaR.R;
import com.bratelor.anandaR.helper.Helper;
import com.bratelor.anandaR.helper.UiHelper;
import com.bratelor.anandaR.rest.ICallback;

public abstract class RestCallBack<T> implements ICallback<T> {

	@Override
	public void onFailed( Exception aError ) {
		Context context = Helper.getHelper().getContext();
		UiHelper.alert( context, context.getResources().getString( R.string.alertErrorTitle ), context.getResources().getString( R.string.alertServerDCMessage ) );
	}

	@Override
	public Class<?> getModelBaseClass() {
		return null;
	}
	
}
