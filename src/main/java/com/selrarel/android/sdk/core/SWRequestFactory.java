/*
 * Builds HTTP requests for a remote web service, queues them on the SDK's Volley RequestQueue, and
 * turns the JSON replies into SDK data objects passed to SWWebServiceResult callbacks. Most
 * operations follow the same steps: validate the arguments, ask getWsBlockerError whether calls
 * are allowed, describe the request in a Bundle (base URL, path, method, cache duration, token
 * flag), build the URL with getUrl, then wrap it in an SWRequest tagged for cancellation. Static
 * fields hold the initialization flag, language, territory, project id, login path and base URL,
 * so their setters must run before requests are built. Offline synchronization chains requests
 * through getTracks and retrieveAlbumMetadata.
 */
package com.selrarel.android.sdk.core;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.selrarel.android.sdk.data.SWArtist;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.data.SWFavoriteTracks;
import com.selrarel.android.sdk.data.SWUser;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWTopTracks;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;
import com.selrarel.android.sdk.interfaces.SWWebServiceResult;
import com.selrarel.android.sdk.tools.SWLog;
import com.selrarel.android.sdk.tools.SWUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the fields below form one state shared by the whole process. The
 * setters near the end write them, and request building reads them, with no synchronization in the
 * shown code.
 */
public class SWRequestFactory {

    /**
     * Gate for every call that goes through getWsBlockerError. While it is false, those calls
     * answer with an SWError of code 10000 and send nothing. It starts false and changes only
     * through setSdkInitialized.
     */
    private static boolean sdkIsInitialized = false;
    /**
     * When non-null, getUrl appends it unchanged as the language query parameter of every request
     * URL. setLanguage also applies a lowercased copy of it to the app's resource locale.
     */
    public static String sLanguage;
    /**
     * Relative path that login posts credentials to. setProjectId replaces this default with the
     * configured project or plain login endpoint, so login uses whichever value was stored last.
     */
    private static String sLoginPath = "me/login/";
    /**
     * Replaced by setProjectId only when the matching configured endpoint is non-null; otherwise
     * it keeps this default or the value from an earlier call.
     */
    private static String sSimpleAuthPath = "me/simpleauth/";
    /**
     * When non-null, getUrl appends it as the territory query parameter, placed before the
     * language parameter.
     */
    private static String sTerritory;
    /**
     * Kept so getProjectId can return it; setProjectId stores it before rebuilding the login
     * paths.
     */
    private static Long sProjectId;

    /**
     * Charset used to URL-encode query values in getWebServiceParams, and to turn decoded token
     * bytes back into text in loginByToken and isTokenExpired.
     */
    private static final String CHARSET = "UTF-8";

    private static String REQUEST_WS_PREFIX = "https://";
    /**
     * Base URL without its scheme, as stored by setWsBaseURL. It stays null until that setter
     * runs, and every request concatenates REQUEST_WS_PREFIX with it.
     */
    private static String wsBaseURL;

    /**
     * Keys under which each request is described in a Bundle. The methods here write them, and
     * getUrl, getUrlWithParams and SWRequest read them back, so renaming a key means changing both
     * sides.
     */
    public interface SWRequestConfig {
        String REQUEST_WS_PREFIX_HTTP = "https://";
        /**
         * Holds scheme plus base URL. getUrl joins it directly to the path value with no separator
         * added, so either the base URL ends with a slash or the path starts with one.
         */
        String REQUEST_WS_BASE_URL = "REQUEST_WS_BASE_URL";
        String REQUEST_WS_PATH = "REQUEST_WS_PATH";
        /**
         * setWsBaseURL compares the base URL against this value and strips its eight characters
         * when it matches.
         */
        String REQUEST_WS_PREFIX = "https://";
        /**
         * Stores a Volley Request.Method integer such as GET, POST or DELETE; each request reads
         * it back for the SWRequest constructor.
         */
        String REQUEST_WS_METHOD = "REQUEST_WS_METHOD";
        String REQUEST_WS_PARAMS = "REQUEST_WS_PARAMS";
        /**
         * Set only for cacheable reads, with values from SWCache. getTracks leaves it out for the
         * offline synchronization tag, so those reads are not cached.
         */
        String REQUEST_WS_CACHE = "REQUEST_WS_CACHE";
        int REQUEST_TIMEOUT = 30000;
        int REQUEST_NB_RETRY = 0;
        /**
         * Its presence marks a request that should carry the user token. getUrlWithParams tests
         * only containsKey, so the stored boolean value itself is not read there.
         */
        String REQUEST_WS_TOKEN = "REQUEST_WS_TOKEN";
    }

    /**
     * Cache durations written as products of 60: 3600 for tracks and artists, and 86400 for
     * albums, stored under REQUEST_WS_CACHE.
     */
    protected interface SWCache {
        int CACHE_DURATION_TRACK = 60 * 60;
        int CACHE_DURATION_ALBUM = 60 * 60 * 24;
        int CACHE_DURATION_ARTIST = 60 * 60;
    }

