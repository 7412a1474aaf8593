package com.bratelor.anandaR.rest;

import android.content.Context;

import java.lang.reflect.Proxy;

/*
* Factory class for creating REST Client
* */
public class RestFactory {

    /*
    * T - type of interface that describes Rest client
    * serverBaseUrl - a base url for an interface
    * */
    public static <T> T buildClient(Class<T> clientInterface, String serverBaseUrl, Context context) {
        // The proxy also implements IRestClient so that getClientSettings can cast it. Every call
        // goes to this one RestClient.
        T serverClient = (T) Proxy.newProxyInstance(clientInterface.getClassLoader(), new Class<?>[]{clientInterface, IRestClient.class}, new RestClient<T>(serverBaseUrl, context));
        return serverClient;
    }

    /*
    * This method just using to retrieve settings
    * */
    public static <T> RestClientSettings<T> getClientSettings(T restClient){
        // restClient must come from buildClient, or the cast throws ClassCastException. A null
        // argument returns null.
        IRestClient<T> settingedRestClient = (IRestClient<T>) restClient;
        return settingedRestClient == null? null : settingedRestClient.getRestClientSettings();
    }

    public interface IRestClient<T> {
        public RestClientSettings<T> getRestClientSettings();
    }
}
