/*
 * Holds process-wide statics: a single-thread executor that runs background work in submission
 * order, one shared Session with its SessionViewModel, and helpers that post a Runnable to the
 * main looper now or after a delay.
 */
package com.quanevik.remotesupport;

import android.os.Handler;
import android.os.Looper;

import com.quanevik.remotesupport.model.Session;
import com.quanevik.remotesupport.model.SessionViewModel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The purpose of this file is to store global static resources for accessing across all classes
 */
public class SHCore {
    public static final ExecutorService ASYNC_SERVICE = Executors.newFixedThreadPool(1);

    public static final Session sessionModel = new Session();
    /**
     * Static fields initialise in textual order, so the view model receives the Session created on
     * the line above.
     */
    public static final SessionViewModel sessionViewModel = new SessionViewModel(SHCore.sessionModel);

    static public void runOnMainThread(Runnable r) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(r);
    }

    static public void runOnMainThread(Runnable r, long delayMillis) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(r, delayMillis);
    }
}
