// Stand-in for the Play services type Task (gcm), written for this project from how the SDK calls
// it (only the members it calls). It is not Google's code.
// The stand-in GcmNetworkManager ignores the network and charging requirements.
package com.google.android.gms.gcm;

import android.os.Bundle;

public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_UNMETERED = 1;
    public static final int NETWORK_STATE_ANY = 2;

    private final Class<? extends GcmTaskService> service;
    private final String tag;
    private final Bundle extras;
    private final boolean updateCurrent;
    private final int requiredNetwork;
    private final boolean requiresCharging;

    Task(Class<? extends GcmTaskService> service, String tag, Bundle extras, boolean updateCurrent,
            int requiredNetwork, boolean requiresCharging) {
        this.service = service;
        this.tag = tag;
        this.extras = extras == null ? null : new Bundle(extras);
        this.updateCurrent = updateCurrent;
        this.requiredNetwork = requiredNetwork;
        this.requiresCharging = requiresCharging;
    }

    Class<? extends GcmTaskService> getServiceClass() {
        return service;
    }

    public String getServiceName() {
        return service.getName();
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }

    public boolean isUpdateCurrent() {
        return updateCurrent;
    }

    public int getRequiredNetwork() {
        return requiredNetwork;
    }

    public boolean getRequiresCharging() {
        return requiresCharging;
    }
}
