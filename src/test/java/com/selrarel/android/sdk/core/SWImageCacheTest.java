/*
 * Checks, under Robolectric, that SWImageCache shows a default drawable in image views while
 * covers are fetched from the web service that StandInSession starts, and then either swaps in the
 * scaled bitmap or keeps the default after an error. The single test waits for the disk cache
 * journal after initSdk and starts three loads. It then waits on the shared heard list that the
 * listeners fill. Finally it checks that a repeat load is answered at once from memory, and that a
 * fresh cache reads both covers from disk once the journal records them.
 */
package com.selrarel.android.sdk.core;

import static com.selrarel.android.sdk.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.selrarel.android.sdk.StandInSession;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** Job 18 as an app's code runs it after initSdk: covers through SWImageCache into image views. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS server of the web service stand-in fails under Conscrypt
public class SWImageCacheTest {

    /**
     * The views show this resource before a cover arrives and keep it when a load fails;
     * Robolectric's shadow reports the resource id a drawable was created from, which is how the
     * assertions check it.
     */
    private static final int DEFAULT_IMAGE = android.R.drawable.ic_menu_gallery;

    /** What the app's listener hears: "immediate URL", "loaded URL" or "error". */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    /**
     * Each listener is tied to one URL, so containsAll can check every outcome whatever order the
     * three loads finish in.
     */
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

    /**
     * The service is started once and shared by every test in the class.
     */
    @BeforeClass
    public static void startWebService() throws Exception {
        StandInSession.start();
    }

    @AfterClass
    public static void stopWebService() {
        StandInSession.stop();
    }

    @Test
    public void loadsCoversIntoImageViewsThroughTheMemoryAndDiskCaches() {
        Application app = RuntimeEnvironment.getApplication();
        StandInSession.initSdk();
        waitFor(() -> new java.io.File(app.getCacheDir(), "img/journal").exists()); // initRomCache ran

        SWImageCache cache = SWImageCache.getDefault();
        String album = StandInSession.baseUrl() + "albums/101/cover";
        String tracklist = StandInSession.baseUrl() + "tracklists/201/cover";
        String unknown = StandInSession.baseUrl() + "albums/999/cover";
        // Index i pairs a view, a URL and a listener; the third URL asks for an album id the
        // service has no cover for, so its listener is expected to hear an error.
        List<ImageView> views = List.of(new ImageView(app), new ImageView(app), new ImageView(app));
        List<ImageLoader.ImageListener> listeners = List.of(listenerFor(album), listenerFor(tracklist), listenerFor(unknown));
        for (int i = 0; i < 3; i++) {
            // The 64 by 64 size asked for here is what the width assertions below check, so the
            // stored bitmap must be scaled to the request.
            cache.loadImageView(views.get(i), List.of(album, tracklist, unknown).get(i), DEFAULT_IMAGE, 64, 64, Bitmap.Config.ARGB_8888, listeners.get(i));
            assertEquals(DEFAULT_IMAGE, shadowOf(views.get(i).getDrawable()).getCreatedFromResId()); // until the cover comes
        }
        // Waits for three events, then requires two loads and one error in any order.
        waitFor(() -> heard.size() == 3);
        assertTrue(heard.containsAll(List.of("loaded " + album, "loaded " + tracklist, "error " + unknown)));
        assertEquals(64, ((BitmapDrawable) views.get(0).getDrawable()).getBitmap().getWidth());
        assertEquals(64, ((BitmapDrawable) views.get(1).getDrawable()).getBitmap().getWidth());
        // A failed load leaves the default drawable in the view.
        assertEquals(DEFAULT_IMAGE, shadowOf(views.get(2).getDrawable()).getCreatedFromResId());

        // in memory: a second view gets the album cover at once
        ImageView again = new ImageView(app);
        // The same URL and size as the first load, through the overload without a Bitmap.Config,
        // must hit the entry already in memory.
        cache.loadImageView(again, album, DEFAULT_IMAGE, 64, 64, listeners.get(0));
        // The fourth event is read straight after the call, without waiting, so a memory hit must
        // be reported synchronously with isImmediate true.
        assertEquals("immediate " + album, heard.get(3));
        assertTrue(again.getDrawable() instanceof BitmapDrawable);

        // on disk, written off the main thread: once both entries are committed to the journal, a
        // cache with only the disk layer filled finds both covers
        java.io.File journal = new java.io.File(app.getCacheDir(), "img/journal");
        // Splitting on "\nCLEAN " gives one piece more than there are CLEAN records: two committed
        // covers give three pieces, so length > 2 means both are on disk. A read that fails while
        // the file is being written counts as not yet.
        waitFor(() -> {
            try {
                return Files.readString(journal.toPath()).split("\nCLEAN ").length > 2;
            } catch (IOException e) {
                return false;
            }
        });
        // A new instance has an empty memory layer, so getBitmap below can only succeed through
        // the disk layer that initRomCache opens.
        SWImageCache fromDisk = new SWImageCache();
        fromDisk.initRomCache(app);
        // The cache key is this width, height and scale type prefix followed by the URL, with the
        // scale type entered as its ordinal.
        String key = "#W64#H64#S" + ImageView.ScaleType.CENTER_INSIDE.ordinal();
        assertNotNull(fromDisk.getBitmap(key + album));
        assertNotNull(fromDisk.getBitmap(key + tracklist));
    }
}
