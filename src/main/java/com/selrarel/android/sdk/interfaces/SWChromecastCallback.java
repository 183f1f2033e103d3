/*
 * Callback contract for cast-device events: route changes arrive with the affected
 * MediaRouter.RouteInfo, a disconnect also carries an SWError, and application connection changes
 * and general errors carry no device.
 */
package com.selrarel.android.sdk.interfaces;

import androidx.mediarouter.media.MediaRouter;

import com.selrarel.android.sdk.data.SWError;

public interface SWChromecastCallback {

    void onDeviceOnline(final MediaRouter.RouteInfo device);
    void onDeviceOffline(final MediaRouter.RouteInfo device);
    void onDeviceConnected(final MediaRouter.RouteInfo device);
    void onDeviceUpdate(final MediaRouter.RouteInfo device);
    void onDeviceDisconnected(final MediaRouter.RouteInfo device, final SWError error);
    void onDeviceVolumeChanged(final MediaRouter.RouteInfo device, final int volume);
    /**
     * alreadyLaunched is a plain flag passed with the connection event; only the object raising
     * the event decides its value.
     */
    void onApplicationConnected(final boolean alreadyLaunched);
    void onApplicationDisconnected();
    void onError(final SWError error);

}
