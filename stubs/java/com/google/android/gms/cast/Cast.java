// Stand-in for the Play services type Cast, written for this project from how the SDK calls it
// (only the members it calls). It is not Google's code.
// Cast.CastApi forwards to StandInReceiver, a plain receiver that answers the SDK's channel
// messages. Every call needs a connected GoogleApiClient built with addApi(Cast.API, options),
// otherwise it throws IllegalStateException.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class Cast {
    public static final Api<CastOptions> API = new Api<>("Cast.API");
    public static final CastApi CastApi = new CastApi();

    private Cast() {
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public static class Listener {
        public void onApplicationStatusChanged() {
        }

        public void onVolumeChanged() {
        }

        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public interface ApplicationConnectionResult extends Result {
        String getSessionId();

        String getApplicationStatus();
    }

    public static final class CastOptions {
        final CastDevice castDevice;
        final Listener listener;

        private CastOptions(CastDevice castDevice, Listener listener) {
            this.castDevice = castDevice;
            this.listener = listener;
        }

        public static Builder builder(CastDevice castDevice, Listener listener) {
            return new Builder(castDevice, listener);
        }

        public static final class Builder {
            private final CastDevice castDevice;
            private final Listener listener;

            private Builder(CastDevice castDevice, Listener listener) {
                if (castDevice == null || listener == null) {
                    throw new NullPointerException("castDevice and listener must not be null");
                }
                this.castDevice = castDevice;
                this.listener = listener;
            }

            public CastOptions build() {
                return new CastOptions(castDevice, listener);
            }
        }
    }

    public static final class CastApi {
        private CastApi() {
        }

        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
                String applicationId, boolean relaunchIfRunning) {
            return new PendingResult<>(StandInReceiver.launch(client, applicationId, relaunchIfRunning));
        }

        public PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client,
                String applicationId) {
            return new PendingResult<>(StandInReceiver.join(client, applicationId));
        }

        public PendingResult<Status> leaveApplication(GoogleApiClient client) {
            return new PendingResult<>(StandInReceiver.leave(client));
        }

        public PendingResult<Status> stopApplication(GoogleApiClient client) {
            return new PendingResult<>(StandInReceiver.stop(client, null));
        }

        public PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId) {
            return new PendingResult<>(StandInReceiver.stop(client, sessionId));
        }

        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                MessageReceivedCallback callback) throws IOException {
            StandInReceiver.setCallback(client, namespace, callback);
        }

        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace)
                throws IOException {
            StandInReceiver.setCallback(client, namespace, null);
        }

        public String getApplicationStatus(GoogleApiClient client) {
            return StandInReceiver.applicationStatus(client);
        }

        public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
            return new PendingResult<>(StandInReceiver.send(client, namespace, message));
        }
    }
}
