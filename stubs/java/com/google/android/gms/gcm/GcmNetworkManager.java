// Stand-in for the Play services type GcmNetworkManager, written for this project from how the SDK
// calls it (only the members it calls). It is not Google's code.
// schedule() posts the task on the main looper at the start of its window (windowStart seconds,
// 0 allowed), then creates the task's GcmTaskService and runs onRunTask on a background thread.
// A task with the tag of a pending one replaces it only with setUpdateCurrent(true); otherwise the
// pending one is kept. Network and charging requirements, and RESULT_RESCHEDULE, are ignored.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    private static final String TAG = "GcmNetworkManager";
    private static final Executor EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "GcmTaskService");
        thread.setDaemon(true);
        return thread;
    });
    private static GcmNetworkManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> pending = new HashMap<>();
    private Context context;

    private GcmNetworkManager() {
    }

    /** One instance; it keeps the application context of the latest caller for the services. */
    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new GcmNetworkManager();
        }
        Context application = context.getApplicationContext();
        synchronized (instance) {
            instance.context = application != null ? application : context;
        }
        return instance;
    }

    public synchronized void schedule(final Task task) {
        final String key = task.getServiceName() + "/" + task.getTag();
        Runnable earlier = pending.get(key);
        if (earlier != null) {
            if (!task.isUpdateCurrent()) {
                return;
            }
            mainHandler.removeCallbacks(earlier);
        }
        long delayMillis = task instanceof OneoffTask ? ((OneoffTask) task).getWindowStart() * 1000L : 0L;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                synchronized (GcmNetworkManager.this) {
                    if (pending.get(key) != this) {
                        return;
                    }
                    pending.remove(key);
                }
                start(task);
            }
        };
        pending.put(key, run);
        mainHandler.postDelayed(run, delayMillis);
    }

    private void start(Task task) {
        final Context base;
        synchronized (this) {
            base = context;
        }
        final GcmTaskService service;
        try {
            service = task.getServiceClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "cannot create " + task.getServiceName(), e);
            return;
        }
        service.attach(base);
        service.onCreate();
        final TaskParams params = new TaskParams(task.getTag(), task.getExtras());
        EXECUTOR.execute(() -> {
            try {
                service.onRunTask(params);
            } catch (RuntimeException e) {
                Log.e(TAG, "task " + params.getTag() + " failed", e);
            } finally {
                mainHandler.post(service::onDestroy);
            }
        });
    }
}
