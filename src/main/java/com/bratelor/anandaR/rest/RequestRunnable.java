/*
 * Performs one HTTP request on whatever thread runs it, then hands the outcome to the response
 * executor. A GET downloads and any other method uploads the string body. The bytes are parsed
 * through RestClient.getResponse into the callback's type, and a successful GET response is stored
 * in the cache under its URL. Afterwards the progress dialog is hidden and either onFinished or
 * onFailed runs on the response executor. The cache field is assigned by the creator after
 * construction and may stay null.
 */
package com.bratelor.anandaR.rest;

import android.app.ProgressDialog;

import com.bratelor.anandaR.helper.Cache;
import com.bratelor.anandaR.helper.NetworkHelper;
import com.bratelor.anandaR.helper.UiHelper;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Executor;

class RequestRunnable<Q extends ICallback<T>, T> implements Runnable {
    Executor responseExecutor;
    String method;
    Q callback;
    ProgressDialog progressDialog;
    String requestUrl;
    byte[] data;
    String stringData;
    String contentType;
    Cache<byte[]> cache;

    public RequestRunnable(String requestUrl, String method, String data, String contentType, Q callback, Executor responseExecutor, ProgressDialog progressDialog) throws UnsupportedEncodingException {
        this.requestUrl = requestUrl;
        // The body must be non-null, since it is encoded to UTF-8 bytes here.
        this.data = data.getBytes("UTF-8");
        this.method = method;
        this.stringData = data;
        this.contentType = contentType;
        this.callback = callback;
        this.responseExecutor = responseExecutor;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        byte[] content = null;
        try {
            if(method.equals("GET")) {
                content = NetworkHelper.downloadToByteArray(requestUrl, "application/json");
            }else{
                content = NetworkHelper.uploadByteArray(requestUrl, "application/json", method, stringData, contentType);
            }
            // An empty (null) download skips parsing and reaches onFinished as null.
            Object parsed = content==null? null: RestClient.getResponse(callback, content);
            UiHelper.logDeltaTime("parsed");
            // Only parsed GET responses are cached, so an unparseable body is never served offline
            // later.
            if (cache != null && parsed != null && method.equals("GET")) {
                cache.put(requestUrl, content);
            }
            {
                final Object response = parsed;
                responseExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.hide();
                        }
                        callback.onFinished((T) response);
                    }
                });
            }
        } catch (final Exception e) {
            // When a body was received, it becomes the exception message, so a parse failure still
            // carries the server's text to onFailed.
            final String errorText = content!=null ? new String(content): null;
            responseExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.hide();
                    }
                    callback.onFailed(new Exception(errorText, e));
                }
            });
        }
    }
}
