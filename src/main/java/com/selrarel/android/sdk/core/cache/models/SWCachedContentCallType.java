package com.selrarel.android.sdk.core.cache.models;

/**
 * Kind of content a {@link SWCachedContent} is loaded from.
 */
public enum SWCachedContentCallType {
    Album,
    Tracklist,
    FavoriteTracks
}
