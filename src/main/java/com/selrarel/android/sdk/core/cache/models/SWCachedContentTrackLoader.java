/*
 * Fetches a fresh copy of a cached content's source from the web service and hands it back through
 * a callback. getNewTracksFromService picks one of three requests by the content's call type.
 * Album and tracklist requests use the content's service path, while favorite tracks need no path.
 * Each response handler reports either the error or the received model object, never both.
 */
package com.selrarel.android.sdk.core.cache.models;

import com.selrarel.android.sdk.core.SWRequestFactory;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.data.SWFavoriteTracks;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWTrackList;
import com.selrarel.android.sdk.interfaces.SWWebServiceResult;

/**
 * Class which handles content track loading.
 */
public class SWCachedContentTrackLoader {
    /**
     * Every request made by this loader carries this tag, the class's simple name.
     */
    private static final String REQUEST_TAG = SWCachedContentTrackLoader.class.getSimpleName();

    /**
     * Callback to receive loaded tracks result.
     */
    public interface TrackLoaderCallback {
        /**
         * Receives the whole SWAlbum, SWTrackList or SWFavoriteTracks object as returned, typed as
         * Object so it can be passed straight to SWCachedContent.setContent.
         */
        void onNewContentReceived(Object newTracksContent);

        void onError(SWError error);
    }

    /**
     * A call type other than these three matches no case, so no request is made and the callback
     * is never invoked.
     */
    public static void getNewTracksFromService(final SWCachedContent content, final TrackLoaderCallback trackLoaderCallback) {
        switch (content.getCallType()) {
            case Album:
                getNewTracksFromAlbumService(content.getServicePath(), trackLoaderCallback);
                break;
            case Tracklist:
                getNewTracksFromTracklistService(content.getServicePath(), trackLoaderCallback);
                break;
            case FavoriteTracks:
                getNewTracksFromFavoriteTracksService(trackLoaderCallback);
                break;
        }
    }

    private static void getNewTracksFromTracklistService(String servicePath, final TrackLoaderCallback trackLoaderCallback) {
        SWRequestFactory.getMyTracklist(servicePath, new SWWebServiceResult<SWTrackList>() {
            @Override
            public void onResponse(SWTrackList trackList, String s, SWError swError, Object object) {
                // An error takes precedence: the callback gets only onError, and any returned
                // object is dropped.
                if (swError != null) {
                    trackLoaderCallback.onError(swError);
                    return;
                }

                trackLoaderCallback.onNewContentReceived(trackList);
            }
        }, REQUEST_TAG);
    }

    private static void getNewTracksFromAlbumService(String servicePath, final TrackLoaderCallback trackLoaderCallback) {
        SWRequestFactory.getAlbum(servicePath, new SWWebServiceResult<SWAlbum>() {
            @Override
            public void onResponse(SWAlbum album, String s, SWError swError, Object object) {
                if (swError != null) {
                    trackLoaderCallback.onError(swError);
                    return;
                }

                trackLoaderCallback.onNewContentReceived(album);
            }
        }, REQUEST_TAG);
    }

    private static void getNewTracksFromFavoriteTracksService(final TrackLoaderCallback trackLoaderCallback) {
        SWRequestFactory.getMyFavoriteTracks(new SWWebServiceResult<SWFavoriteTracks>() {
            @Override
            public void onResponse(SWFavoriteTracks favoriteTracks, String s, SWError swError, Object object) {
                if (swError != null) {
                    trackLoaderCallback.onError(swError);
                    return;
                }

                trackLoaderCallback.onNewContentReceived(favoriteTracks);
            }
        }, REQUEST_TAG);
    }
}
