package com.selrarel.android.sdk.interfaces;

import com.selrarel.android.sdk.data.SWError;

/**
 * Interface of Selrarel SDK Web Service Result
 */
public interface SWWebServiceResult<T> {

    /**
     * Provides Web Service result
     *
     * @param response   Parsed API result
     * @param metaJson   Meta Information
     * @param error      API Error
     * @param cachedData Cached data, if provided
     */
    void onResponse(final T response, final String metaJson, final SWError error, final Object cachedData);

}
