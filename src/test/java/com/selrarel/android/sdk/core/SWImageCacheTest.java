package com.selrarel.android.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.interfaces.SWSdkEvent;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import standin.webservice.WebServiceStandIn;

/** Job 18 as an app's code runs it after initSdk: covers through SWImageCache into image views. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS server of the web service stand-in fails under Conscrypt
public class SWImageCacheTest {

    private static final int DEFAULT_IMAGE = android.R.drawable.ic_menu_gallery;
    private static WebServiceStandIn ws;

    /** What the app's listener hears: "immediate URL", "loaded URL" or "error". */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    private ImageLoader.ImageListener listenerFor(final String url) {
        return new ImageLoader.ImageListener() {
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                heard.add((isImmediate ? "immediate " : "loaded ") + url);
            }
            public void onErrorResponse(VolleyError error) {
                heard.add("error " + url);
            }
        };
    }

    @BeforeClass
    public static void startWebService() throws Exception {
        WebServiceStandIn.useTrustStore();
        ws = WebServiceStandIn.start(0);
    }

    @AfterClass
    public static void stopWebService() {
        ws.stop();
    }

    @Test
    public void loadsCoversIntoImageViewsThroughTheMemoryAndDiskCaches() {
        Application app = RuntimeEnvironment.getApplication();
        final boolean[] ready = new boolean[1];
        SWSdk.getDefault().initSdk(app, ws.baseUrl(), "fr", "FR", 1L, new SWSdkEvent() {
            public void success() { ready[0] = true; }
            public void error(SWError error) { }
        });
        waitFor(() -> ready[0]);
        waitFor(() -> new java.io.File(app.getCacheDir(), "img/journal").exists()); // initRomCache ran

        SWImageCache cache = SWImageCache.getDefault();
        String album = ws.baseUrl() + "albums/101/cover";
        String tracklist = ws.baseUrl() + "tracklists/201/cover";
        String unknown = ws.baseUrl() + "albums/999/cover";
        List<ImageView> views = List.of(new ImageView(app), new ImageView(app), new ImageView(app));
        List<ImageLoader.ImageListener> listeners = List.of(listenerFor(album), listenerFor(tracklist), listenerFor(unknown));
        for (int i = 0; i < 3; i++) {
            cache.loadImageView(views.get(i), List.of(album, tracklist, unknown).get(i), DEFAULT_IMAGE, 64, 64, Bitmap.Config.ARGB_8888, listeners.get(i));
            assertEquals(DEFAULT_IMAGE, shadowOf(views.get(i).getDrawable()).getCreatedFromResId()); // until the cover comes
        }
        waitFor(() -> heard.size() == 3);
        assertTrue(heard.containsAll(List.of("loaded " + album, "loaded " + tracklist, "error " + unknown)));
        assertEquals(64, ((BitmapDrawable) views.get(0).getDrawable()).getBitmap().getWidth());
        assertEquals(64, ((BitmapDrawable) views.get(1).getDrawable()).getBitmap().getWidth());
        assertEquals(DEFAULT_IMAGE, shadowOf(views.get(2).getDrawable()).getCreatedFromResId());

        // in memory: a second view gets the album cover at once
        ImageView again = new ImageView(app);
        cache.loadImageView(again, album, DEFAULT_IMAGE, 64, 64, listeners.get(0));
        assertEquals("immediate " + album, heard.get(3));
        assertTrue(again.getDrawable() instanceof BitmapDrawable);

        // on disk: a cache with only the disk layer filled finds both covers
        SWImageCache fromDisk = new SWImageCache();
        fromDisk.initRomCache(app);
        String key = "#W64#H64#S" + ImageView.ScaleType.CENTER_INSIDE.ordinal();
        assertNotNull(fromDisk.getBitmap(key + album));
        assertNotNull(fromDisk.getBitmap(key + tracklist));
    }

    /** Runs the main looper, with short real pauses for the network threads, until done. */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
