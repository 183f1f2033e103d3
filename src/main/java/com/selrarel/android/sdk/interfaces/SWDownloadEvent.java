/*
 * Listener contract for offline content work: downloads, removals and purges each report a status
 * value from SWOfflineManager alongside the affected media. Downloads are reported per container
 * (tracklist or album) and per track within a container, with the parent passed so a listener can
 * attribute each track. Error callbacks add an SWError and the failing track to the container
 * being downloaded.
 */
package com.selrarel.android.sdk.interfaces;

import com.selrarel.android.sdk.core.SWOfflineManager;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.data.SWFavoriteTracks;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;

public interface SWDownloadEvent {

    /**
     * Container-level progress; the two track-level variants below repeat the parent container
     * next to the track.
     */
    void onSWDownloadTracklist(final SWTrackList tracklist, final SWOfflineManager.DOWNLOAD_STATUS downloadStatus);
    void onSWDownloadAlbum(final SWAlbum album, final SWOfflineManager.DOWNLOAD_STATUS downloadStatus);
    void onSWDownloadTrackFromTracklist(final SWTrack track, final SWTrackList parentTracklist, final SWOfflineManager.DOWNLOAD_STATUS downloadStatus);
    void onSWDownloadTrackFromAlbum(final SWTrack track, final SWAlbum parentAlbum, final SWOfflineManager.DOWNLOAD_STATUS downloadStatus);

    /**
     * The error variants differ only in the container type they name, with SWCachedContent and
     * SWFavoriteTracks covered here but having no success callback of their own.
     */
    void onSWDownloadCachedContentError(final SWError error, final SWTrack track, final SWCachedContent cachedContent, final SWOfflineManager.DOWNLOAD_STATUS downloadStatus);
    void onSWDownloadAlbumError(final SWError error, final SWTrack failedTrack, final SWAlbum album, final SWOfflineManager.DOWNLOAD_STATUS downloadStatus);
    void onSWDownloadTracklistError(final SWError error, final SWTrack failedTrack, final SWTrackList tracklist, final SWOfflineManager.DOWNLOAD_STATUS downloadStatus);
    void onSWDownloadFavoriteTracksError(final SWError error, final SWTrack failedTrack, final SWFavoriteTracks favoriteTracks, final SWOfflineManager.DOWNLOAD_STATUS downloadStatus);

    /**
     * Removals report a REMOVE_STATUS instead of a DOWNLOAD_STATUS and carry no error argument.
     */
    void onSWRemoveTrack(final SWTrack track, final SWOfflineManager.REMOVE_STATUS removeStatus);
    void onSWRemoveAlbum(final SWAlbum album, final SWOfflineManager.REMOVE_STATUS removeStatus);
    void onSWRemoveTracklist(final SWTrackList tracklist, final SWOfflineManager.REMOVE_STATUS removeStatus);

    /**
     * A purge reports only its status, with no content argument.
     */
    void onPurge(final SWOfflineManager.PURGE_STATUS purgeStatus);

}