    /**
     * Posts a batch of statistics items from a new minimum-priority thread. Every outcome
     * therefore reaches the listener from that thread or from the queue, never from the caller;
     * this includes rejection of null or empty input with code 10001. The listener receives true
     * when a reply arrives, false when the reply is null, and null with an SWError otherwise.
     */
    protected static void stats(final JSONArray jsonArray, final SWWebServiceResult<Boolean> listenerResponse, final Object requestTag) {
        // Send stats
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d("stat", "thread run 1");
                if (jsonArray == null || jsonArray.length() == 0) {
                    SWError error = new SWError(10001);
                    if (listenerResponse != null)
                        listenerResponse.onResponse(null, null, error, requestTag);
                    return;
                }

                Log.d("stat", "thread run 3");
                // The path comes from the configured endpoint named stats, not from the caller.
                String wsPath = SWConfigManager.getInstance().getEndpoint("stats");
                Bundle bundleWS = new Bundle();
                bundleWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, SWRequestFactory.REQUEST_WS_PREFIX + SWRequestFactory.getWsBaseURL());
                bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, wsPath);
                bundleWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Request.Method.POST);
                bundleWS.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);
                // The body is {"items": jsonArray}. Any failure while building it is reported as
                // an SWError wrapping the exception, and the thread stops before anything is
                // queued.
                final JSONObject params = new JSONObject();
                try {
                    params.put("items", jsonArray);
                    Log.d("stat", "thread run 4");
                } catch (Exception e) {
                    if (listenerResponse != null) {
                        listenerResponse.onResponse(null, null, new SWError(e), requestTag);
                    }
                    return;
                }
                Log.d("stat", "thread run 5");
                // getUrl adds territory and language to the configured path; the body travels
                // separately as params.
                final String url = getUrl(bundleWS);
                final SWRequest req = new SWRequest<String>(bundleWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, params, bundleWS,
                        new SWWebServiceResult<String>() {

                            @Override
                            public void onResponse(final String response, final String jsonResult, final SWError error, final Object requestTag) {
                                Log.d("stat", "onResponse : " + jsonResult);
                                // The error case is tested first, then a null reply maps to false.
                                // A listener can thus tell a failed call (null result) from an
                                // empty reply (false).
                                if (error != null) {
                                    //Error
                                    if (listenerResponse != null)
                                        listenerResponse.onResponse(null, jsonResult, error, requestTag);
                                } else if (response == null) {
                                    //no result
                                    if (listenerResponse != null)
                                        listenerResponse.onResponse(false, jsonResult, null, requestTag);
                                } else {
                                    //Return stringResponse
                                    if (listenerResponse != null)
                                        listenerResponse.onResponse(true, jsonResult, null, requestTag);
                                }
                            }
                        }, false, requestTag);
                // Tagging lets cancelRequestWithTag drop this request while it is still pending.
                req.setTag(requestTag);
                // Without a queue the request is dropped and the listener is never called.
                if (SWSdk.getDefault().getRequestQueue() != null) {
                    SWSdk.getDefault().getRequestQueue().add(req);
                }
                Log.d("stat", "thread run 6");
            }
        });
        // Minimum priority keeps the stats work behind the app's other threads. start returns at
        // once, so stats itself never blocks the caller.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
        // Written right after start, so it can appear before the worker thread's own log lines.
        Log.d("stat", "thread run 8");
    }

    /**
     * Cancels every pending request whose tag equals requestTag. A null tag is skipped, because
     * Volley's cancelAll rejects a null tag.
     */
    public static void cancelRequestWithTag(Object requestTag) {
        if (SWSdk.getDefault().getRequestQueue() != null && requestTag != null) {

            SWSdk.getDefault().getRequestQueue().cancelAll(requestTag);
        }
    }

    /**
     * Cancels every request through a filter that accepts all of them, then stops the queue's
     * dispatchers so nothing more is processed until the queue is started again. An exception from
     * stop is ignored.
     */
    public static void cancelAllRequests() {
        if (SWSdk.getDefault().getRequestQueue() != null) {
            SWSdk.getDefault().getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true; // -> always true
                }
            });
            try {
                SWSdk.getDefault().getRequestQueue().stop();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Strips at most one trailing slash from the stored base URL: host/v1/ becomes host/v1, and
     * host// becomes host/. The scheme prefix is not added.
     */
    public static String getWsBaseURLWithoutEndingSlash() {
        String url = wsBaseURL;
        if (url.charAt(url.length() - 1) == '/') {
            url = url.substring(0, url.length() - 1);

        }

        return url;
    }

    /**
     * Retrieves an album description.
     *
     * @param path             is the endpoint used to retrieve the album.
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed
     */
    public static void getAlbum(final String path, final SWWebServiceResult<SWAlbum> listenerResponse, final Object requestTag) {
        //region CHECK FOR ERRORS
        if (SWUtils.isStringEmpty(path)) {
            // Argument errors are reported synchronously on the caller's thread, with a null
            // result and null JSON.
            SWError error = new SWError(10001);
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);
            return;
        }

        // Passing false skips the token-expiry test, so only the initialization flag and forced
        // offline mode can block this read.
        SWError error = getWsBlockerError(false);
        if (error != null) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }
        //endregion

        //region HTTP REQUEST
        Bundle bundleWS = new Bundle();
        // Prefix and base URL are read on each call, so a later setWsBaseURL affects only requests
        // built afterwards.
        bundleWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, SWRequestFactory.REQUEST_WS_PREFIX + SWRequestFactory.getWsBaseURL());
        bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, path);
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Request.Method.GET);
        // Album reads are cached with the 86400 value from SWCache.
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_CACHE, SWRequestFactory.SWCache.CACHE_DURATION_ALBUM);
        final String url = getUrl(bundleWS);

        // The method is read back from the bundle, which stays the single description of the
        // request.
        final SWRequest request = new SWRequest<String>(bundleWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, null, bundleWS,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String response, String jsonResult, SWError error, Object requestTag) {
                        if (error != null) {
                            //Error
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, error, requestTag);
                            return;
                        }

                        // An empty reply gives a null album with a null error; it differs from the
                        // error case only by the missing SWError.
                        if (!SWUtils.isStringEmpty(response)) {
                            // The album is parsed from jsonResult, not from response.
                            SWAlbum album = new SWAlbum(jsonResult);
                            // Starts offline synchronization for the album's id before the
                            // listener runs, so every successful album read also triggers that
                            // sync.
                            if (album != null)
                                SWOfflineManager.getDefault().synchronizeAlbum(album.album_id);
                            if (listenerResponse != null)
                                listenerResponse.onResponse(album, jsonResult, null, requestTag);
                        } else {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, null, requestTag);
                        }
                    }
                }, false, requestTag);
        request.setTag(requestTag);

        // With no request queue the call is skipped and the listener is never called.
        if (SWSdk.getDefault().getRequestQueue() != null)
            SWSdk.getDefault().getRequestQueue().add(request);

        //endregion
    }

    /**
     * Retrieves several album metadata from a search query.
     *
     * @param path             is the endpoint used to retrieve albums.
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed.
     */
    public static void getAlbums(final String path, final SWWebServiceResult<CopyOnWriteArrayList<SWAlbum>> listenerResponse, final Object requestTag) {
        //region CHECK FOR ERRORS
        if (SWUtils.isStringEmpty(path)) {
            SWError error = new SWError(10001);
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }

        SWError error = getWsBlockerError(false);
        if (error != null) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }
        //endregion

        Bundle bundleWS = new Bundle();
        bundleWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, SWRequestFactory.REQUEST_WS_PREFIX + SWRequestFactory.getWsBaseURL());
        bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, path);
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Request.Method.GET);
        // The album list reuses the album cache duration of 86400.
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_CACHE, SWRequestFactory.SWCache.CACHE_DURATION_ALBUM);
        final String url = getUrl(bundleWS);

        final SWRequest request = new SWRequest<String>(bundleWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, null, bundleWS,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String response, String jsonResult, SWError error, Object requestTag) {
                        if (error != null) {
                            //Error
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, error, requestTag);
                            return;
                        }

                        if (!SWUtils.isStringEmpty(response)) {
                            CopyOnWriteArrayList<SWAlbum> albumsList = new CopyOnWriteArrayList<SWAlbum>();
                            try {
                                // The reply must be an object with an items array. A missing or
                                // wrongly typed key throws JSONException, which becomes an SWError
                                // with null JSON.
                                JSONArray jsonArray = new JSONObject(response).getJSONArray("items");
                                int length = jsonArray.length();
                                for (int i = 0; i < length; i++) {
                                    // Each element is serialized back to text because SWAlbum is
                                    // built from a string; list order follows array order.
                                    SWAlbum album = new SWAlbum(String.valueOf(jsonArray.getJSONObject(i)));
                                    albumsList.add(album);
                                }
                            } catch (JSONException e) {
                                if (listenerResponse != null)
                                    listenerResponse.onResponse(null, null, new SWError(e), requestTag);

                                return;
                            }

                            if (listenerResponse != null)
                                listenerResponse.onResponse(albumsList, jsonResult, null, requestTag);
                        } else {
                            // Unlike getAlbum, an empty reply here passes null JSON as well as a
                            // null list.
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, null, null, requestTag);
                        }
                    }
                }, false, requestTag);
        request.setTag(requestTag);

        if (SWSdk.getDefault().getRequestQueue() != null)
            SWSdk.getDefault().getRequestQueue().add(request);
    }

    /**
     * Retrieves an artist description.
     *
     * @param path             is the endpoint used to retrieve the artist.
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed.
     */
    public static void getArtist(final String path, final SWWebServiceResult<SWArtist> listenerResponse, final Object requestTag) {
        //region CHECK FOR ERRORS
        if (SWUtils.isStringEmpty(path)) {
            SWError error = new SWError(10001);
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }

        SWError error = getWsBlockerError(false);
        if (error != null) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }
        //endregion

        //region HTTP REQUEST
        Bundle bundleWS = new Bundle();
        bundleWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, SWRequestFactory.REQUEST_WS_PREFIX + SWRequestFactory.getWsBaseURL());
        bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, path);
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Request.Method.GET);
        // Artist reads are cached with the 3600 value.
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_CACHE, SWRequestFactory.SWCache.CACHE_DURATION_ARTIST);
        final String url = getUrl(bundleWS);

        final SWRequest request = new SWRequest<String>(bundleWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, null, bundleWS,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String response, String jsonResult, SWError error, Object requestTag) {
                        if (error != null) {
                            //Error
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, error, requestTag);
                            return;
                        }

                        if (!SWUtils.isStringEmpty(response)) {
                            // SWArtist is built from jsonResult, and no offline sync is triggered,
                            // unlike getAlbum.
                            SWArtist artist = new SWArtist(jsonResult);
                            if (listenerResponse != null)
                                listenerResponse.onResponse(artist, jsonResult, null, requestTag);
                        } else {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, null, requestTag);
                        }
                    }
                }, false, requestTag);
        request.setTag(requestTag);

        if (SWSdk.getDefault().getRequestQueue() != null)
            SWSdk.getDefault().getRequestQueue().add(request);

        //endregion
    }

    /**
     * Retrieves several artists metadata from a search query.
     *
     * @param path             is the endpoint used to retrieve artists.
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed.
     */
    public static void getArtists(final String path, final SWWebServiceResult<CopyOnWriteArrayList<SWArtist>> listenerResponse, final Object requestTag) {
        //region CHECK FOR ERRORS
        if (SWUtils.isStringEmpty(path)) {
            SWError error = new SWError(10001);
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);
            return;
        }

        SWError error = getWsBlockerError(false);
        if (error != null) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }
        //endregion

        //region HTTP REQUEST
        Bundle bundleWS = new Bundle();
        bundleWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, SWRequestFactory.REQUEST_WS_PREFIX + SWRequestFactory.getWsBaseURL());
        bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, path);
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Request.Method.GET);
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_CACHE, SWRequestFactory.SWCache.CACHE_DURATION_ARTIST);
        final String url = getUrl(bundleWS);

        final SWRequest request = new SWRequest<String>(bundleWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, null, bundleWS,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String response, String jsonResult, SWError error, Object requestTag) {
                        if (error != null) {
                            //Error
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, error, requestTag);
                            return;
                        }

                        if (!SWUtils.isStringEmpty(response)) {
                            CopyOnWriteArrayList<SWArtist> artistsList = new CopyOnWriteArrayList<SWArtist>();
                            try {
                                // items is tried first and similars second. If neither key holds a
                                // non-null value, the array stays empty and the listener gets an
                                // empty list rather than null. A reply {"similars": [x, y]} yields
                                // two artists.
                                JSONObject parser = new JSONObject(response);
                                JSONArray jsonArray = new JSONArray();
                                if (parser.has("items") && !parser.isNull("items")) {
                                    jsonArray = parser.getJSONArray("items");
                                } else if (parser.has("similars") && !parser.isNull("similars")) {
                                    jsonArray = parser.getJSONArray("similars");
                                }
                                int length = jsonArray.length();
                                for (int i = 0; i < length; i++) {
                                    SWArtist artist = new SWArtist(String.valueOf(jsonArray.getJSONObject(i)));
                                    artistsList.add(artist);
                                }
                            } catch (JSONException e) {
                                if (listenerResponse != null)
                                    listenerResponse.onResponse(null, null, new SWError(e), requestTag);

                                return;
                            }

                            if (listenerResponse != null)
                                listenerResponse.onResponse(artistsList, jsonResult, null, requestTag);
                        } else {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, null, null, requestTag);
                        }
                    }
                }, false, requestTag);
        request.setTag(requestTag);

        if (SWSdk.getDefault().getRequestQueue() != null)
            SWSdk.getDefault().getRequestQueue().add(request);
        //endregion
    }

    /**
     * Retrieves several track metadata from a search query.
     *
     * @param path             is the endpoint used to retrieve tracks.
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed.
     */
    public static void getTracks(final String path, final SWWebServiceResult<CopyOnWriteArrayList<SWTrack>> listenerResponse, final Object requestTag) {
        //region CHECK FOR ERRORS
        if (SWUtils.isStringEmpty(path)) {
            SWError error = new SWError(10001);
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);
            return;
        }
        //endregion

        //HTTP REQUEST
        Bundle bundleWS = new Bundle();
        // Only the path is validated before this request is built; getWsBlockerError is not
        // consulted here. The offline helpers that call this method run their own authentication
        // check first.
        bundleWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, SWRequestFactory.REQUEST_WS_PREFIX + SWRequestFactory.getWsBaseURL());
        bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, path);
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Request.Method.GET);

        // Every track-list read carries the token flag, whoever the caller is.
        bundleWS.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);
        //No caching when the method is used for synchronization (offline mode)
        if (!(requestTag instanceof String && ((String) requestTag).equalsIgnoreCase("synchonizationForContent"))) {
            // Any other tag, including null or a non-String, keeps the 3600 track cache. The match
            // ignores case, but it must use the exact spelling synchonizationForContent that the
            // offline helpers pass.
            bundleWS.putInt(SWRequestConfig.REQUEST_WS_CACHE, SWRequestFactory.SWCache.CACHE_DURATION_TRACK);
        }
        final String url = getUrl(bundleWS);

        final SWRequest request = new SWRequest<String>(bundleWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, null, bundleWS,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String response, final String jsonResult, SWError error, final Object requestTag) {
                        if (error != null) {
                            //Error
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, error, requestTag);
                            return;
                        }


                        if (!SWUtils.isStringEmpty(response)) {
                            // Final so the per-track album callbacks can replace entries later.
                            final CopyOnWriteArrayList<SWTrack> tracksList = new CopyOnWriteArrayList<SWTrack>();
                            try {
                                JSONObject parser = new JSONObject(response);
                                JSONArray jsonArray = parser.getJSONArray("items");
                                final int length = jsonArray.length();
                                for (int i = 0; i < length; i++) {
                                    // Each element is serialized back to text for the SWTrack
                                    // constructor. Tracks are added in array order, so list index
                                    // i matches currentPosition.
                                    SWTrack track = new SWTrack(String.valueOf(jsonArray.getJSONObject(i)));
                                    tracksList.add(track);
                                    // Captured per iteration so each album callback writes back to
                                    // its own slot. The listener below receives this same list
                                    // object, so entries can still be replaced after it returns;
                                    // CopyOnWriteArrayList lets that happen while the caller
                                    // iterates.
                                    final int currentPosition = i;
                                    // Each track is completed with its album metadata
                                    retrieveAlbumMetadata(track, new SWWebServiceResult<SWTrack>() {
                                        @Override
                                        public void onResponse(SWTrack swTrack, String jsonResultTrack, SWError error, Object requestTag) {
                                            // Replaces by index. When retrieveAlbumMetadata finds
                                            // no album id, it answers at once with the same track.
                                            // On an album error it passes null, which set stores
                                            // at that position.
                                            tracksList.set(currentPosition, swTrack);
                                        }
                                    }, requestTag);

                                }
                            } catch (JSONException e) {
                                if (listenerResponse != null)
                                    listenerResponse.onResponse(null, null, new SWError(e), requestTag);

                                return;
                            }

                            // The list is handed over right after the loop, not after the album
                            // requests finish.
                            if (listenerResponse != null)
                                listenerResponse.onResponse(tracksList, jsonResult, null, requestTag);
                        } else {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, null, null, requestTag);
                        }
                    }
                }, false, requestTag);
        request.setTag(requestTag);
        if (SWSdk.getDefault().getRequestQueue() != null)
            SWSdk.getDefault().getRequestQueue().add(request);
    }

    /**
     * Creates and authenticates a new user using an ICCID.
     *
     * @param iccid            is the ICCID used to identify the user.
     * @param projectId        is the project identifier associated to the end user
     * @param listenerResponse A request callback.
     */
    public static void loginWithICCID(String iccid, String projectId, final SWWebServiceResult<SWUser> listenerResponse) {
        //region CHECK FOR ERRORS
        if (SWUtils.isStringEmpty(iccid)) {
            // Every callback here, before and after the request, carries an empty string as its
            // tag instead of a caller tag.
            SWError error = new SWError(10001);
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, "");

            return;
        }

        // Only the initialization flag and forced offline mode are checked; token expiry is not.
        SWError error = getWsBlockerError(false);
        if (error != null) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, "");

            return;
        }
        //endregion

        //region HTTP REQUEST
        Bundle bundleWS = new Bundle();
        bundleWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, SWRequestFactory.REQUEST_WS_PREFIX + SWRequestFactory.getWsBaseURL());
        // The configured projectSimpleAuth endpoint is formatted with projectId; a null projectId
        // is formatted as the text null.
        String wsPath = SWConfigManager.getInstance().getEndpoint("projectSimpleAuth");
        wsPath = String.format(wsPath, projectId);
        bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, wsPath);
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Request.Method.POST);

        // The body is {"iccid": iccid}. A JSONException while building it is reported, and nothing
        // is queued.
        final JSONObject params = new JSONObject();
        try {
            params.put("iccid", iccid);
        } catch (JSONException e) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, new SWError(e), "");

            return;
        }
        final String url = getUrl(bundleWS);

        final SWRequest request = new SWRequest<String>(bundleWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, params, bundleWS,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String response, String jsonResult, SWError error, Object requestTag) {
                        if (error != null) {
                            //Error
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, error, requestTag);
                        } else if (response == null) {
                            //no result
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, null, requestTag);
                        } else {

                            // The user is parsed from jsonResult and handed to the offline manager
                            // before the listener runs, so stored state changes even when the
                            // listener is null.
                            SWUser user = new SWUser(jsonResult);
                            if (user != null) {
                                SWOfflineManager.getDefault().addUser(user);
                            }
                            if (listenerResponse != null)
                                listenerResponse.onResponse(user, jsonResult, null, requestTag);
                        }
                    }
                }, false, "");

        if (SWSdk.getDefault().getRequestQueue() != null) {
            SWSdk.getDefault().getRequestQueue().add(request);
        }
        //endregion
    }

    /**
     * Creates and authenticates a new user with its credentials.
     *
     * @param login            is the user login.
     * @param password         is the user password.
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed.
     */
    public static void login(final String login, final String password, final SWWebServiceResult<SWUser> listenerResponse, final Object requestTag) {
        //region CHECK FOR ERRORS
        if (SWUtils.isStringEmpty(login) || SWUtils.isStringEmpty(password)) {
            // Both login and password must be non-empty; a failure on either gives the same code
            // 10001 error.
            SWError error = new SWError(10001);
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }

        SWError error = getWsBlockerError(false);
        if (error != null) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }
        //endregion

        //region HTTP REQUEST
        Bundle bundleWS = new Bundle();
        bundleWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, SWRequestFactory.REQUEST_WS_PREFIX + SWRequestFactory.getWsBaseURL());
        // Uses whatever path setProjectId stored last, or the default when it never ran.
        bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, sLoginPath);
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Request.Method.POST);

        // Credentials go in the POST body as login and password fields, not in the URL.
        final JSONObject params = new JSONObject();
        try {
            params.put("login", login);
            params.put("password", password);
        } catch (JSONException e) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, new SWError(e), requestTag);

            return;
        }
        final String url = getUrl(bundleWS);

        final SWRequest request = new SWRequest<String>(bundleWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, params, bundleWS,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String response, String jsonResult, SWError error, Object requestTag) {
                        if (error != null) {
                            //Error
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, error, requestTag);
                        } else if (response == null) {
                            //no result
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, null, requestTag);
                        } else {
                            //Return stringResponse
                            SWUser user = new SWUser(jsonResult);
                            if (user != null) {
                                // Stored in the offline manager before the listener runs, as in
                                // loginWithICCID.
                                SWOfflineManager.getDefault().addUser(user);
                            }
                            if (listenerResponse != null)
                                listenerResponse.onResponse(user, jsonResult, null, requestTag);
                        }
                    }
                }, false, requestTag);
        request.setTag(requestTag);

        if (SWSdk.getDefault().getRequestQueue() != null) {
            SWSdk.getDefault().getRequestQueue().add(request);
        }
        //endregion
    }

    /**
     * Loads and authenticates an already created user using offline mode.
     *
     * @param listenerResponse A request callback.
     */
    public static void loginOffline(final SWWebServiceResult<SWUser> listenerResponse) {
        // Works without the network; it reuses the user the offline manager already holds.
        if (SWOfflineManager.getDefault().getCurrentUser() != null) {

            // The flag is set before the subscription test, so an expired subscription still
            // leaves the stored user marked authenticated.
            SWOfflineManager.getDefault().getCurrentUser().isAuthenticated = true;
            // false means no SUBSCRIPTION_EXPIRED event is fired from here. An expired
            // subscription is reported to the listener as code 10010.
            if (isSubscriptionExpired(false)) {
                if (listenerResponse != null)
                    listenerResponse.onResponse(null, null, new SWError(10010), "loginOffline");
            } else {
                if (listenerResponse != null)
                    listenerResponse.onResponse(SWOfflineManager.getDefault().getCurrentUser(), SWOfflineManager.getDefault().getCurrentUser().json, null, "loginOffline");
            }


        } else {
            // With no stored user the listener gets all nulls and no SWError, so a null user with
            // a null error means no one is logged in.
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, null, "loginOffline");
        }
    }

    /**
     * Builds a user from the token itself, with no network call. The token is split on dots and
     * its second segment is Base64-decoded to JSON; for a token a.b.c, segment b is decoded. A
     * token with no dot fails at split[1] with ArrayIndexOutOfBoundsException. Like bad Base64,
     * charset or JSON, it ends in a code 10001 error tagged loginByToken.
     */
    public static void loginByToken(final String token, final SWWebServiceResult<SWUser> listenerResponse) {

        try {
            String[] split = token.split("\\.");
            Log.d("Morgan","Login by token");
            // Base64.DEFAULT is the standard alphabet. Android's decoder throws
            // IllegalArgumentException on malformed input, which is caught below.
            byte[] data = Base64.decode(split[1], Base64.DEFAULT);
            String text = new String(data, CHARSET);
            JSONObject jsonObject = new JSONObject(text);

            JSONObject jsonUser = new JSONObject();

            // JSONObject.get throws JSONException when a key is absent. A payload missing id,
            // login, exp or subscription therefore lands in the JSONException handler below.
            jsonUser.put("id", jsonObject.get("id")!=null?jsonObject.get("id"):"null");
            jsonUser.put("login", jsonObject.get("login")!=null?jsonObject.get("login"):"");
            // The token's exp claim is copied unchanged as expire_date_token.
            jsonUser.put("expire_date_token", jsonObject.get("exp"));
            jsonUser.put("subscription", jsonObject.get("subscription")!=null?jsonObject.get("subscription"):"null");
            // The raw token is kept as a bearer access_token, which isTokenExpired and
            // getWsBlockerError later decode again.
            jsonUser.put("token_type", "bearer");
            jsonUser.put("access_token", token);

            Log.d("Morgan","Login by token user id:"+jsonUser.opt("id"));

            SWUser user = new SWUser(jsonUser.toString());
            Log.d("Morgan","Login by token user:"+user);

            // The user is stored before the expiry test. An expired token still replaces the
            // stored user, while the listener receives code 10009.
            if (user != null) {
                SWOfflineManager.getDefault().addUser(user);
            }
            if (isTokenExpired(token)) {
                if (listenerResponse != null)
                    listenerResponse.onResponse(null, null, new SWError(10009), "loginByToken");
            } else {
                if (listenerResponse != null)
                    listenerResponse.onResponse(user, jsonUser.toString(), null, "loginByToken");
            }

        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException ex) {
            // Each handler logs and answers only when a listener exists; with a null listener the
            // failure is not reported.
            if (listenerResponse != null) {
                SWLog.e(ex.getMessage());
                listenerResponse.onResponse(null, null, new SWError(10001), "loginByToken");
            }
        } catch (UnsupportedEncodingException e1) {
            if (listenerResponse != null) {
                SWLog.e(e1.getMessage());
                listenerResponse.onResponse(null, null, new SWError(10001), "loginByToken");
            }
        } catch (JSONException e) {
            if (listenerResponse != null) {
                SWLog.e(e.getMessage());
                listenerResponse.onResponse(null, null, new SWError(10001), "loginByToken");
            }
        }
    }

    /**
     * Logs out from an already connected user.
     */
    public static void logout() {
        //Cancel current content download
        SWOfflineManager.getDefault().cancelCurrentContentDownload();
        // Local only: content download is cancelled first, then the offline manager switches to
        // unauthenticated mode. No request is sent.
        SWOfflineManager.getDefault().setNotAuthenticatedMode();
    }

    //region TRACKLIST
    /**
     * Retrieves a tracklist of the current user.
     *
     * @param path             is the endpoint used to retrieve the tracklist.
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed.
     */
    public static void getMyTracklist(final String path, final SWWebServiceResult<SWTrackList> listenerResponse, final Object requestTag) {
        //region CHECK FOR ERRORS
        if (SWUtils.isStringEmpty(path)) {
            SWError error = new SWError(10001);
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);
            return;
        }

        // Authentication is checked before getWsBlockerError, so an unauthenticated caller gets
        // code 10007 even when the SDK is not initialized.
        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, new SWError(10007), requestTag);
            return;
        }

        // true adds the token-expiry test, which answers code 10009 when the stored access token
        // has expired.
        SWError error = getWsBlockerError(true);
        if (error != null) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }
        //endregion

        //region HTTP REQUEST
        Bundle bundleWS = new Bundle();
        bundleWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, SWRequestFactory.REQUEST_WS_PREFIX + SWRequestFactory.getWsBaseURL());
        bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, path);
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Request.Method.GET);
        // Marks the request as needing the user token.
        bundleWS.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);
        final String url = getUrl(bundleWS);

        final SWRequest request = new SWRequest<String>(bundleWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, null, bundleWS,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String response, String jsonResult, SWError error, Object requestTag) {
                        if (error != null) {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, error, requestTag);

                            return;
                        }
                        if (!SWUtils.isStringEmpty(response)) {
                            // Built from response, whereas getAlbum uses jsonResult. The tracklist
                            // id is then handed to offline sync before the listener runs.
                            SWTrackList tracklist = new SWTrackList(String.valueOf(response));
                            if (tracklist != null)
                                SWOfflineManager.getDefault().synchronizeTracklist(tracklist.tracklist_id);

                            if (listenerResponse != null)
                                listenerResponse.onResponse(tracklist, jsonResult, null, requestTag);
                        } else {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, null, requestTag);
                        }
                    }
                }, false, requestTag);
        request.setTag(requestTag);

        if (SWSdk.getDefault().getRequestQueue() != null)
            SWSdk.getDefault().getRequestQueue().add(request);
        //endregion
    }

    /**
     * Retrieves every user tracklists.
     *
     * @param path             is the endpoint used to retrieve the tracklists.
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed.
     */
    public static void getMyTracklists(final String path, final SWWebServiceResult<CopyOnWriteArrayList<SWTrackList>> listenerResponse, final Object requestTag) {
        //region CHECK FOR ERRORS
        if (SWUtils.isStringEmpty(path)) {
            SWError error = new SWError(10001);
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);
            return;
        }

        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, new SWError(10007), requestTag);
            return;
        }

        SWError error = getWsBlockerError(true);
        if (error != null) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }
        //endregion

        //region HTTP REQUEST
        Bundle bundleWS = new Bundle();
        bundleWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, SWRequestFactory.REQUEST_WS_PREFIX + SWRequestFactory.getWsBaseURL());
        bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, path);
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Request.Method.GET);
        bundleWS.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);
        final String url = getUrl(bundleWS);

        final SWRequest request = new SWRequest<String>(bundleWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, null, bundleWS,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String response, String jsonResult, SWError error, Object requestTag) {
                        if (error != null) {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, error, requestTag);

                            return;
                        }
                        if (!SWUtils.isStringEmpty(response)) {
                            CopyOnWriteArrayList<SWTrackList> tracklistsList = new CopyOnWriteArrayList<SWTrackList>();
                            try {
                                JSONObject parser = new JSONObject(response);
                                // items must exist; otherwise JSONException yields an SWError with
                                // null JSON.
                                JSONArray jsonArray = parser.getJSONArray("items");
                                int length = jsonArray.length();
                                for (int i = 0; i < length; i++) {
                                    SWTrackList tracklist = new SWTrackList(String.valueOf(jsonArray.getJSONObject(i)));
                                    tracklistsList.add(tracklist);
                                }
                            } catch (JSONException e) {
                                if (listenerResponse != null)
                                    listenerResponse.onResponse(null, null, new SWError(e), requestTag);

                                return;
                            }

                            if (listenerResponse != null)
                                listenerResponse.onResponse(tracklistsList, jsonResult, null, requestTag);
                        } else {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, null, null, requestTag);
                        }
                    }
                }, false, requestTag);
        request.setTag(requestTag);

        if (SWSdk.getDefault().getRequestQueue() != null)
            SWSdk.getDefault().getRequestQueue().add(request);
        //endregion
    }

    /**
     * Retrieves a tracklist.
     *
     * @param path             is the endpoint used to retrieve the tracklist.
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed.
     */
    public static void getTracklist(final String path, final SWWebServiceResult<SWTrackList> listenerResponse, final Object requestTag) {
        //region CHECK FOR ERRORS
        if (SWUtils.isStringEmpty(path)) {
            SWError error = new SWError(10001);
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }

        // Token expiry is checked even though, unlike getMyTracklist, no token flag goes into the
        // bundle and no authentication is required.
        SWError error = getWsBlockerError(true);
        if (error != null) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }
        //endregion

        //region HTTP REQUEST
        Bundle bundleWS = new Bundle();
        bundleWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, SWRequestFactory.REQUEST_WS_PREFIX + SWRequestFactory.getWsBaseURL());
        bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, path);
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Request.Method.GET);

        final String url = getUrl(bundleWS);

        final SWRequest request = new SWRequest<String>(bundleWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, null, bundleWS,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String response, String jsonResult, SWError error, Object requestTag) {
                        if (error != null) {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, error, requestTag);

                            return;
                        }
                        if (!SWUtils.isStringEmpty(response)) {
                            // No offline sync is triggered for this tracklist, unlike
                            // getMyTracklist.
                            SWTrackList tracklist = new SWTrackList(String.valueOf(response));
                            if (listenerResponse != null)
                                listenerResponse.onResponse(tracklist, jsonResult, null, requestTag);
                        } else {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, null, requestTag);
                        }
                    }
                }, false, requestTag);
        request.setTag(requestTag);

        if (SWSdk.getDefault().getRequestQueue() != null)
            SWSdk.getDefault().getRequestQueue().add(request);
        //endregion
    }

    /**
     * Retrieves several tracklist metadata from a search query.
     *
     * @param path             is the endpoint used to retrieve tracklists.
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed.
     */
    public static void getTracklists(final String path, final SWWebServiceResult<CopyOnWriteArrayList<SWTrackList>> listenerResponse, final Object requestTag) {
        //region CHECK FOR ERRORS
        if (SWUtils.isStringEmpty(path)) {
            SWError error = new SWError(10001);
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }

        // Search results need no authentication, but an expired token of a signed-in user still
        // blocks the call with code 10009.
        SWError error = getWsBlockerError(true);
        if (error != null) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }
        //endregion	

        //region HTTP REQUEST
        Bundle bundleWS = new Bundle();
        bundleWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, SWRequestFactory.REQUEST_WS_PREFIX + SWRequestFactory.getWsBaseURL());
        bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, path);
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Request.Method.GET);

        final String url = getUrl(bundleWS);

        final SWRequest request = new SWRequest<String>(bundleWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, null, bundleWS,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String response, String jsonResult, SWError error, Object requestTag) {
                        if (error != null) {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, error, requestTag);

                            return;
                        }
                        if (!SWUtils.isStringEmpty(response)) {
                            CopyOnWriteArrayList<SWTrackList> tracklistsList = new CopyOnWriteArrayList<SWTrackList>();
                            try {
                                JSONObject parser = new JSONObject(response);
                                // The reply must be an object with an items array; element order
                                // is kept in the returned list.
                                JSONArray jsonArray = parser.getJSONArray("items");
                                int length = jsonArray.length();
                                for (int i = 0; i < length; i++) {
                                    SWTrackList tracklist = new SWTrackList(String.valueOf(jsonArray.getJSONObject(i)));
                                    tracklistsList.add(tracklist);
                                }
                            } catch (JSONException e) {
                                if (listenerResponse != null)
                                    listenerResponse.onResponse(null, null, new SWError(e), requestTag);

                                return;
                            }

                            if (listenerResponse != null)
                                listenerResponse.onResponse(tracklistsList, jsonResult, null, requestTag);
                        } else {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, null, null, requestTag);
                        }
                    }
                }, false, requestTag);
        request.setTag(requestTag);

        if (SWSdk.getDefault().getRequestQueue() != null)
            SWSdk.getDefault().getRequestQueue().add(request);
        //endregion
    }
    //endregion

    //region FAVORITES
    /**
     * Retrieves every user favorites tracks.
     *
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed.
     */
    public static void getMyFavoriteTracks(final SWWebServiceResult<SWFavoriteTracks> listenerResponse, Object requestTag) {
        //region CHECK FOR ERRORS
        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            // Needs a signed-in user. No path argument is taken, because the path comes from the
            // getMyFavoriteTracks endpoint.
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, new SWError(10007), requestTag);
            return;
        }

        SWError error = getWsBlockerError(true);
        if (error != null) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }
        //endregion

        //region HTTP REQUEST
        String wsPath = SWConfigManager.getInstance().getEndpoint("getMyFavoriteTracks");
        Bundle bundleWS = new Bundle();
        bundleWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, SWRequestFactory.REQUEST_WS_PREFIX + SWRequestFactory.getWsBaseURL());
        bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, wsPath);
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Request.Method.GET);
        bundleWS.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);
        final String url = getUrl(bundleWS);

        final SWRequest request = new SWRequest<String>(bundleWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, null, bundleWS,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String response, String jsonResult, SWError error, Object requestTag) {
                        if (error != null) {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, error, requestTag);

                            return;
                        }
                        if (!SWUtils.isStringEmpty(response)) {
                            // Built from response. A successful read also asks the offline manager
                            // to sync favorite tracks before the listener runs.
                            SWFavoriteTracks favoriteTracks = new SWFavoriteTracks(String.valueOf(response));

                            if (favoriteTracks != null)
                                SWOfflineManager.getDefault().synchronizeFavoriteTracks();

                            if (listenerResponse != null)
                                listenerResponse.onResponse(favoriteTracks, jsonResult, null, requestTag);
                        } else {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, null, requestTag);
                        }
                    }
                }, false, requestTag);
        request.setTag(requestTag);

        if (SWSdk.getDefault().getRequestQueue() != null)
            SWSdk.getDefault().getRequestQueue().add(request);
        //endregion
    }

    /**
     * Add tracks in a tracklist.
     *
     * @param trackIdList      is the track identifier list to add into the tracklist.
     * @param tracklistId      is the tracklist identifier in which the tracks will be added.
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed.
     */
    public static void addTracksIntoTracklist(final List<Long> trackIdList, final long tracklistId, final SWWebServiceResult<Boolean> listenerResponse, final Object requestTag) {
        //region CHECK FOR ERRORS
        if (trackIdList == null || trackIdList.size() == 0) {
            // A null or empty id list is rejected before any authentication check.
            SWError error = new SWError(10001);
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);
            return;
        }
        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, new SWError(10007), requestTag);
            return;
        }

        SWError error = getWsBlockerError(true);
        if (error != null) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }
        //endregion

        //region HTTP REQUEST
        Bundle bundleWS = new Bundle();
        bundleWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, SWRequestFactory.REQUEST_WS_PREFIX + SWRequestFactory.getWsBaseURL());
        String endpoint = SWConfigManager.getInstance().getEndpoint("addTracksIntoTracklist");
        // The configured endpoint is a format template that receives tracklistId as its only
        // argument.
        String wsPath = String.format(endpoint, tracklistId);
        bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, wsPath);
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Request.Method.POST);
        bundleWS.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);

        // Ids are copied in list order into {"items": [...]}; ids 5 and 7 give {"items":[5,7]}.
        JSONArray jsonArray = new JSONArray();
        for (int i = 0, count = trackIdList.size(); i < count; i++) {
            jsonArray.put(trackIdList.get(i));
        }

        final JSONObject params = new JSONObject();
        try {
            params.put("items", jsonArray);
        } catch (Exception e) {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, new SWError(e), requestTag);
            }
            return;
        }
        final String url = getUrl(bundleWS);

        final SWRequest request = new SWRequest<String>(bundleWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, params, bundleWS,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String response, String jsonResult, SWError error, Object requestTag) {
                        // Result mapping for these Boolean calls: a server error gives false plus
                        // the SWError, a null reply gives false with no error, and any other reply
                        // gives true. Checks that fail before the request give null instead of
                        // false.
                        if (error != null) {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(false, jsonResult, error, requestTag);

                            return;
                        }
                        if (response == null) {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(false, jsonResult, null, requestTag);

                            return;
                        }

                        if (listenerResponse != null)
                            listenerResponse.onResponse(true, jsonResult, null, requestTag);
                    }
                }, false, requestTag);
        request.setTag(requestTag);

        if (SWSdk.getDefault().getRequestQueue() != null)
            SWSdk.getDefault().getRequestQueue().add(request);
        //endregion
    }

    /**
     * Delete tracks from a tracklist.
     *
     * @param trackIdList      is the track identifier list corresponding to the tracks that will be deleted from the tracklist.
     * @param tracklistId      is the tracklist identifier from which the tracks will be deleted.
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed.
     */
    public static void deleteTracksFromTracklist(final List<Long> trackIdList, final long tracklistId, final SWWebServiceResult<Boolean> listenerResponse, final Object requestTag) {
        //region CHECK FOR ERRORS
        if (trackIdList == null || trackIdList.size() == 0) {
            SWError error = new SWError(10001);
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);
            return;
        }

        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, new SWError(10007), requestTag);
            return;
        }

        SWError error = getWsBlockerError(true);
        if (error != null) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }
        //endregion

        //region HTTP REQUEST
        StringBuilder sb = new StringBuilder();
        // Joins the ids with commas: [5, 7, 9] becomes 5,7,9, and [5] becomes 5.
        for (int i = 0, count = trackIdList.size(); i < count; i++) {
            if (count > 1) {
                if (i < count - 1) {
                    sb.append(trackIdList.get(i)).append(",");
                } else {
                    sb.append(trackIdList.get(i)); //Sans la virgule à la fin
                }
            } else {
                sb.append(trackIdList.get(i));
            }
        }
        String endpoint = SWConfigManager.getInstance().getEndpoint("deleteTracksFromTracklist");
        // The template receives two arguments in this order: the tracklist id, then the joined id
        // text.
        String wsPath = String.format(endpoint, tracklistId, sb.toString());

        Bundle bundleWS = new Bundle();
        bundleWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, SWRequestFactory.REQUEST_WS_PREFIX + SWRequestFactory.getWsBaseURL());
        bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, wsPath);
        // DELETE with the ids in the path and no body.
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Request.Method.DELETE);
        bundleWS.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);
        final String url = getUrl(bundleWS);

        final SWRequest request = new SWRequest<String>(bundleWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, null, bundleWS,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String response, String jsonResult, SWError error, Object requestTag) {
                        if (error != null) {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(false, jsonResult, error, requestTag);

                            return;
                        }
                        if (response == null) {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(false, jsonResult, null, requestTag);

                            return;
                        }

                        if (listenerResponse != null)
                            listenerResponse.onResponse(true, jsonResult, null, requestTag);
                    }
                }, false, requestTag);
        request.setTag(requestTag);

        if (SWSdk.getDefault().getRequestQueue() != null)
            SWSdk.getDefault().getRequestQueue().add(request);
        //endregion
    }

    /**
     * Creates a new empty tracklist.
     *
     * @param tracklistTitle   is the tracklist title.
     * @param isPublic         is the tracklist privacy (true for public, false for private).
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed.
     */
    public static void createTracklist(final String tracklistTitle, final boolean isPublic, final SWWebServiceResult<Boolean> listenerResponse, final Object requestTag) {
        //region CHECK FOR ERRORS
        if (SWUtils.isStringEmpty(tracklistTitle)) {
            // Checks run in this order: title, then authentication (10007), then getWsBlockerError
            // with token expiry.
            SWError error = new SWError(10001);
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }

        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, new SWError(10007), requestTag);

            return;
        }

        SWError error = getWsBlockerError(true);
        if (error != null) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }

        if (SWUtils.isStringEmpty(tracklistTitle)) {
            error = new SWError(10001);
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }
        //endregion

        //region HTTP REQUEST
        String wsPath = SWConfigManager.getInstance().getEndpoint("createTrackList");
        Bundle bundleWS = new Bundle();
        bundleWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, SWRequestFactory.REQUEST_WS_PREFIX + SWRequestFactory.getWsBaseURL());
        bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, wsPath);
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Request.Method.POST);
        bundleWS.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);

        final JSONObject params = new JSONObject();
        try {
            // The body carries title and public; public is a JSON boolean.
            params.put("title", tracklistTitle);
            params.put("public", isPublic);
        } catch (Exception e) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, new SWError(e), requestTag);

            return;
        }
        final String url = getUrl(bundleWS);

        final SWRequest request = new SWRequest<String>(bundleWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, params, bundleWS,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String response, String jsonResult, SWError error, Object requestTag) {
                        if (error != null) {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(false, jsonResult, error, requestTag);

                            return;
                        }
                        if (response == null) {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(false, jsonResult, null, requestTag);

                            return;
                        }

                        if (listenerResponse != null)
                            listenerResponse.onResponse(true, jsonResult, null, requestTag);
                    }
                }, false, requestTag);
        request.setTag(requestTag);

        if (SWSdk.getDefault().getRequestQueue() != null)
            SWSdk.getDefault().getRequestQueue().add(request);
        //endregion
    }

    /**
     * Delete the current user tracklist.
     *
     * @param tracklistId      is the tracklist identifier to delete.
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed.
     */
    public static void deleteTracklist(final long tracklistId, final SWWebServiceResult<Boolean> listenerResponse, final Object requestTag) {
        //region CHECK FOR ERRORS
        if (tracklistId < 0) {
            SWError error = new SWError(10001);
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }

        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, new SWError(10007), requestTag);

            return;
        }

        SWError error = getWsBlockerError(true);
        if (error != null) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }
        //endregion

        //region HTTP REQUEST
        Bundle bundleWS = new Bundle();
        bundleWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, SWRequestFactory.REQUEST_WS_PREFIX + SWRequestFactory.getWsBaseURL());
        String endpoint = SWConfigManager.getInstance().getEndpoint("deleteTrackList");
        // The template receives only the tracklist id.
        String wsPath = String.format(endpoint, tracklistId);
        bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, wsPath);
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Request.Method.DELETE);
        bundleWS.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);
        final String url = getUrl(bundleWS);

        final SWRequest request = new SWRequest<String>(bundleWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, null, bundleWS,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String response, String jsonResult, SWError error, Object requestTag) {
                        if (error != null) {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(false, jsonResult, error, requestTag);

                            return;
                        }
                        if (response == null) {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(false, jsonResult, null, requestTag);

                            return;
                        }

                        if (listenerResponse != null)
                            listenerResponse.onResponse(true, jsonResult, null, requestTag);
                    }
                }, false, requestTag);
        request.setTag(requestTag);

        if (SWSdk.getDefault().getRequestQueue() != null)
            SWSdk.getDefault().getRequestQueue().add(request);
        //endregion
    }

    /**
     * Add tracks in the user favorites.
     *
     * @param path             is the endpoint used to add tracks in favorites.
     * @param listOfContentId  is the track identifier list corresponding to the tracks that will be added in the favorites
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed.
     */
    public static void addInMyFavorites(final String path, final List<Long> listOfContentId, final SWWebServiceResult<Boolean> listenerResponse, final Object requestTag) {
        //region CHECK FOR ERRORS
        if (SWUtils.isStringEmpty(path) || listOfContentId == null || listOfContentId.size() == 0) {
            // Both a path and a non-empty id list are required here.
            SWError error = new SWError(10001);
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }

        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, new SWError(10007), requestTag);

            return;
        }

        SWError error = getWsBlockerError(true);
        if (error != null) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }
        //endregion

        //region HTTP REQUEST
        Bundle bundleWS = new Bundle();
        bundleWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, SWRequestFactory.REQUEST_WS_PREFIX + SWRequestFactory.getWsBaseURL());
        bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, path);
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Request.Method.POST);
        bundleWS.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);

        // Ids are sent as {"items": [...]} in list order, as in addTracksIntoTracklist.
        JSONArray jsonArray = new JSONArray();
        for (int i = 0, count = listOfContentId.size(); i < count; i++) {
            jsonArray.put(listOfContentId.get(i));
        }

        final JSONObject params = new JSONObject();
        try {
            params.put("items", jsonArray);
        } catch (Exception e) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, new SWError(e), requestTag);

            return;
        }
        final String url = getUrl(bundleWS);

        final SWRequest request = new SWRequest<String>(bundleWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, params, bundleWS,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String response, String jsonResult, SWError error, Object requestTag) {
                        if (error != null) {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(false, jsonResult, error, requestTag);

                            return;
                        }
                        if (response == null) {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(false, jsonResult, null, requestTag);

                            return;
                        }

                        if (listenerResponse != null)
                            listenerResponse.onResponse(true, jsonResult, null, requestTag);
                    }
                }, false, requestTag);
        request.setTag(requestTag);

        if (SWSdk.getDefault().getRequestQueue() != null)
            SWSdk.getDefault().getRequestQueue().add(request);
        //endregion
    }

    /**
     * Delete tracks from the user favorites.
     *
     * @param path             is the endpoint used to delete tracks from favorites.
     * @param listOfContentId  is the track identifier list corresponding to the tracks that will be deleted from the favorites.
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed.
     */
    public static void deleteFromMyFavorites(String path, final List<Long> listOfContentId, final SWWebServiceResult<Boolean> listenerResponse, final Object requestTag) {
        //region CHECK FOR ERRORS
        if (SWUtils.isStringEmpty(path)) {
            SWError error = new SWError(10001);
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }

        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, new SWError(10007), requestTag);

            return;
        }

        SWError error = getWsBlockerError(true);
        if (error != null) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }
        //endregion

        //region HTTP REQUEST
        Bundle bundleWS = new Bundle();
        bundleWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, SWRequestFactory.REQUEST_WS_PREFIX + SWRequestFactory.getWsBaseURL());
        bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, path);
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Request.Method.DELETE);
        bundleWS.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);

        // Same comma join as deleteTracksFromTracklist; the joined ids become the last path
        // segment.
        StringBuilder sb = new StringBuilder();
        for (int i = 0, count = listOfContentId.size(); i < count; i++) {
            if (count > 1) {
                if (i < count - 1) {
                    sb.append(listOfContentId.get(i)).append(",");
                } else {
                    sb.append(listOfContentId.get(i)); //Sans la virgule à la fin
                }
            } else {
                sb.append(listOfContentId.get(i));
            }
        }
        // A slash is added only when missing: favs with ids [3, 4] gives favs/3,4, and favs/ gives
        // the same result.
        String wsPath = (path.endsWith("/")) ? path : path + "/";
        wsPath += sb.toString();

        // Overwrites the path stored earlier with the one that carries the ids, so getUrl sees the
        // final path.
        bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, wsPath);
        final String url = getUrl(bundleWS);

        final SWRequest request = new SWRequest<String>(bundleWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, null, bundleWS,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String response, String jsonResult, SWError error, Object requestTag) {
                        if (error != null) {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(false, jsonResult, error, requestTag);

                            return;
                        }
                        if (response == null) {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(false, jsonResult, null, requestTag);

                            return;
                        }

                        if (listenerResponse != null)
                            listenerResponse.onResponse(true, jsonResult, null, requestTag);
                    }
                }, false, requestTag);
        request.setTag(requestTag);

        if (SWSdk.getDefault().getRequestQueue() != null)
            SWSdk.getDefault().getRequestQueue().add(request);
        //endregion
    }
    //endregion

    //region TRACKLIST/ALBUM
    /**
     * Add album tracks in a tracklist.
     *
     * @param albumId          is the identifier from which the tracks will be added in the tracklist.
     * @param tracklistId      is the tracklist identifier to which the tracks will be added.
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed.
     */
    public static void addAlbumTracksIntoTracklist(final long albumId, final long tracklistId, final SWWebServiceResult<Boolean> listenerResponse, final Object requestTag) {
        //region CHECK FOR ERRORS
        if (albumId < 0 || tracklistId < 0) {
            // Negative album or tracklist ids are rejected; zero is accepted.
            SWError error = new SWError(10001);
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }

        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, new SWError(10007), requestTag);

            return;
        }

        SWError error = getWsBlockerError(true);
        if (error != null) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }
        //endregion

        //region HTTP REQUEST
        String endpoint = SWConfigManager.getInstance().getEndpoint("addAlbumTracksIntoTracklist");
        // Argument order matters: the template gets the target tracklist id first and the album id
        // second, the reverse of the parameter order.
        String wsPath = String.format(endpoint, tracklistId, albumId);

        Bundle bundleWS = new Bundle();
        bundleWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, SWRequestFactory.REQUEST_WS_PREFIX + SWRequestFactory.getWsBaseURL());
        bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, wsPath);
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Request.Method.POST);
        bundleWS.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);
        final String url = getUrl(bundleWS);

        // No body; everything the server needs is in the path.
        final SWRequest request = new SWRequest<String>(bundleWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, null, bundleWS,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String response, String jsonResult, SWError error, Object requestTag) {
                        if (error != null) {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(false, jsonResult, error, requestTag);

                            return;
                        }
                        if (response == null) {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(false, jsonResult, null, requestTag);

                            return;
                        }

                        if (listenerResponse != null)
                            listenerResponse.onResponse(true, jsonResult, null, requestTag);
                    }
                }, false, requestTag);
        request.setTag(requestTag);

        if (SWSdk.getDefault().getRequestQueue() != null)
            SWSdk.getDefault().getRequestQueue().add(request);
        //endregion
    }

    /**
     * Add tracklist tracks in a tracklist.
     *
     * @param fromTracklistId  is the tracklist identifier from which the tracks will be added in the tracklist.
     * @param tracklistId      is the tracklist identifier to which the tracks will be added.
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed.
     */
    public static void addTracklistTracksIntoTracklist(final long fromTracklistId, final long tracklistId, final SWWebServiceResult<Boolean> listenerResponse, final Object requestTag) {
        //region CHECK FOR ERRORS
        if (fromTracklistId < 0 || tracklistId < 0) {
            SWError error = new SWError(10001);
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }

        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, new SWError(10007), requestTag);

            return;
        }

        SWError error = getWsBlockerError(true);
        if (error != null) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }
        //endregion

        //region HTTP REQUEST
        String endpoint = SWConfigManager.getInstance().getEndpoint("addTracklistTracksIntoTracklist");
        // Target tracklist id first and source tracklist id second, again reversed from the
        // parameter order.
        String wsPath = String.format(endpoint, tracklistId, fromTracklistId);

        Bundle bundleWS = new Bundle();
        bundleWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, SWRequestFactory.REQUEST_WS_PREFIX + SWRequestFactory.getWsBaseURL());
        bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, wsPath);
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Request.Method.POST);
        bundleWS.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);
        final String url = getUrl(bundleWS);

        final SWRequest request = new SWRequest<String>(bundleWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, null, bundleWS,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String response, String jsonResult, SWError error, Object requestTag) {
                        if (error != null) {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(false, jsonResult, error, requestTag);

                            return;
                        }
                        if (response == null) {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(false, jsonResult, null, requestTag);

                            return;
                        }

                        if (listenerResponse != null)
                            listenerResponse.onResponse(true, jsonResult, null, requestTag);
                    }
                }, false, requestTag);
        request.setTag(requestTag);

        if (SWSdk.getDefault().getRequestQueue() != null)
            SWSdk.getDefault().getRequestQueue().add(request);
        //endregion
    }

    //endregion	

    /**
     * Sends a POST request to a web service endpoint.
     *
     * @param path             is the endpoint to call.
     * @param data             is the JSON body of the request.
     * @param tokenRequired    set to true if the request needs the user token.
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed.
     */
    public static void post(final String path, final JSONObject data, final boolean tokenRequired, final SWWebServiceResult<String> listenerResponse, final Object requestTag) {
        //region CHECK FOR ERRORS
        if (SWUtils.isStringEmpty(path)) {
            SWError error = new SWError(10001);
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }

        // Only the initialization flag and forced offline mode block a generic POST; token expiry
        // is not tested, even when tokenRequired is true.
        SWError error = getWsBlockerError(false);
        if (error != null) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }
        //endregion

        //region HTTP REQUEST
        Bundle bundleWS = new Bundle();
        bundleWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, SWRequestFactory.REQUEST_WS_PREFIX + SWRequestFactory.getWsBaseURL());
        bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, path);
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Request.Method.POST);
        // The flag is added only on request; without it, getUrlWithParams adds no user token.
        if (tokenRequired) {
            bundleWS.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);
        }
        final String url = getUrl(bundleWS);

        final SWRequest request = new SWRequest<String>(bundleWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, data, bundleWS,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String response, String jsonResult, SWError error, Object requestTag) {
                        if (error != null) {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, error, requestTag);

                            return;
                        }
                        // A null reply gives null with no error. Any other reply is passed on as
                        // the raw string, without parsing.
                        if (response == null) {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, null, requestTag);

                            return;
                        }

                        if (listenerResponse != null)
                            listenerResponse.onResponse(response, jsonResult, null, requestTag);
                    }
                }, false, requestTag);
        request.setTag(requestTag);

        if (SWSdk.getDefault().getRequestQueue() != null)
            SWSdk.getDefault().getRequestQueue().add(request);
        //endregion
    }

    /**
     * Plays a track.
     *
     * @param playId           is the play identifier used to play the track.
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed.
     * @param optionalParams   is useful to append some parameters to web service.
     */
    protected static void play(final String playId, final SWWebServiceResult<SWTrack> listenerResponse, Object requestTag, String... optionalParams) {
        // Delegates with forcePreview false, so the request carries the token flag.
        play(playId, listenerResponse, requestTag, false, optionalParams);
    }

    /**
     * Plays a track.
     *
     * @param playId           is the play identifier used to play the track.
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed.
     * @param forcePreview     set to true if you want to play a preview version of the track.
     * @param optionalParams   is useful to append some parameters to web service.
     */
    protected static void play(final String playId, final SWWebServiceResult<SWTrack> listenerResponse, Object requestTag, boolean forcePreview, String... optionalParams) {
        //region CHECK FOR ERRORS
        if (SWUtils.isStringEmpty(playId)) {
            SWError error = new SWError(10001);
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }

        // Token expiry is tested even when forcePreview is true.
        SWError error = getWsBlockerError(true);
        if (error != null) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);

            return;
        }
        //endregion

        //region HTTP REQUEST Get playId
        parseOptionalParams(optionalParams);
        String wsPath = SWConfigManager.getInstance().getEndpoint("play");
        // The play endpoint template receives playId.
        wsPath = String.format(wsPath, playId);

        // With a configured quality, the query string starts here: play path p and quality q give
        // p?format=q. getUrl then joins territory and language with & instead of ?.
        String quality = SWConfigManager.getInstance().getPlayQuality();
        if (quality != null) {
            wsPath = String.format("%s?format=%s", wsPath, quality);
        }

        Bundle bundleWS = new Bundle();
        bundleWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, SWRequestFactory.REQUEST_WS_PREFIX + SWRequestFactory.getWsBaseURL());
        bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, wsPath);
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Request.Method.GET);
        // A preview request omits the token flag, so getUrlWithParams adds no user token to it.
        if (!forcePreview) {
            bundleWS.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);
        }
        final String url = getUrl(bundleWS);

        final SWRequest request = new SWRequest<String>(bundleWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, null, bundleWS,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String response, String jsonResult, SWError error, Object requestTag) {
                        if (error != null) {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, error, requestTag);

                            return;
                        }
                        if (!SWUtils.isStringEmpty(response)) {

                            // The track is parsed from jsonResult; no album lookup follows, unlike
                            // retrieveTrackMetadata.
                            SWTrack track = new SWTrack(jsonResult);
                            if (listenerResponse != null)
                                listenerResponse.onResponse(track, jsonResult, null, requestTag);

                        } else {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, null, requestTag);
                        }
                    }
                }, false, requestTag);
        request.setTag(requestTag);
        if (SWSdk.getDefault().getRequestQueue() != null)
            SWSdk.getDefault().getRequestQueue().add(request);
        //endregion
    }

    /**
     * Retrieves a track metadata from its identifier.
     *
     * @param trackId          is the track identifier.
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed.
     * @param optionalParams   is useful to append some parameters to web service.
     */
    protected static void retrieveTrackMetadata(final long trackId, final SWWebServiceResult<SWTrack> listenerResponse, Object requestTag, String... optionalParams) {
        //region CHECK FOR ERRORS
        SWError error = getWsBlockerError(true);

        //region HTTP REQUEST Get playId
        parseOptionalParams(optionalParams);
        String wsPath = SWConfigManager.getInstance().getEndpoint("getTrackMetadata");
        // The template receives the numeric track id.
        wsPath = String.format(wsPath, trackId);


        Bundle bundleWS = new Bundle();
        bundleWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, SWRequestFactory.REQUEST_WS_PREFIX + SWRequestFactory.getWsBaseURL());
        bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, wsPath);
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Request.Method.GET);
        // Track metadata requests always carry the token flag.
        bundleWS.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);
        final String url = getUrl(bundleWS);

        final SWRequest request = new SWRequest<String>(bundleWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, null, bundleWS,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String response, final String jsonResult, SWError error, Object requestTag) {
                        Log.d("Morgan", "We hare just received track metadata");
                        if (error != null) {
                            Log.d("Morgan", "ERROR while retrieving track metadata");
                            //Error
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, error, requestTag);
                            return;
                        }
                        Log.d("Morgan", "OK retrieving track metadata");

                        if (!SWUtils.isStringEmpty(response)) {
                            //continue to album metadata
                            final SWTrack trackToPlay = new SWTrack(jsonResult);
                            // Chains to the album lookup with the same listener. The caller's
                            // single answer is the track completed with its album, or null if the
                            // album request fails.
                            retrieveAlbumMetadata(trackToPlay, listenerResponse, requestTag);
                            return;

                        } else {
                            // An empty reply ends the chain with a null track.
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, null, requestTag);
                        }
                    }
                }, false, requestTag);
        request.setTag(requestTag);
        if (SWSdk.getDefault().getRequestQueue() != null)
            SWSdk.getDefault().getRequestQueue().add(request);

        //endregion
    }

    /**
     * Retrieves an album associated to a track metadata.
     *
     * @param trackToPlay      is the associated track.
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed.
     */
    protected static void retrieveAlbumMetadata(final SWTrack trackToPlay, final SWWebServiceResult<SWTrack> listenerResponse, Object requestTag) {

        //continue to album metadata
        if (trackToPlay == null || trackToPlay.album == null || trackToPlay.album.album_id == null) {
            // Without an album id, the listener answers at once on the calling thread, with the
            // track unchanged and null JSON.
            if (listenerResponse != null)
                listenerResponse.onResponse(trackToPlay, null, null, requestTag);
            return;
        }
        String albumPath = SWConfigManager.getInstance().getEndpoint("getAlbumMetadata");
        // The album template receives the id taken from the track.
        albumPath = String.format(albumPath, trackToPlay.album.album_id);


        Bundle bundleWS = new Bundle();
        bundleWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, SWRequestFactory.REQUEST_WS_PREFIX + SWRequestFactory.getWsBaseURL());
        bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, albumPath);
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Request.Method.GET);
        bundleWS.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);
        final String url = getUrl(bundleWS);

        final SWRequest request = new SWRequest<String>(bundleWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, null, bundleWS,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String response, String jsonResult, SWError error, Object requestTag) {
                        Log.d("Morgan", "We hare just received ALBUM metadata");
                        if (error != null) {
                            Log.d("Morgan", "ERROR while receiving ALBUM metadata");
                            //Error
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, error, requestTag);
                            return;
                        }
                        Log.d("Morgan", "OK receiving ALBUM metadata with jsonResult:"+jsonResult);

                        if (!SWUtils.isStringEmpty(response)) {
                            SWAlbum album = new SWAlbum(jsonResult);
                            Log.d("Morgan", "Creating Album from jsonResult, album:" + album);

                            if (album != null) {
                                // The passed track object is changed in place. Anyone holding it,
                                // such as the list built in getTracks, sees the new album even
                                // before the listener runs.
                                trackToPlay.album = album;

                                if (listenerResponse != null) {
                                    Log.d("Morgan", "Sending track to play with updated album, trackToPlay:" + trackToPlay);
                                    // The JSON handed on is the album's, not the track's.
                                    listenerResponse.onResponse(trackToPlay, jsonResult, null, requestTag);
                                }

                                return;
                            }
                        } else {
                            // An empty album reply still returns the original track.
                            if (listenerResponse != null)
                                listenerResponse.onResponse(trackToPlay, jsonResult, null, requestTag);
                        }
                    }
                }, false, requestTag);
        request.setTag(requestTag);
        if (SWSdk.getDefault().getRequestQueue() != null)
            SWSdk.getDefault().getRequestQueue().add(request);

    }

    /**
     * Retrieves an album to store it in offline mode.
     *
     * @param id               is the album identifier.
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed.
     */
    protected static void getAlbumForOfflineSynchronization(final long id, final SWWebServiceResult<SWAlbum> listenerResponse, final Object requestTag) {
        // Requires a signed-in user, then checks only the initialization flag and forced offline
        // mode; token expiry is not tested here.
        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, new SWError(10007), requestTag);
            return;
        }

        SWError error = getWsBlockerError(false);
        if (error != null) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, error, requestTag);
            return;
        }

        String wsPath = SWConfigManager.getInstance().getEndpoint("getAlbumForOfflineSynchronization");
        // The album id fills this header template; the tracks use a second template below.
        wsPath = String.format(wsPath, id);

        Bundle bundleWS = new Bundle();
        bundleWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, SWRequestFactory.REQUEST_WS_PREFIX + SWRequestFactory.getWsBaseURL());
        bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, wsPath);
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Request.Method.GET);
        // The album header read is cached, while the track read below is not.
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_CACHE, SWRequestFactory.SWCache.CACHE_DURATION_ALBUM);
        bundleWS.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);
        final String url = getUrl(bundleWS);

        final SWRequest request = new SWRequest<String>(bundleWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, null, bundleWS,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String response, String jsonResult, SWError error, Object requestTag) {
                        if (error != null) {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, error, requestTag);

                            return;
                        }

                        if (!SWUtils.isStringEmpty(response)) {
                            // The album is parsed first and kept final, so the nested track
                            // callback can attach tracks to it.
                            final SWAlbum album = new SWAlbum(jsonResult);

                            String wsPath = SWConfigManager.getInstance().getEndpoint("getFullAlbumForOfflineSynchronization");
                            wsPath = String.format(wsPath, id);

                            // Passes the synchronization tag so getTracks skips caching. The
                            // nested callback's requestTag parameter shadows the caller's, so the
                            // listener receives that tag rather than the original one.
                            getTracks(wsPath, new SWWebServiceResult<CopyOnWriteArrayList<SWTrack>>() {
                                @Override
                                public void onResponse(CopyOnWriteArrayList<SWTrack> tracks, String jsonResult, SWError error, Object requestTag) {
                                    if (error != null) {
                                        if (listenerResponse != null)
                                            listenerResponse.onResponse(null, jsonResult, error, requestTag);
                                        return;
                                    }

                                    // The track list may be empty
                                    album.setTracks(tracks);
                                    // getTracks passes a null list on an empty reply, so the
                                    // tracks set above can be null as well as empty. The listener
                                    // gets null JSON in both cases.
                                    if (listenerResponse != null)
                                        listenerResponse.onResponse(album, null, null, requestTag);
                                }
                            }, "synchonizationForContent");

                        }
                    }
                }, false, requestTag);
        request.setTag(requestTag);

        if (SWSdk.getDefault().getRequestQueue() != null)
            SWSdk.getDefault().getRequestQueue().add(request);
    }

    /**
     * Retrieves a tracklist to store it in offline mode.
     *
     * @param id               is the tracklist identifier.
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed.
     * @param optionalParams   is useful to append some parameters to web service.
     */
    protected static void getTracklistForOfflineSynchronization(final long id, final boolean forMyself, final SWWebServiceResult<SWTrackList> listenerResponse, Object requestTag, String... optionalParams) {
        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, new SWError(10007), requestTag);
            return;
        }

        Bundle bundleWS = new Bundle();
        bundleWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, SWRequestFactory.REQUEST_WS_PREFIX + SWRequestFactory.getWsBaseURL());
        // forMyself selects the me-prefixed endpoints, both for this header read and for the track
        // read below.
        String wsPath = forMyself ? SWConfigManager.getInstance().getEndpoint("meGetTracklistForOfflineSynchronization") : SWConfigManager.getInstance().getEndpoint("getTracklistForOfflineSynchronization");
        wsPath = String.format(wsPath, id);
        bundleWS.putString(SWRequestConfig.REQUEST_WS_PATH, wsPath);
        bundleWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Request.Method.GET);
        bundleWS.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);
        final String url = getUrl(bundleWS);
        Log.d("Morgan", "getTracklistForOfflineSynchronization url:" + url);
        final SWRequest request = new SWRequest<String>(bundleWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, null, bundleWS,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String response, String jsonResult, SWError error, Object requestTag) {
                        if (error != null) {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, error, requestTag);
                            return;
                        }

                        if (!SWUtils.isStringEmpty(response)) {
                            // The header is parsed from jsonResult. Tracks are fetched next
                            // through getTracks, which also fills in album metadata for each
                            // track.
                            final SWTrackList tracklist = new SWTrackList(jsonResult);
                            // The same forMyself choice picks the full-track endpoint, filled with
                            // the same id.
                            String wsPath = forMyself ? SWConfigManager.getInstance().getEndpoint("meGetFullTracklistForOfflineSynchronization") : SWConfigManager.getInstance().getEndpoint("getFullTracklistForOfflineSynchronization");
                            wsPath = String.format(wsPath, id);
                            getTracks(wsPath, new SWWebServiceResult<CopyOnWriteArrayList<SWTrack>>() {
                                @Override
                                public void onResponse(CopyOnWriteArrayList<SWTrack> tracks, String jsonResultTrack, SWError error, Object requestTag) {
                                    if (error != null) {
                                        if (listenerResponse != null)
                                            listenerResponse.onResponse(null, jsonResultTrack, error, requestTag);
                                        return;
                                    }
                                    // An exception from setTracks or from the listener is caught
                                    // and logged only when SWSdk.DEBUG is on; the listener
                                    // receives nothing in that case.
                                    try {

                                        tracklist.setTracks(tracks);
                                        if (listenerResponse != null)
                                            listenerResponse.onResponse(tracklist, null, null, requestTag);

                                    } catch (Exception e) {
                                        if (SWSdk.DEBUG) {
                                            SWLog.e(e.toString());
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }, "synchonizationForContent");

                        } else {
                            if (listenerResponse != null)
                                listenerResponse.onResponse(null, jsonResult, null, requestTag);
                        }
                    }
                }, false, requestTag);

        request.setTag(requestTag);

        if (SWSdk.getDefault().getRequestQueue() != null)
            SWSdk.getDefault().getRequestQueue().add(request);
    }

    /**
     * Retrieves favorites tracks to store it in offline mode.
     *
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed.
     */
    protected static void getFavoritesTracksForOfflineSynchronization(final SWWebServiceResult<SWFavoriteTracks> listenerResponse, Object requestTag) {
        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, new SWError(10007), requestTag);
            return;
        }

        // Beyond the authentication check above, no other check runs; getTracks is called directly
        // with the configured favorite-tracks path.
        String wsPath = SWConfigManager.getInstance().getEndpoint("getFavoriteTracksForOfflineSynchronization");

        getTracks(wsPath, new SWWebServiceResult<CopyOnWriteArrayList<SWTrack>>() {
            @Override
            public void onResponse(CopyOnWriteArrayList<SWTrack> tracks, String jsonResult, SWError error, Object requestTag) {
                if (error != null) {
                    if (listenerResponse != null)
                        listenerResponse.onResponse(null, jsonResult, error, requestTag);
                    return;
                }
                try {

                    // The parsed track list is ignored, and the raw jsonResult is parsed again
                    // into SWFavoriteTracks. The listener is called only when that reply has an
                    // items key.
                    JSONObject resultJson = new JSONObject(jsonResult);
                    if (resultJson.has("items")) {
                        SWFavoriteTracks tracklist = new SWFavoriteTracks(jsonResult);
                        if (listenerResponse != null)
                            listenerResponse.onResponse(tracklist, jsonResult, null, requestTag);
                    }
                } catch (Exception e) {
                    if (SWSdk.DEBUG) {
                        SWLog.e(e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }, "synchonizationForContent");
    }

    /**
     * Retrieves top tracks to store it in offline mode.
     *
     * @param project_id       is the project identifier in which top tracks will be found
     * @param listenerResponse A request callback.
     * @param requestTag       A request tag to cancel it if needed.
     */
    protected static void getTopTracksForOfflineSynchronization(int project_id, final SWWebServiceResult<SWTopTracks> listenerResponse, Object requestTag) {
        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            if (listenerResponse != null)
                listenerResponse.onResponse(null, null, new SWError(10007), requestTag);
            return;
        }

        String wsPath = SWConfigManager.getInstance().getEndpoint("getTopTracksForOfflineSynchronization");
        // Falls back to a built-in path when no endpoint is configured.
        if (wsPath == null) {
            wsPath = "top/tracks?project_id=%d";
        }
        // Locale.FRANCE fixes the number formatting. With %d and no grouping flag, project 12
        // becomes top/tracks?project_id=12, and getUrl then joins territory and language with &.
        wsPath = String.format(Locale.FRANCE, wsPath, project_id);

        getTracks(wsPath, new SWWebServiceResult<CopyOnWriteArrayList<SWTrack>>() {
            @Override
            public void onResponse(CopyOnWriteArrayList<SWTrack> tracks, String jsonResult, SWError error, Object requestTag) {
                if (error != null) {
                    if (listenerResponse != null)
                        listenerResponse.onResponse(null, jsonResult, error, requestTag);

                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(jsonResult);
                    if (jsonObject.has("items")) {
                        Log.d("GetTopTracks", jsonResult);
                        // Built from the reparsed object's text rather than from the raw reply
                        // string.
                        SWTopTracks topTracks = new SWTopTracks(jsonObject.toString());
                        if (listenerResponse != null)
                            listenerResponse.onResponse(topTracks, jsonResult, null, requestTag);
                    }
                } catch (Exception e) {
                    if (SWSdk.DEBUG) {
                        SWLog.e(e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }, "synchonizationForContent");
    }

    /**
     * Parses optional params only if this one is not null
     *
     * @param pOptionalParams an array of string (pattern: key1=value1;key2=value2; key3=value3...) containing all the parameters to append to the web service
     * @return a bundle with all of the parsed parameters.
     */
    protected static Bundle parseOptionalParams(final String... pOptionalParams) {
        // Only the first array element is parsed; a null or empty array returns null.
        if (pOptionalParams == null || pOptionalParams.length <= 0 || pOptionalParams[0] == "") {
            return null;
        }
        try {
            // Both = and ; are delimiters, so tokens alternate key, value: a=1;b=2 maps a to 1 and
            // b to 2. StringTokenizer drops empty tokens, so a=;b=2 shifts the pairs: a maps to b,
            // then key 2 has no value, and the NoSuchElementException path returns null.
            StringTokenizer tokens = new StringTokenizer(pOptionalParams[0], "=;");
            Bundle bundle = new Bundle();
            while (tokens.hasMoreTokens()) {
                // Keys and values are trimmed, so a=1; b=2 with a space after the semicolon parses
                // the same way; a repeated key keeps the later value.
                bundle.putString(tokens.nextToken().trim(), tokens.nextToken().trim());
            }
            return bundle;
        } catch (NoSuchElementException e) {
            if (SWSdk.DEBUG) {
                SWLog.e("error while parsing optional params for " + pOptionalParams[0]);
            }
            // Any odd token count, such as a=1;b, ends here with null rather than a partial
            // bundle.
            return null;
        }
    }

    /**
     * Get the web services parameters
     *
     * @param pEncode     true if the parameter value must be encoded false otherwise
     * @param pParameters the parameters
     * @return the parameters as a query string
     * @throws UnsupportedEncodingException if there was an error encoding the param
     */
    protected static String getWebServiceParams(final boolean pEncode, final Bundle pParameters) throws UnsupportedEncodingException {
        String currentParam = "";
        if (pParameters == null) {
            return "";
        }
        StringBuilder params = new StringBuilder();
        for (String key : pParameters.keySet()) {
            Object o = pParameters.get(key);
            // byte[] values cannot be rendered as query text, so they are skipped; null values are
            // skipped below as well.
            if (o instanceof byte[]) {
                continue;
            }
            String value = o == null ? null : o.toString();
            if (value != null) {
                // ...otherwise we append it
                if (!pEncode) {
                    // The bonus key is special: its value is appended as is, with no ampersand, no
                    // key name and no encoding.
                    if (!"bonus".equals(key)) {
                        params.append("&").append(key).append("=").append(value);
                    } else {
                        params.append(value);
                    }
                } else {
                    if (!"bonus".equals(key)) {
                        // URLEncoder uses form encoding, so a value x y becomes x+y.
                        params.append("&").append(key).append("=")
                                .append(URLEncoder.encode(value, CHARSET));
                    } else {
                        params.append(value);
                    }
                }
            }
        }
        if (params.length() != 0) {
            // Every regular pair starts with &, so the first character is dropped: a=1 and b=2
            // give a=1&b=2. Pair order follows the Bundle's key set.
            currentParam = params.toString().substring(1);
        }
        return currentParam;
    }

    /**
     * Return the web service url, with the territory and language appended
     *
     * @param bundleUrl the bundle which describes the url
     * @return the url or null
     */
    protected static String getUrl(final Bundle bundleUrl) {
        // A null or empty bundle yields a null URL.
        if (bundleUrl == null || bundleUrl.size() == 0) {
            return null;
        }

        // Base URL and path are joined as plain text; a missing key contributes the text null.
        String url = bundleUrl.getString(SWRequestConfig.REQUEST_WS_BASE_URL) + bundleUrl.getString(SWRequestConfig.REQUEST_WS_PATH);
        StringBuilder urlWithLanguage = new StringBuilder();
        urlWithLanguage.append(url);
        // An existing ? means the path already carries a query, so extra parameters start with &
        // instead.
        boolean foundParameters = url.contains("?");

        if (sTerritory != null) {
            urlWithLanguage.append(foundParameters ? '&' : '?');
            urlWithLanguage.append("territory=");
            urlWithLanguage.append(sTerritory);
            // Marks the query as started so language follows with &: path a, territory T and
            // language L give a?territory=T&language=L.
            foundParameters = true;
        }

        if (sLanguage != null) {
            urlWithLanguage.append(foundParameters ? '&' : '?');
            urlWithLanguage.append("language=");
            // Neither territory nor language is URL-encoded here.
            urlWithLanguage.append(sLanguage);

        }
        return urlWithLanguage.toString();
    }

    /**
     * Get the url command which can be used to call ws url
     *
     * @param pParams The params of the url
     * @param pBundle The bundle which describe the url
     * @return the url of the web service
     */
    protected static String getUrlWithParams(final Bundle pParams, final Bundle pBundle) {
        String url = null;
        try {
            // Without parameters the URL is base plus path; otherwise a ? and the unencoded query
            // from getWebServiceParams follow.
            if (pParams == null || pParams.size() == 0) {
                url = pBundle.getString(SWRequestConfig.REQUEST_WS_BASE_URL) + pBundle.getString(SWRequestConfig.REQUEST_WS_PATH);
            } else {
                url = pBundle.getString(SWRequestConfig.REQUEST_WS_BASE_URL) + pBundle.getString(SWRequestConfig.REQUEST_WS_PATH) + "?" + getWebServiceParams(false, pParams);
            }
            // If the parameter contains also the token, we add it in the url
            if (pBundle.containsKey(SWRequestConfig.REQUEST_WS_TOKEN) && SWOfflineManager.getDefault().isAuthenticated()) {
                if (!SWUtils.isStringEmpty(SWOfflineManager.getDefault().getCurrentUser().access_token)) {
                    url += (url.contains("?") ? "&user=" : "?user=") + SWOfflineManager.getDefault().getCurrentUser().access_token;
                }
            }

        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the assignment never completes and null is returned.
            if (SWSdk.DEBUG) {
                SWLog.e("ERROR URL WS TO CALL : " + e);
            }
        }
        return url;
    }

    /**
     * Return a md5 key as String from an url
     *
     * @param pUrl the ws url
     * @return the md5 key
     * @throws UnsupportedEncodingException
     */
    protected static String getCacheWsUrlMD5(final String pUrl) throws UnsupportedEncodingException {
        // Delegates to getMd5Hash, so the cache key for a URL is its 32-character lowercase hex
        // MD5.
        return getMd5Hash(pUrl);
    }

    /**
     * Return md5 hash of a string
     *
     * @param pInput the string to hash
     * @return a string containing the md5 hash
     */
    protected static String getMd5Hash(final String pInput) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so for non-ASCII URLs the key depends on
            // that charset.
            byte[] messageDigest = digest.digest(pInput.getBytes());

            // Create Hex String
            BigInteger bigInt = new BigInteger(1, messageDigest);
            // Signum 1 keeps the number positive, so no minus sign appears. toString(16) drops
            // leading zeros: a digest whose first byte is 0x0a yields 31 digits, and the loop
            // below adds one zero to restore 32.
            String hashtext = bigInt.toString(16);
            // Zero pad it to the full 32 chars.
            while (hashtext.length() < 32) {
                hashtext = "0" + hashtext;
            }
            return hashtext;
        } catch (NoSuchAlgorithmException e) {
            // Returns null if the runtime offers no MD5.
            return null;
        }
    }

    // Error generators
    /**
     * Checks if web services can be called.
     *
     * @return null if the SDK has been correctly initialized and no blocking condition applies.
     */
    protected static SWError getWsBlockerError(boolean needToken) {
        // Checks run in a fixed order, and the first failure wins: not initialized (10000), then
        // forced offline for a signed-in user (10008), then an expired token (10009), the last
        // only when needToken is true.
        if (!getSdkInitialized()) {
            return new SWError(10000);
        }

        // A user who is not signed in passes both the forced-offline test and the token test.
        if (SWOfflineManager.getDefault().isAuthenticated() && SWOfflineManager.getDefault().getCurrentUser().getForceOffline()) {
            try {
                if (SWSdk.DEBUG) {
                    // Reads a frame from the current stack to label the warning. Any exception
                    // from that lookup is ignored, so the check still returns its error.
                    SWLog.w("[" + Thread.currentThread().getStackTrace()[3].getMethodName() + "] - Current user is in force offline mode. Call web services is not available");
                }
            } catch (Exception e) {

            }
            // This line is logged whether or not debug mode is on.
            SWLog.e("FORCE_OFFLINE");
            return new SWError(10008);
        }

        if (needToken && SWOfflineManager.getDefault().isAuthenticated() && isTokenExpired(SWOfflineManager.getDefault().getCurrentUser().access_token)) {
            SWLog.e("TOKEN EXPIRED");
            return new SWError(10009);
        }

        return null;
    }

    /**
     * Checks if the user subscription is expired.
     *
     * @param fireEvent set to true if you want the SDK to send a notification when the subscription is expired.
     * @return true if the subscription is expired.
     */
    protected static boolean isSubscriptionExpired(boolean fireEvent) {
        // The test runs only for a signed-in user with a non-empty subscription expiry date;
        // otherwise the method returns false.
        if (SWOfflineManager.getDefault().isAuthenticated() && SWOfflineManager.getDefault().getCurrentUser().subscription != null && !SWUtils.isStringEmpty(SWOfflineManager.getDefault().getCurrentUser().subscription.expiry_date)) {
            // The first pattern expects milliseconds and a literal Z. The second pattern is tried
            // only when the first parse fails and accepts a shorter fractional part.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            Date d = null;
            try {
                d = formatter.parse(SWOfflineManager.getDefault().getCurrentUser().subscription.expiry_date);
            } catch (Exception e) {
            }
            if (d == null) {
                formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");
                try {
                    d = formatter.parse(SWOfflineManager.getDefault().getCurrentUser().subscription.expiry_date);
                } catch (Exception e) {

                }
            }
            // Both sides are whole seconds, so expiry is reported only once the current second is
            // past the expiry second.
            long expiryDate = d.getTime() / 1000;
            if (System.currentTimeMillis() / 1000 > expiryDate) {
                // The event fires only on expiry and only when fireEvent is true; loginOffline
                // passes false.
                if (fireEvent) {
                    SWSdk.getDefault().fireTokenEvent(SWSdk.TOKEN_EVENT_TYPE.SUBSCRIPTION_EXPIRED);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the given token is expired.
     *
     * @param token String representing the accessToken.
     * @return true if the token is expired or cannot be read.
     */
    public static boolean isTokenExpired(String token) {

        // As in loginByToken, the second dot-separated segment is read as Base64 JSON.
        String[] split = token.split("\\.");
        Log.d("Morgan","Login by token");
        byte[] data = Base64.decode(split[1], Base64.DEFAULT);
        try {
            String text = new String(data, CHARSET);
            JSONObject jsonObject = new JSONObject(text);
            // optLong returns 0 when exp is missing or not numeric. Any current epoch second is
            // greater than 0, so such a token counts as expired.
            Long expiryDate = jsonObject.optLong("exp");
            long systemEpoch = System.currentTimeMillis()/1000;
            // exp is compared in seconds: with exp 1000, a clock at 999999 ms gives 999 and the
            // token is still valid, while at 1001000 ms it gives 1001 and the token is expired.
            return systemEpoch > expiryDate;

        } catch (JSONException e) {
            e.printStackTrace();
            // Payloads that cannot be parsed are treated as expired.
            return true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return true;
        }

    }

    /**
     * Logs an error to the console if the SWWebServiceResult has been dereferenced by the GC
     */
    protected static void logRefListenerLostMsg() {
        // Writes the message only when SWSdk.DEBUG is set.
        if (SWSdk.DEBUG) {
            SWLog.e("The listener SWWebServiceResult may have been deleted by the GC, please keep a reference on it !");
        }
    }

    /**
     * Returns the same value as isSdkInitialized; this protected form is the one getWsBlockerError
     * reads.
     */
    protected static boolean getSdkInitialized() {
        return sdkIsInitialized;
    }

    /**
     * Setting false makes every call guarded by getWsBlockerError answer with code 10000 again.
     */
    public static void setSdkInitialized(boolean status) {
        sdkIsInitialized = status;
    }

    public static boolean isSdkInitialized() {
        return sdkIsInitialized;
    }

    protected static void setLanguage(final String language) {
        Log.d("Morgan", "setLanguage:" + language);
        // The value is stored as given for the query parameter, while the app locale below gets a
        // lowercased copy.
        sLanguage = language;

        // Changing the shared Resources configuration affects the whole app context, not only SDK
        // requests.
        Resources res = SWSdk.getDefault().getContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(new Locale(language.toLowerCase())); // API 17+ only.
        } else {
            conf.locale = new Locale(language.toLowerCase());
        }
        // Applies the changed configuration with the current display metrics, so resources resolve
        // for the new locale.
        res.updateConfiguration(conf, dm);
    }

    protected static void setTerritory(final String territory) {
        // Takes effect on the next request URL that getUrl builds.
        sTerritory = territory;
    }


    protected static void setProjectId(final Long projectId) {
        Log.d("robin", "setProjectId = " + projectId);
        // Stored before the paths are rebuilt, so getProjectId already returns the new id.
        sProjectId = projectId;
        Log.d("robin", "SWRequestFactory.getProjectId() = " + SWRequestFactory.getProjectId());
        SWConfigManager configManager = SWConfigManager.getInstance();
        if (projectId != null) {
            Log.d("robin", "setProjectId = projectId is not null");
            // With a project id, the projectLogin template is filled with the id and becomes the
            // login path.
            String projectIdPath = configManager.getEndpoint("projectLogin");
            Log.d("debug", "projectIdPath:" + projectIdPath);

            sLoginPath = String.format(projectIdPath, projectId);

            String projectSimpleAuth = configManager.getEndpoint("projectSimpleAuth");

            // The simple-auth path changes only when its project template exists.
            if (projectSimpleAuth != null) {
                sSimpleAuthPath = String.format(projectSimpleAuth, projectId);
            }
        } else {
            Log.d("robin", "setProjectId = projectId is null");
            // Without a project id, the plain login endpoint replaces any project path stored
            // earlier.
            sLoginPath = configManager.getEndpoint("login");

            String simpleAuth = configManager.getEndpoint("simpleAuth");
            if (simpleAuth != null) {
                sSimpleAuthPath = simpleAuth;
            }

        }

    }

    public static Long getProjectId() {
        return sProjectId;
    }

    public static String getWsBaseURL() {
        return wsBaseURL;
    }

    protected static void setWsBaseURL(String baseURL) {
        Log.d("setWsBaseURL", baseURL);
        // Null or empty input sets the base URL to an empty string and leaves the prefix
        // unchanged.
        if (SWUtils.isStringEmpty(baseURL)) {
            wsBaseURL = "";
        } else if (baseURL.startsWith("http://")) {
            wsBaseURL = baseURL.substring(7, baseURL.length());
            REQUEST_WS_PREFIX = "http://";
        } else if (baseURL.startsWith(SWRequestConfig.REQUEST_WS_PREFIX)) {
            wsBaseURL = baseURL.substring(8, baseURL.length());
        } else {
            // Anything else, including an uppercase scheme, is kept whole and combined with the
            // current prefix.
            wsBaseURL = baseURL;
        }
    }

}
