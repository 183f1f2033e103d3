/*
 * Two Robolectric shadows connect MediaController transport controls to MediaSession callbacks
 * through the static SESSIONS map, keyed by session token. Session.setCallback stores a function
 * that posts a callback call to the session's handler, or to the main looper when there is none.
 * Each Controls method finds its controller's token and hands the matching callback method to that
 * function. A control used before any callback is set, or after it is cleared, is dropped.
 */
package example;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's media session service: Android routes a MediaController's transport controls to
 * its session's callback; Robolectric's sessions have no binder, so these shadows do the routing.
 */
public final class MediaSessionRouting {

    /**
     * Each value takes a call such as onPlay and posts it to the registered callback's handler.
     * Entries are static, so they stay until their callback is set to null.
     */
    private static final Map<MediaSession.Token, Consumer<Consumer<MediaSession.Callback>>> SESSIONS =
            new ConcurrentHashMap<>();

    private MediaSessionRouting() {
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession session;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // With no handler the call is posted to the main looper, so it runs only when that
            // looper is idled.
            Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
            if (callback == null) {
                SESSIONS.remove(session.getSessionToken());
            } else {
                // The call is posted rather than made directly, so the callback runs after the
                // control method returns, on the handler's thread.
                SESSIONS.put(session.getSessionToken(), call -> target.post(() -> call.accept(callback)));
            }
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject
        private MediaController.TransportControls controls;

        @Implementation
        protected void play() {
            send(MediaSession.Callback::onPlay);
        }

        @Implementation
        protected void pause() {
            send(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void skipToNext() {
            send(MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void skipToPrevious() {
            send(MediaSession.Callback::onSkipToPrevious);
        }

        @Implementation
        protected void stop() {
            send(MediaSession.Callback::onStop);
        }

        private void send(Consumer<MediaSession.Callback> call) {
            // The enclosing MediaController of the inner TransportControls object is read through
            // its "this$0" field, to get the session token.
            MediaController controller = ReflectionHelpers.getField(controls, "this$0");
            Consumer<Consumer<MediaSession.Callback>> session = SESSIONS.get(controller.getSessionToken());
            if (session != null) {
                session.accept(call);
            }
        }
    }
}
