package com.selrarel.android.sdk.core;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.interfaces.SWWebServiceResult;

/**
 * Volley error listener of SWRequest: hands the request's error to its SWWebServiceResult as an
 * SWError, with a null response.
 *
 * @param <T> response type
 */
class SWErrorListener<T> implements Response.ErrorListener {

    private final SWWebServiceResult<T> mListener;

    SWErrorListener(SWWebServiceResult<T> listener) {
        mListener = listener;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // SWRequest.parseNetworkError and parseNetworkResponse already give an SWError. Only an
        // error that Volley builds itself around an unexpected exception is converted here.
        SWError error;
        if (volleyError instanceof SWError) {
            error = (SWError) volleyError;
        } else if (volleyError.getCause() instanceof SWError) {
            error = (SWError) volleyError.getCause();
        } else {
            error = new SWError(volleyError);
        }

        if (mListener != null) {
            mListener.onResponse(null, null, error, null);
        }
    }
}
