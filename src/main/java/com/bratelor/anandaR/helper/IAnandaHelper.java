/*
 * Builds one shared REST client for the IAnanda interface at the base URL plus "api/music/". The
 * static instance is built when the class first loads, so Helper's context must already be set.
 */
package com.bratelor.anandaR.helper;

import com.bratelor.anandaR.models.IAnanda;
import com.bratelor.anandaR.rest.RestFactory;

public class IAnandaHelper {


    private static IAnandaHelper iAnandaHelper = new IAnandaHelper();
    private IAnanda anandaClient;

    public static IAnandaHelper getAnandaHelper() {
        return iAnandaHelper;
    }

    public IAnandaHelper() {

        anandaClient = RestFactory.buildClient(IAnanda.class, Helper.getHelper().getBaseURL() + "api/music/" , Helper.getHelper().getContext());
    }

    public IAnanda getAnandaClient() {
        return anandaClient;
    }
}
