// Stand-in for the androidx.mediarouter type MediaRouter, written for this project from how the
// SDK calls it (only the members it calls). It is not Google's code.
// It knows two routes: the default route (the phone's speaker) and one cast route, "Living Room TV"
// (id CAST_ROUTE_ID), whose extras hold the "cast_device_id" and "cast_device_name" that
// CastDevice.getFromBundle reads. Callbacks run on the main looper and only hear about routes that
// match the selector they were added with.
package androidx.mediarouter.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

    /** Stand-in constants, not part of androidx: the cast route this router reports. */
    public static final String CAST_ROUTE_ID = "cast:living-room-tv";
    public static final String CAST_ROUTE_NAME = "Living Room TV";

    private static MediaRouter instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Callback, MediaRouteSelector> callbacks = new LinkedHashMap<>();
    private final RouteInfo defaultRoute;
    private final RouteInfo castRoute;
    private RouteInfo selectedRoute;

    /**
     * The two routes are fixed in this stub; in androidx, routes come from the registered route
     * providers as they discover them.
     */
    private MediaRouter() {
        defaultRoute = new RouteInfo(this, "DEFAULT_ROUTE", "Phone", null, null, 15, 8,
                "android.media.intent.category.LIVE_AUDIO");
        Bundle extras = new Bundle();
        extras.putString("cast_device_id", "living-room-tv");
        extras.putString("cast_device_name", CAST_ROUTE_NAME);
        castRoute = new RouteInfo(this, CAST_ROUTE_ID, CAST_ROUTE_NAME, "Chromecast", extras, 20, 10,
                "android.media.intent.category.REMOTE_PLAYBACK");
        selectedRoute = defaultRoute;
    }

    /**
     * Any thread may call this in this stub, whereas androidx MediaRouter.getInstance, addCallback
     * and selectRoute throw IllegalStateException when not called on the main thread.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    public synchronized RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public synchronized RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    /** Adds the callback, or updates its selector if already added. With
     *  CALLBACK_FLAG_REQUEST_DISCOVERY the cast route is then reported to it by onRouteAdded. */
    public synchronized void addCallback(final MediaRouteSelector selector, final Callback callback, int flags) {
        if (selector == null || callback == null) {
            throw new IllegalArgumentException("selector and callback must not be null");
        }
        callbacks.put(callback, selector);
        if ((flags & CALLBACK_FLAG_REQUEST_DISCOVERY) != 0) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    MediaRouteSelector current;
                    synchronized (MediaRouter.this) {
                        current = callbacks.get(callback);
                    }
                    if (current != null && current.matches(castRoute)) {
                        callback.onRouteAdded(MediaRouter.this, castRoute);
                    }
                }
            });
        }
    }

    public synchronized void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /** Selecting another route reports onRouteUnselected for the old one, then onRouteSelected. */
    public synchronized void selectRoute(final RouteInfo route) {
        if (route == null) {
            throw new IllegalArgumentException("route must not be null");
        }
        if (route == selectedRoute) {
            return;
        }
        final RouteInfo previous = selectedRoute;
        selectedRoute = route;
        dispatch(previous, Event.UNSELECTED);
        dispatch(route, Event.SELECTED);
    }

    private enum Event { SELECTED, UNSELECTED, VOLUME_CHANGED }

    private void dispatch(final RouteInfo route, final Event event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<Map.Entry<Callback, MediaRouteSelector>> targets;
                synchronized (MediaRouter.this) {
                    targets = new ArrayList<>(callbacks.entrySet());
                }
                for (Map.Entry<Callback, MediaRouteSelector> target : targets) {
                    if (!target.getValue().matches(route)) {
                        continue;
                    }
                    Callback callback = target.getKey();
                    if (event == Event.SELECTED) {
                        callback.onRouteSelected(MediaRouter.this, route);
                    } else if (event == Event.UNSELECTED) {
                        callback.onRouteUnselected(MediaRouter.this, route);
                    } else {
                        callback.onRouteVolumeChanged(MediaRouter.this, route);
                    }
                }
            }
        });
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteVolumeChanged(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {
        private final MediaRouter router;
        private final String id;
        private final String name;
        private final String description;
        private final Bundle extras;
        private final int volumeMax;
        private final List<String> controlCategories;
        private int volume;

        RouteInfo(MediaRouter router, String id, String name, String description, Bundle extras,
                int volumeMax, int volume, String... controlCategories) {
            this.router = router;
            this.id = id;
            this.name = name;
            this.description = description;
            this.extras = extras;
            this.volumeMax = volumeMax;
            this.volume = volume;
            this.controlCategories = Arrays.asList(controlCategories);
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /** "Chromecast" for the cast route, null for the default route. */
        public String getDescription() {
            return description;
        }

        /** A copy of the route's extras, or null. */
        public Bundle getExtras() {
            return extras == null ? null : new Bundle(extras);
        }

        public int getVolume() {
            synchronized (router) {
                return volume;
            }
        }

        public int getVolumeMax() {
            return volumeMax;
        }

        /** Sets the volume, kept within 0..getVolumeMax(); a change is reported by onRouteVolumeChanged. */
        public void requestSetVolume(int newVolume) {
            // The volume changes here at once; in androidx the request is passed to the route's
            // provider, and the route's volume changes only when that provider reports it.
            synchronized (router) {
                int clamped = Math.max(0, Math.min(volumeMax, newVolume));
                if (clamped == volume) {
                    return;
                }
                volume = clamped;
                router.dispatch(this, Event.VOLUME_CHANGED);
            }
        }

        public void requestUpdateVolume(int delta) {
            synchronized (router) {
                requestSetVolume(volume + delta);
            }
        }

        boolean supportsControlCategory(String category) {
            return controlCategories.contains(category);
        }

        @Override
        public String toString() {
            return "RouteInfo{" + id + ", " + name + "}";
        }
    }
}
