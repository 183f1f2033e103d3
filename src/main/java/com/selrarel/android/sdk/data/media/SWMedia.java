package com.selrarel.android.sdk.data.media;

import com.facebook.react.bridge.WritableMap;

/**
 * Content that has an id and a cover and can be sent to React Native: {@link SWAlbum},
 * {@link SWTrack} and {@link SWTrackList}.
 */
public interface SWMedia {

    Long getId();
    String getCover();
    WritableMap getLightObjectForEvent();
    WritableMap toWritableMap();

}
