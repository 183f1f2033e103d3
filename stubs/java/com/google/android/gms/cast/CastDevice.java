// Stand-in for the Play services type CastDevice, written for this project from how the SDK calls
// it (only the members it calls). It is not Google's code.
// getFromBundle reads the extras of the stand-in MediaRouter's cast route: the keys
// "cast_device_id" and "cast_device_name".
package com.google.android.gms.cast;

import android.os.Bundle;

public final class CastDevice {
    private final String deviceId;
    private final String friendlyName;

    private CastDevice(String deviceId, String friendlyName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
    }

    /** Returns null when the bundle is null or does not describe a cast device. */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null || extras.getString("cast_device_id") == null) {
            return null;
        }
        return new CastDevice(extras.getString("cast_device_id"), extras.getString("cast_device_name"));
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    @Override
    public String toString() {
        return "CastDevice{" + deviceId + ", " + friendlyName + "}";
    }
}
