// Stand-in for the Play services type OneoffTask, written for this project from how the SDK calls
// it (only the members it calls). It is not Google's code.
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask extends Task {
    private final long windowStart;
    private final long windowEnd;

    private OneoffTask(Builder builder) {
        super(builder.service, builder.tag, builder.extras, builder.updateCurrent,
                builder.requiredNetwork, builder.requiresCharging);
        windowStart = builder.windowStart;
        windowEnd = builder.windowEnd;
    }

    /** Seconds from scheduling. */
    public long getWindowStart() {
        return windowStart;
    }

    /** Seconds from scheduling. */
    public long getWindowEnd() {
        return windowEnd;
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private Bundle extras;
        private boolean updateCurrent;
        private int requiredNetwork = NETWORK_STATE_CONNECTED;
        private boolean requiresCharging;
        private long windowStart = -1;
        private long windowEnd = -1;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds) {
            this.windowStart = windowStartDelaySeconds;
            this.windowEnd = windowEndDelaySeconds;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetworkState) {
            this.requiredNetwork = requiredNetworkState;
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            this.requiresCharging = requiresCharging;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        /** Throws IllegalArgumentException without a service, a tag or a valid window. */
        public OneoffTask build() {
            if (service == null) {
                throw new IllegalArgumentException("a service is required");
            }
            if (tag == null) {
                throw new IllegalArgumentException("a tag is required");
            }
            if (windowStart < 0 || windowEnd < windowStart) {
                throw new IllegalArgumentException("invalid execution window: " + windowStart + " to " + windowEnd);
            }
            return new OneoffTask(this);
        }
    }
}
