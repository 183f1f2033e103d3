/*
 * Builds a Volley request that sends an optional JSON body to a web service and hands the raw
 * response text to an SWWebServiceResult listener. The constructor reads two bundle flags:
 * REQUEST_WS_CACHE turns on an MD5 cache key and a local cache lifetime in seconds, and
 * REQUEST_WS_TOKEN adds a bearer header. Volley then calls getHeaders and getBody to send,
 * parseNetworkResponse on a worker thread, and deliverResponse with the parsed string. Failures
 * pass through parseNetworkError, which turns them into an SWError.
 */
package com.selrarel.android.sdk.core;

import android.os.Bundle;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.interfaces.SWWebServiceResult;
import com.selrarel.android.sdk.tools.SWLog;
import com.selrarel.android.sdk.tools.SWUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SWRequest is a custom Volley Request that calls a web service endpoint
 * and delivers the response body as a string.
 *
 * @param <T> response type
 */
class SWRequest<T> extends Request<T> {

    /**
     * Url of service
     */
    private String mUrl;

    /**
     * Listener when response is correct
     */
    private WeakReference<SWWebServiceResult<T>> mListenerRef = null;
    /**
     * Strong reference, set instead of mListenerRef when listenerHasReference is false; only one
     * of the two is set, and deliverResponse reads this one first.
     */
    private SWWebServiceResult<T> mListener;

    /**
     * Extra parameters
     */
    private Object mRequestTag;

    /**
     * Bundle passed into SWRequest object
     */
    private Bundle mBundle = null;

    /**
     * MD5 cache key of the URL; stays null unless the bundle has REQUEST_WS_CACHE and hashing
     * succeeds, and while null there is neither a custom cache key nor a cache entry from
     * parseNetworkResponse.
     */
    private String mCacheUrl = null;

    /**
     * JSON sent as the request body; null means the request has no body.
     */
    private JSONObject mPostJson;

