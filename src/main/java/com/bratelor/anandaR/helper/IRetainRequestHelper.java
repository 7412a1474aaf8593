/*
 * Builds one shared REST client for the IRetainRequest interface. Its root comes from the
 * retainUrl string resource rather than from baseUrl. The instance is created when the class first
 * loads, so Helper's context must already be set.
 */
package com.bratelor.anandaR.helper;

import com.bratelor.anandaR.R;
import com.bratelor.anandaR.models.IRetainRequest;
import com.bratelor.anandaR.rest.RestFactory;

public class IRetainRequestHelper {

    private static IRetainRequestHelper iRetainRequestHelper = new IRetainRequestHelper();
    private IRetainRequest retainRequestClient;

    public static IRetainRequestHelper getRetainRequestHelper() {
        return iRetainRequestHelper;
    }

    public IRetainRequestHelper() {

        retainRequestClient = RestFactory.buildClient(IRetainRequest.class, Helper.getHelper().getContext().getResources().getString(R.string.retainUrl), Helper.getHelper().getContext());
    }

    public IRetainRequest getRetainRequestClient() {
        return retainRequestClient;
    }
}
