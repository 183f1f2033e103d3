// Stand-in for the Play services type GcmTaskService, written for this project from how the SDK
// calls it (only the members it calls). It is not Google's code.
// The stand-in GcmNetworkManager creates the subclass with its no-arg constructor, attaches the
// application context, calls onCreate, runs onRunTask on a background thread, then onDestroy.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    /** Runs on a background thread; returns one of the GcmNetworkManager.RESULT_* values. */
    public abstract int onRunTask(TaskParams params);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    final void attach(Context base) {
        attachBaseContext(base);
    }
}
