// Stand-in for the Play services type GoogleApiClient, written for this project from how the SDK
// calls it (only the members it calls). It is not Google's code.
// connect() reports its outcome on the main looper: onConnected(null) on every ConnectionCallbacks,
// or, after failNextConnection(), onConnectionFailed on every OnConnectionFailedListener.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private static boolean nextConnectionFails;

    /**
     * Stand-in hook, not part of Play services: the next connect() of any client fails with
     * ConnectionResult.NETWORK_ERROR. The flag is used up by that connect().
     */
    public static synchronized void failNextConnection() {
        nextConnectionFails = true;
    }

    private static synchronized boolean takeConnectionFailure() {
        boolean fail = nextConnectionFails;
        nextConnectionFails = false;
        return fail;
    }

    private final Map<Api<?>, Object> apis;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private volatile boolean connecting;
    private volatile boolean connected;

    private GoogleApiClient(Builder builder) {
        apis = new HashMap<>(builder.apis);
        connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
        failedListeners = new ArrayList<>(builder.failedListeners);
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        final boolean fail = takeConnectionFailure();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return; // disconnect() came first
                }
                connecting = false;
                if (fail) {
                    ConnectionResult result = new ConnectionResult(ConnectionResult.NETWORK_ERROR);
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(result);
                    }
                } else {
                    connected = true;
                    for (ConnectionCallbacks callbacks : connectionCallbacks) {
                        callbacks.onConnected(null);
                    }
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Stand-in accessor, not part of Play services: the options given to Builder.addApi for
     * this api, or null. The stand-in Cast API reads its CastOptions through it.
     */
    @SuppressWarnings("unchecked")
    public <O> O getApiOptions(Api<O> api) {
        return (O) apis.get(api);
    }

    public static final class Builder {
        private final Map<Api<?>, Object> apis = new HashMap<>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            if (context == null) {
                throw new NullPointerException("context must not be null");
            }
        }

        public <O> Builder addApi(Api<O> api, O options) {
            if (api == null) {
                throw new NullPointerException("api must not be null");
            }
            apis.put(api, options);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
