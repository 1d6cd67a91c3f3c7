/*
 * Runs once per process start: it stores the AppData singleton in Constants.appData for the rest
 * of the app, then registers itself with the process lifecycle so isAppBackground tracks whether
 * the app as a whole is visible.
 */
package com.obnomex.schoolediary.Application;

import android.app.Application;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.obnomex.schoolediary.Utils.AppData;
import com.obnomex.schoolediary.Utils.Constants;

public class ApplicationClass extends Application implements LifecycleObserver {

    /**
     * True from launch until the first ON_RESUME, and true again after each process-wide ON_STOP.
     */
    public static boolean isAppBackground=true;

    @Override
    public void onCreate() {
        super.onCreate();

        Constants.appData= AppData.getInstance(getApplicationContext());

        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onAppResumed(){
        isAppBackground=false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onAppStopped(){
        isAppBackground=true;
    }
}
