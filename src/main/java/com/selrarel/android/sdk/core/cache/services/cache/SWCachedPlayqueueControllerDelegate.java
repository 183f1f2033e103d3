package com.selrarel.android.sdk.core.cache.services.cache;

import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.data.SWError;

/**
 * Interface with relation between the player and
 * cached content.
 */
public interface SWCachedPlayqueueControllerDelegate {
    /**
     * This is fired whenever a cached content
     * is changed.
     *
     * @param cachedContent the content that has been modified.
     */
    void playqueueCachedContentDidChange(SWCachedContent cachedContent);

    /**
     * This delegate method is fired when
     * the cached content is about to be
     * stopped.
     *
     * @param cachedContent The content that will be stopped.
     */
    void playqueueCachedContentWillStopPlaying(SWCachedContent cachedContent);

    /**
     * When cached content download of additional tracks fails
     * this method is fired.
     *
     * @param error {@link com.selrarel.android.sdk.data.SWError}
     */
    void downloadOfAdditionalTracksDidFail(SWError error);
}
