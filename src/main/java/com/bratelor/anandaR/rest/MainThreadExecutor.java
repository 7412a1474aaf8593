/*
 * Runs each submitted Runnable on the main thread by posting it to a Handler on the main Looper,
 * so it always runs later, never inline in the caller.
 */
package com.bratelor.anandaR.rest;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements Executor {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void execute(Runnable command) {
        handler.post(command);
    }
}
