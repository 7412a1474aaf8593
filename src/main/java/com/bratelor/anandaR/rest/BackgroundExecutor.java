/*
 * Runs every submitted task on a newly created thread, one thread per call.
 */
package com.bratelor.anandaR.rest;

import java.util.concurrent.Executor;

public class BackgroundExecutor implements Executor {
    public void execute(Runnable command) {
        Thread backThread = new Thread(command);
        backThread.start();
    }
}