    /**
     * @param method
     * @param url
     * @param pBundleWs
     * @param listenerHasReference
     * @param requestTag
     */
    SWRequest(int method, String url, JSONObject params, final Bundle pBundleWs, SWWebServiceResult<T> listener, boolean listenerHasReference,final Object requestTag) {
        // Failures go to an SWErrorListener built from the same listener; successes go through
        // deliverResponse.
        super(method, url, new SWErrorListener(listener));
        // 30 s timeout, no retry
        setRetryPolicy(new DefaultRetryPolicy(SWRequestFactory.SWRequestConfig.REQUEST_TIMEOUT, SWRequestFactory.SWRequestConfig.REQUEST_NB_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        if (SWSdk.DEBUG) {
            SWLog.ws("" + url);
        }
        // With listenerHasReference the listener is held weakly, so a caller that is garbage
        // collected before the response arrives gets no callback, and deliverResponse logs the
        // loss instead.
        if (listenerHasReference) {
            mListenerRef = new WeakReference<SWWebServiceResult<T>>(listener);
        } else {
            mListener = listener;
        }
        this.mUrl = url;
        this.mRequestTag = requestTag;
        this.mBundle = pBundleWs;

        this.mPostJson = params;

        // pBundleWs must be non-null, since containsKey is called on it directly.
        if (pBundleWs.containsKey("REQUEST_WS_CACHE")) {
            try {
                mCacheUrl = SWRequestFactory.getCacheWsUrlMD5(url);
            } catch (UnsupportedEncodingException ex) {
                if (SWSdk.DEBUG) {
                    SWLog.e(ex.toString());
                }
            }
        }
    }

    @Override
    public String getCacheKey() {
        if (mBundle == null || mCacheUrl == null) {
            return super.getCacheKey();
        }
        // A request that asks for caching uses the MD5 key computed in the constructor; the others
        // keep Volley's own key (the URL), so unrelated requests never wait on each other.
        return mCacheUrl;
    }

    @Override
    public Cache.Entry getCacheEntry() {
        return super.getCacheEntry();
    }

    /*
     * (non-Javadoc)
     * @see com.android.volley.Request#getHeaders()
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Only requests whose bundle has REQUEST_WS_TOKEN, with an authenticated user holding a
        // non-empty access token, get an Authorization header; every other request sends no extra
        // headers.
        Map<String, String> params = new ConcurrentHashMap<String, String>();

        if (mBundle != null && mBundle.containsKey("REQUEST_WS_TOKEN") && SWOfflineManager.getDefault().isAuthenticated()
                && !SWUtils.isStringEmpty(SWOfflineManager.getDefault().getCurrentUser().access_token)) {
            params.put("Authorization", "bearer " + SWOfflineManager.getDefault().getCurrentUser().access_token);
        }

        return params;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Without JSON there is no body at all.
        if (mPostJson == null)
            return null;

        try {
            // Encoded with Volley's parameter encoding, UTF-8 by default.
            return mPostJson.toString().getBytes(getParamsEncoding());
        } catch (UnsupportedEncodingException uee) {
            return null;
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String json = null;
        Cache.Entry cacheEntry = null;

        try {
            // The charset comes from the Content-Type header; Volley falls back to ISO-8859-1 when
            // none is given.
            json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            if (mCacheUrl != null && mCacheUrl.length() > 0) {
                cacheEntry = new Cache.Entry();
                // REQUEST_WS_CACHE holds the lifetime in seconds; e.g. 300 at now = 1000 gives ttl
                // = softTtl = 301000 ms, so the stored body counts as fresh for five minutes, and
                // the null etag means no conditional request.
                int cachingTime = mBundle.getInt("REQUEST_WS_CACHE");
                long now = System.currentTimeMillis();
                cacheEntry.data = response.data;
                cacheEntry.etag = null;
                cacheEntry.ttl = cacheEntry.softTtl = now + cachingTime * 1000;
                cacheEntry.serverDate = now;
                cacheEntry.responseHeaders = response.headers;
            }

            // The body is always returned as a String, so T must be String for callers; with
            // caching off cacheEntry stays null and Volley stores nothing.
            return Response.success((T) json, cacheEntry);
        } catch (UnsupportedEncodingException e) {

            if (SWSdk.DEBUG) {
                SWLog.e(e.toString());
            }
            return Response.error(new SWError(e));
        } catch (Exception e) {
            if (SWSdk.DEBUG) {
                SWLog.e(e.toString());
            }
            return Response.error(new SWError(e));
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see com.android.volley.Request#parseNetworkError(com.android.volley.VolleyError)
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // Replaces Volley's error with an SWError; super returns it unchanged, so the error
        // listener receives the SWError.
        SWError error = buildError(volleyError);
        if (SWSdk.DEBUG) {
            SWLog.e("WS ERROR : " + error.toString());
        }
        return super.parseNetworkError(error);

    }

    private SWError buildError(VolleyError response) {
        SWError returnedError = new SWError();
        String errorMessage = "";

        // -1004 marks errors with no usable server body: no error object, no network response such
        // as a timeout, or an empty body. The message then comes from the cause when it has one,
        // else from the error's toString.
        if (response == null) {
            returnedError.code = -1004;
            returnedError.errorMessage = "Response is null";
            returnedError.guruMeditation = "";
            return returnedError;
        }

        if (response.networkResponse == null) {
            returnedError.code = -1004;
            if(response.getCause() != null && !SWUtils.isStringEmpty(response.getCause().getMessage()))
                returnedError.errorMessage = response.getCause().getMessage();
            else
                returnedError.errorMessage = response.toString();
            returnedError.guruMeditation = "";
            return returnedError;
        }

        if (response.networkResponse.data == null || response.networkResponse.data.length == 0) {
            returnedError.code = -1004;
            if(response.getCause() != null && !SWUtils.isStringEmpty(response.getCause().getMessage()))
                returnedError.errorMessage = response.getCause().getMessage();
            else
                returnedError.errorMessage = response.toString();
            returnedError.guruMeditation = "";
            return returnedError;
        }

        // Otherwise the body is read as UTF-8 JSON, and errorMessage and guruMeditation are taken
        // from its "error" object, each defaulting to an empty string.
        try {
            String json = new String(response.networkResponse.data, "UTF-8");

            JSONObject obj = new JSONObject(json);
            // If the body is not JSON, parsing throws before this line, so the code and messages
            // keep the values new SWError() gave them.
            returnedError.code = response.networkResponse.statusCode;

            if (obj.has("error")) {
                errorMessage = obj.getJSONObject("error").has("errorMessage") ? obj.getJSONObject("error").getString("errorMessage") : "";
                returnedError.errorMessage = errorMessage;
                errorMessage = obj.getJSONObject("error").has("guruMeditation") ? obj.getJSONObject("error").getString("guruMeditation") : "";
                returnedError.guruMeditation = errorMessage;
            }

        } catch (JSONException jsonException) {

        } catch (UnsupportedEncodingException e) {

        }
        return returnedError;
    }

    /*
         * (non-Javadoc)
         *
         * @see com.android.volley.Request#deliverResponse(java.lang.Object)
         */
    @Override
    protected void deliverResponse(T response) {
        // The strong listener wins; otherwise the weak one is read, and a null result means the
        // caller is gone.
        SWWebServiceResult<T> listener = mListener;
        if (listener == null) {
            listener = mListenerRef.get();
        }

        if (listener != null) {

            String responseJson = null;
            if (response instanceof String) {
                try {
                    // Re-encodes the string through UTF-8; non-String responses fall back to
                    // toString.
                    responseJson = new String((((String) response)).getBytes("UTF-8"), "UTF-8");
                } catch (UnsupportedEncodingException e) {

                }
            }
            // The third argument is always null, and the request tag from the constructor is
            // passed back unchanged.
            listener.onResponse(response, responseJson == null ? response.toString() : responseJson, null, mRequestTag);
        } else {
            SWRequestFactory.logRefListenerLostMsg();
        }
    }

    @Override
    public String getBodyContentType() {
        // Matches the JSON from getBody, and is sent even when there is no body.
        return "application/json";
    }
}
