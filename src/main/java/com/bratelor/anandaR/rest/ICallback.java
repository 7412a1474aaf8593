/*
 * Receives a request's parsed result or failure; a non-null model-base class changes how the
 * response is parsed.
 */
package com.bratelor.anandaR.rest;

public interface ICallback<T> {
    void onFailed(Exception ex);

    void onFinished(T value);

    Class<?> getModelBaseClass();
}
