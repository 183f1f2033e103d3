package com.selrarel.android.sdk.core.cache.services.cache;

import com.selrarel.android.sdk.core.cache.models.SWCachedContent;

/**
 * Interface used to retrieve the latest updates from the cached
 * content queue.
 */
public interface SWCachedContentManagerDelegate {
    /**
     * Triggered when a cached content change has occured.
     *
     * @param content Cached content that has changed.
     */
    void playqueueCachedContentDidChange(SWCachedContent content);
}
