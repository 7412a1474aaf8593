/*
 * Configures a RestClient by writing directly into its package-visible fields or forwarding to its
 * setters. Every change applies to all later calls made through the proxy.
 */
package com.bratelor.anandaR.rest;

import android.app.ProgressDialog;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public class RestClientSettings<T> {
    RestClient<T> client;

    RestClientSettings(RestClient<T> client) {
        this.client = client;
    }

    /**
     * The first value registered for a key wins; repeating a key leaves the old value in place
     * instead of replacing it.
     */
    public void addConstantParam(String key, String value) {
        if (client.additionalParams == null) {
            client.additionalParams = new ArrayList<>();
        }
        for (Pair param : client.additionalParams) {
            if (param.key.equals(key)) {
                return;
            }
        }
        client.additionalParams.add(new Pair(key, value));
    }

    public void indicateProgress(ProgressDialog progressDialog) {
        client.progressDialog = progressDialog;
    }

    public void enableCaching() {
        client.enableCaching();
    }

    public void setRequestExecutor(Executor requestExecutor){
        client.setRequestExecutor(requestExecutor);
    }

    public void setResponseExecutor(Executor responseExecutor) {
        client.setResponseExecutor(responseExecutor);
    }
}
