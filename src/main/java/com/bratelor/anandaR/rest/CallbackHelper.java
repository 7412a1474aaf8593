/*
 * Hands an untyped response to a callback through an unchecked cast to its type.
 */
package com.bratelor.anandaR.rest;

public class CallbackHelper<Q> {

    void run(Object response, ICallback<Q> cb) {
        cb.onFinished((Q) response);
    }

}
