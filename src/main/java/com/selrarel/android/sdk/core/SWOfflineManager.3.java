package com.selrarel.android.sdk.core;
import android.content.Context;
import android.util.Log;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.data.SWFavoriteTracks;
import com.selrarel.android.sdk.data.SWUser;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWTopTracks;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;
import com.selrarel.android.sdk.tools.SWLog;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SWOfflineManager {

    //
    // Inner Classes
    ////////////////////////////////////


    public enum REMOVE_STATUS {
        REMOVE_STARTED,
        REMOVE_FINISHED
    }

    public enum  DOWNLOAD_STATUS {
        DOWNLOAD_STARTED,
        DOWNLOAD_IDLE,
        DOWNLOAD_SUCCESS,
        DOWNLOAD_NETWORK_LOST,
        DOWNLOAD_STOPPED_IN_PROGRESS,
        DOWNLOAD_STORAGE_NOT_ENOUGH_SPACE,
        DOWNLOAD_WS_ERROR,
        DOWNLOAD_IO_ERROR,
        DOWNLOAD_BAD_SYNCHRONIZATION,
        DOWNLOAD_DOWNLOADING,
        DOWNLOAD_FINISHED_WITH_SUCCESS,
        DOWNLOAD_FINISHED_WITH_ERRORS,
        DOWNLOAD_ALREADY_OFFLINE
    }

    //
    // Variables
    ////////////////////////////////////
    public static Context mContext;
    private SWUser mCurrentUser;
    private List<SWOfflineTrackReference> mOfflineTrackReferencesList;
    /**
     * Keyed by track_id.
     */
    private ConcurrentHashMap<Long, SWTrack> mOfflineTracksList;

    private boolean mDownloading;
    /**
     * Pending tracklist removal, completed and cleared by the first track deletion that reaches
     * deleteOfflineTrack's finish step.
     */
    private SWTrackList mCurrentTracklistToBeRemoved;
    private SWAlbum mCurrentAlbumToBeRemoved;
    /**
     * The content being downloaded; deQueue removes it from the queue on success or I/O error.
     */
    private Object mCurrentDownloadContent;

    //
    // Offline tracks
    ////////////////////////////////////

    public void deleteOfflineTrack(final SWTrack pTrack) {
        removeOfflineCover(pTrack.album.album_id, SWAlbum.class); //Also Remove Cover of this track
        saveCoversData();

        if (SWSdk.DEBUG) SWLog.i("deleteOfflineTrack " + pTrack);
        fireRemoveEvent(pTrack, REMOVE_STATUS.REMOVE_STARTED);

        //Dispatch REACT NATIVE EVENT
        fireReactDownloadEvent("REMOVE_TRACK", "REMOVE_STARTED", pTrack);

        if (pTrack == null)
            return;
        SWTrack localTrack = null;
        if (mOfflineTracksList != null){
            localTrack = mOfflineTracksList.get(pTrack.track_id);

            if (localTrack != null && mOfflineTracksList.size() > 0){
                mOfflineTracksList.remove(localTrack.track_id);
            }
        }
        try {
            // A missing local track or file path ends up in the NullPointerException handler below
            File fileToDelete = new File(localTrack.localFilePath);
            // The track's REMOVE_FINISHED events fire only when the file is actually deleted; a
            // false return sends no finish event, but the pending tracklist or album removal below
            // still completes.
            if (fileToDelete.delete()) {
                fireRemoveEvent(pTrack, REMOVE_STATUS.REMOVE_FINISHED);
                //Dispatch REACT NATIVE EVENT
                fireReactDownloadEvent("REMOVE_TRACK", "REMOVE_FINISHED", pTrack);
            }

            // we are removing a tracklist and REMOVE_FINISHED
            if (mCurrentTracklistToBeRemoved != null) {
                Log.d("Alex", "ReactDownloadEvent TRACKLIST REMOVED");

                fireRemoveEvent(mCurrentTracklistToBeRemoved, REMOVE_STATUS.REMOVE_FINISHED);
                fireReactDownloadEvent("REMOVE_CONTENT", "REMOVE_CONTENT_FINISHED", mCurrentTracklistToBeRemoved);
                mCurrentTracklistToBeRemoved = null;

                // The reference is looked up by track id alone, so with a track shared by several
                // contents it is the first reference in the list, whichever content it belongs to.
                SWOfflineTrackReference foundReference = findTrackOfflineReference(pTrack);
                deleteTrackOfflineReference(foundReference);

                saveUserData();
                saveTrackData();
                saveReferencesData();
            }
            // if we are removing a album and REMOVE_FINISHED
            if (mCurrentAlbumToBeRemoved != null) {
                fireRemoveEvent(mCurrentAlbumToBeRemoved, REMOVE_STATUS.REMOVE_FINISHED);
                fireReactDownloadEvent("REMOVE_CONTENT", "REMOVE_CONTENT_FINISHED", mCurrentAlbumToBeRemoved);
                mCurrentAlbumToBeRemoved = null;

                SWOfflineTrackReference foundReference = findTrackOfflineReference(pTrack);
                deleteTrackOfflineReference(foundReference);

                saveUserData();
                saveTrackData();
                saveReferencesData();

            }
        } catch (NullPointerException nle) {
            Log.w("Del offline track", "LocalFilePath null");
        }
    }

    private boolean deleteFromDownloadingQueue(final Object pContent, final boolean pDeleteReference) {
        if (SWSdk.DEBUG) SWLog.v("- deleteFromDownloadingQueue:" + pContent);
        CopyOnWriteArrayList<SWAlbum> copyAlbumList = null;
        CopyOnWriteArrayList<SWTrackList> copyTracklistList = null;
        CopyOnWriteArrayList<SWFavoriteTracks> copyFavTracksList = null;
        CopyOnWriteArrayList<SWTopTracks> copyTopTracksList = null;

        // Taken before anything is removed and tested with equals, so the return value says
        // whether the content was queued, even for tracklists, which are matched by id below.
        boolean isElementRemoved = mCurrentUser.getDownloadingQueue().contains(pContent);

        if (mCurrentUser != null) {
            if (pContent instanceof SWAlbum) {
                // Matches are collected first and removed in one removeAll afterwards, so the
                // queue is not changed while it is iterated. The copy list is created on the first
                // element, so it stays null only for an empty queue.
                for (Object elementOfList : mCurrentUser.getDownloadingQueue()) {
                    if (copyAlbumList == null) {
                        copyAlbumList = new CopyOnWriteArrayList<SWAlbum>();
                    }
                    if (elementOfList.equals(pContent)) {
                        if (SWSdk.DEBUG)
                            SWLog.i("Content " + elementOfList.toString() + " must be deleted from downloading queue !");
                        copyAlbumList.add((SWAlbum) elementOfList);
                    }
                }

                // Delete corresponding albums
                if (copyAlbumList != null)
                    mCurrentUser.getDownloadingQueue().removeAll(copyAlbumList);
            }
            else if (pContent instanceof SWTrackList) {
                for (Object elementOfList : mCurrentUser.getDownloadingQueue()) {
                    if (copyTracklistList == null) {
                        copyTracklistList = new CopyOnWriteArrayList<SWTrackList>();
                    }
                    try {
                        // Tracklists are matched by tracklist_id rather than equals. Queue entries
                        // that are not tracklists throw ClassCastException and are skipped.
                        if (((SWTrackList) elementOfList).tracklist_id == ((SWTrackList) pContent).tracklist_id){
                            if (SWSdk.DEBUG)
                                SWLog.i("Content " + elementOfList.toString() + " must be deleted from downloading queue !");
                            copyTracklistList.add((SWTrackList) elementOfList);
                        }
                    } catch (ClassCastException ce) {
                        ce.printStackTrace();
                    }
                }

                // Delete corresponding tracklists
                if (copyTracklistList != null)
                    mCurrentUser.getDownloadingQueue().removeAll(copyTracklistList);
            }
            else if (pContent instanceof SWFavoriteTracks) {
                for (Object elementOfList : mCurrentUser.getDownloadingQueue()) {
                    if (copyFavTracksList == null) {
                        copyFavTracksList = new CopyOnWriteArrayList<SWFavoriteTracks>();
                    }
                    if (elementOfList.equals(pContent)) {
                        if (SWSdk.DEBUG)
                            SWLog.i("Content " + elementOfList.toString() + " must be deleted from downloading queue !");
                        copyFavTracksList.add((SWFavoriteTracks) elementOfList);
                    }
                }


                // Delete corresponding favorite tracks
                if (copyFavTracksList != null)
                    mCurrentUser.getDownloadingQueue().removeAll(copyFavTracksList);
            }
            else if (pContent instanceof SWTopTracks) {
                for (Object elementOfList : mCurrentUser.getDownloadingQueue()) {
                    if (copyTopTracksList == null) {
                        copyTopTracksList = new CopyOnWriteArrayList<SWTopTracks>();
                    }
                    if (elementOfList.equals(pContent)) {
                        if (SWSdk.DEBUG)
                            SWLog.i("Content " + elementOfList.toString() + " must be deleted from downloading queue !");
                        copyTopTracksList.add((SWTopTracks) elementOfList);
                    }
                }

                // Delete corresponding top tracks
                if (copyTopTracksList != null)
                    mCurrentUser.getDownloadingQueue().removeAll(copyTopTracksList);
            }
            else if (pContent instanceof  SWCachedContent) {
                if (mCurrentUser.getDownloadingQueue().size() > 0) {
                    // Removes a single equal entry, not every duplicate.
                    if (mCurrentUser.getDownloadingQueue().remove(pContent)) {
                        if (SWSdk.DEBUG)
                            SWLog.i("Content " + pContent.toString() + " has been deleted from downloading queue !");
                    }
                }
            }
        }

        // Tracks and references are released only on request; deQueue passes false, so a finished
        // download keeps its files.
        if (pDeleteReference && pContent != null){
            deleteTracksFromContent(pContent);
        }

        saveUserData();
        // The queue is saved before it is synchronized, so synchronization works from the stored
        // state.
        synchronizeDownloadingQueue();

        return isElementRemoved;
    }

    private void deleteTrackOfflineReference(final SWOfflineTrackReference pOfflineTrackRef) {
        Log.d("Alex", "ReactDownloadEvent deleteTrackOfflineReference pOfflineTrackRef:" + pOfflineTrackRef);

        // Returns without saving when either the reference or the list is null.
        if (pOfflineTrackRef == null || mOfflineTrackReferencesList == null)
            return;

        // This is the same list, not a copy.
        List<SWOfflineTrackReference> tempList = mOfflineTrackReferencesList;
        for (SWOfflineTrackReference reference : tempList){
            if (pOfflineTrackRef.equals(reference)){
                if (mOfflineTrackReferencesList.size() > 0){
                    mOfflineTrackReferencesList.remove(reference);
                }
            }
        }
        saveReferencesData();
    }

    /**
     * Matches on track id only and returns the first hit, or null for a null track, a missing list
     * or no match.
     */
    private SWOfflineTrackReference findTrackOfflineReference(final SWTrack offlineTrack) {
        if (offlineTrack == null || mOfflineTrackReferencesList == null)
            return null;

        for (SWOfflineTrackReference reference : mOfflineTrackReferencesList) {
            if (offlineTrack.track_id == reference.trackId){
                return reference;
            }
        }
        return null;
    }

    /*
        Remove all references of the given content's tracks in mOfflineTrackReferencesList
        and after remove tracks only if no other content containing this track exists
     */
    private synchronized void deleteTracksFromContent(final Object pContent){
        if (pContent == null){
            return;
        }

        List<SWTrack> contentTrackList;
        // With no references nothing is removed, but the data is still saved below.
        if (mOfflineTrackReferencesList != null && mOfflineTrackReferencesList.size() > 0){
             if (pContent instanceof SWAlbum){
                // The stored offline album is used rather than the one passed in, so its track
                // list is the one that was downloaded.
                SWAlbum offlineAlbum = getOfflineAlbum(((SWAlbum) pContent).album_id);

                if (offlineAlbum == null || offlineAlbum.getTracks() == null)
                    return;

                contentTrackList = offlineAlbum.getTracks();
                for (SWTrack track : contentTrackList){
                    if (isTrackOffline(track.track_id)){
                        SWOfflineTrackReference referenceToDelete = new SWOfflineTrackReference(track.track_id, offlineAlbum.album_id, "ALBUM", mCurrentUser.user_id);
                        SWOfflineTrackReference fullRefToDelete = null;
                        int numberOfReferenceOnList = 0;
                        // Counts every reference to this track across all contents and users,
                        // including the one being removed, and remembers the exact reference for
                        // this album.
                        for (int i=0; i < mOfflineTrackReferencesList.size(); i++){
                            SWOfflineTrackReference reference = mOfflineTrackReferencesList.get(i);
                            if (track.track_id == reference.trackId)
                                numberOfReferenceOnList++;

                            if (referenceToDelete.equals(reference))
                                fullRefToDelete = reference;
                        }
                        if (fullRefToDelete != null)
                            deleteTrackOfflineReference(fullRefToDelete);

                        // The count was taken before this content's reference was removed, so 1
                        // means no other content still holds the track and the file can go.
                        // Example: track 42 held by album 7 and tracklist 3 gives a count of 2, so
                        // only the album 7 reference is dropped and the file stays.
                        if (numberOfReferenceOnList == 1) //don't have any other reference on the list but referenceToDelete
                            deleteOfflineTrack(track); //Remove track

                    }
                }
            }
            else if (pContent instanceof SWTrackList) {
                SWTrackList offlineTracklist = getOfflineTracklist(((SWTrackList) pContent).tracklist_id);

                if (offlineTracklist == null || offlineTracklist.getTracks() == null)
                    return;

                contentTrackList = offlineTracklist.getTracks();
                for (SWTrack track : contentTrackList){
                    if (isTrackOffline(track.track_id)){
                        SWOfflineTrackReference referenceToDelete = new SWOfflineTrackReference(track.track_id, offlineTracklist.tracklist_id, "TRACKLIST", mCurrentUser.user_id);
                        SWOfflineTrackReference fullRefToDelete = null;
                        int numberOfReferenceOnList = 0;
                        for (int i=0; i < mOfflineTrackReferencesList.size(); i++){
                            SWOfflineTrackReference reference = mOfflineTrackReferencesList.get(i);
                            if (track.track_id == reference.trackId)
                                numberOfReferenceOnList++;

                            if (referenceToDelete.equals(reference))
                                fullRefToDelete = reference;
                        }
                        if (fullRefToDelete != null)
                            deleteTrackOfflineReference(fullRefToDelete);

                        if (numberOfReferenceOnList == 1) //don't have any other reference on the list but referenceToDelete
                            deleteOfflineTrack(track); //Remove track
                    }
                }
            }
            else if (pContent instanceof SWFavoriteTracks) {
                SWFavoriteTracks offlineFavTracks = (SWFavoriteTracks) pContent;

                if (offlineFavTracks.getTracks() == null)
                    return;

                contentTrackList = offlineFavTracks.getTracks();
                for (SWTrack track : contentTrackList){
                    if (isTrackOffline(track.track_id)){
                        SWOfflineTrackReference referenceToDelete = new SWOfflineTrackReference(track.track_id, offlineFavTracks.id_generated_from_uuid, "FAVORITE_TRACKS", mCurrentUser.user_id);
                        SWOfflineTrackReference fullRefToDelete = null;
                        int numberOfReferenceOnList = 0;
                        for (int i=0; i < mOfflineTrackReferencesList.size(); i++){
                            SWOfflineTrackReference reference = mOfflineTrackReferencesList.get(i);
                            if (track.track_id == reference.trackId)
                                numberOfReferenceOnList++;

                            // Favorite tracks are matched by track id and content type only, not
                            // by content id or user, so the last favorites reference for this
                            // track in the list is the one removed.
                            if (track.track_id == reference.trackId && reference.contentType.equals(referenceToDelete.contentType))
                                fullRefToDelete = reference;
                        }
                        if (fullRefToDelete != null)
                            deleteTrackOfflineReference(fullRefToDelete);

                        if (numberOfReferenceOnList == 1) //don't have any other reference on the list but referenceToDelete
                            deleteOfflineTrack(track); //Remove track
                    }
                }
            }
            else if (pContent instanceof  SWTopTracks) {
                SWTopTracks offlineTopTracks = (SWTopTracks) pContent;

                if (offlineTopTracks.getTracks() == null)
                    return;

                contentTrackList = offlineTopTracks.getTracks();
                for (SWTrack track : contentTrackList){
                    if (isTrackOffline(track.track_id)){
                        SWOfflineTrackReference referenceToDelete = new SWOfflineTrackReference(track.track_id, offlineTopTracks.id_generated_from_uuid, "TOP_TRACKS", mCurrentUser.user_id);
                        SWOfflineTrackReference fullRefToDelete = null;
                        int numberOfReferenceOnList = 0;
                        for (int i=0; i < mOfflineTrackReferencesList.size(); i++){
                            SWOfflineTrackReference reference = mOfflineTrackReferencesList.get(i);
                            if (track.track_id == reference.trackId)
                                numberOfReferenceOnList++;

                            // Top tracks are matched by track id and content type only, so the
                            // last top tracks reference for this track in the list is the one
                            // removed.
                            if (track.track_id == reference.trackId && reference.contentType.equals(referenceToDelete.contentType))
                                fullRefToDelete = reference;
                        }
                        if (fullRefToDelete != null)
                            deleteTrackOfflineReference(fullRefToDelete);

                        if (numberOfReferenceOnList == 1) //don't have any other reference on the list but referenceToDelete
                            deleteOfflineTrack(track); //Remove track
                    }
                }
            }
            else if (pContent instanceof SWCachedContent) {
                 SWCachedContent cachedContent = (SWCachedContent) pContent;
                 // Looks up the stored offline copy of the cached content by service id and call
                 // type.
                 SWCachedContent offlineCachedContent = getOfflineCachedContent(cachedContent.getServiceId(), cachedContent.getCallType(), true);

                 if (offlineCachedContent == null || offlineCachedContent.getTracks() == null)
                     return;

                 contentTrackList = offlineCachedContent.getTracks();
                 for (SWTrack track : contentTrackList){
                     if (isTrackOffline(track.track_id)){
                         // Cached content references carry the service id and the type
                         // "TRACKLIST".
                         SWOfflineTrackReference referenceToDelete = new SWOfflineTrackReference(track.track_id, offlineCachedContent.getServiceId(), "TRACKLIST", mCurrentUser.user_id);
                         SWOfflineTrackReference fullRefToDelete = null;
                         int numberOfReferenceOnList = 0;
                         for (int i=0; i < mOfflineTrackReferencesList.size(); i++){
                             SWOfflineTrackReference reference = mOfflineTrackReferencesList.get(i);
                             if (track.track_id == reference.trackId)
                                 numberOfReferenceOnList++;

                             if (referenceToDelete.equals(reference))
                                 fullRefToDelete = reference;
                         }
                         // References and files of cached content are released only when the
                         // content passed in is temporary cached; otherwise the tracks stay
                         // offline whatever the count.
                         if (fullRefToDelete != null && cachedContent.isTemporaryCached)
                             deleteTrackOfflineReference(fullRefToDelete);

                         if (numberOfReferenceOnList == 1 && cachedContent.isTemporaryCached) //don't have any other reference on the list but referenceToDelete
                             deleteOfflineTrack(track); //Remove track
                     }
                 }
            }
        }

        saveUserData();
        saveTrackData();
        saveReferencesData();
    }

    /*
        Remove all references of the given $contentOnline's tracks in mOfflineTrackReferencesList
        and after remove tracks only if no other content containing this track exists
     */
    private void deleteTracksFromList(final List<SWTrack> pTrackList, final Object pContentOnline, final Object pContentOffline){
        if (pContentOnline == null)
            return;

        if (pContentOnline instanceof SWAlbum) {

            SWAlbum onlineAlbum = (SWAlbum) pContentOnline;

            for (SWTrack track : pTrackList){
                if (isTrackOffline(track.track_id)){
                    SWOfflineTrackReference referenceToDelete = new SWOfflineTrackReference(track.track_id, onlineAlbum.album_id, "ALBUM", mCurrentUser.user_id);
                    SWOfflineTrackReference fullRefToDelete = null;
                    int numberOfReferenceOnList = 0;
                    for (int i=0; i < mOfflineTrackReferencesList.size(); i++){
                        SWOfflineTrackReference reference = mOfflineTrackReferencesList.get(i);
                        if (track.track_id == reference.trackId)
                            numberOfReferenceOnList++;

                        if (referenceToDelete.equals(reference))
                            fullRefToDelete = reference;
                    }
                    if (fullRefToDelete != null)
                        deleteTrackOfflineReference(fullRefToDelete);

                    if (numberOfReferenceOnList == 1) //don't have any other reference on the list but referenceToDelete
                        deleteOfflineTrack(track); //Remove track

                }
            }
            replaceContentOffline(pContentOffline, pContentOnline); //replace by the online version of the album
        }
        else if (pContentOnline instanceof SWTrackList) {

            SWTrackList onlineTracklist = (SWTrackList) pContentOnline;

            for (SWTrack track : pTrackList) {
                if (isTrackOffline(track.track_id)) {
                    SWOfflineTrackReference referenceToDelete = new SWOfflineTrackReference(track.track_id, onlineTracklist.tracklist_id, "TRACKLIST", mCurrentUser.user_id);
                    SWOfflineTrackReference fullRefToDelete = null;
                    int numberOfReferenceOnList = 0;
                    for (int i = 0; i < mOfflineTrackReferencesList.size(); i++) {
                        SWOfflineTrackReference reference = mOfflineTrackReferencesList.get(i);
                        if (track.track_id == reference.trackId)
                            numberOfReferenceOnList++;

                        if (referenceToDelete.equals(reference))
                            fullRefToDelete = reference;
                    }
                    if (fullRefToDelete != null)
                        deleteTrackOfflineReference(fullRefToDelete);

                    if (numberOfReferenceOnList == 1) //don't have any other reference on the list but referenceToDelete
                        deleteOfflineTrack(track); //Remove track
                }
            }
            replaceContentOffline(pContentOffline, pContentOnline); //replace by the online version of the tracklist
        }
        else if (pContentOnline instanceof SWFavoriteTracks) {

            SWFavoriteTracks onlineFavTracks = (SWFavoriteTracks) pContentOnline;

            for (SWTrack track : pTrackList) {
                if (isTrackOffline(track.track_id)) {
                    SWOfflineTrackReference referenceToDelete = new SWOfflineTrackReference(track.track_id, onlineFavTracks.id_generated_from_uuid, "FAVORITE_TRACKS", mCurrentUser.user_id);
                    SWOfflineTrackReference fullRefToDelete = null;
                    int numberOfReferenceOnList = 0;
                    for (int i = 0; i < mOfflineTrackReferencesList.size(); i++) {
                        SWOfflineTrackReference reference = mOfflineTrackReferencesList.get(i);
                        if (track.track_id == reference.trackId)
                            numberOfReferenceOnList++;

                        if (referenceToDelete.equals(reference))
                            fullRefToDelete = reference;
                    }
                    if (fullRefToDelete != null)
                        deleteTrackOfflineReference(fullRefToDelete);

                    if (numberOfReferenceOnList == 1) //don't have any other reference on the list but referenceToDelete
                        deleteOfflineTrack(track); //Remove track
                }
            }
            replaceContentOffline(pContentOffline, pContentOnline); //replace by the online version of the favorite tracks
        }
        if (pContentOnline instanceof SWCachedContent) {
            SWCachedContent cachedContentOnline = (SWCachedContent) pContentOnline;
            for (SWTrack track : pTrackList){
                if (isTrackOffline(track.track_id)){
                    // Here the reference carries the service id with the type "ALBUM", so it only
                    // matches references stored that way.
                    SWOfflineTrackReference referenceToDelete = new SWOfflineTrackReference(track.track_id, cachedContentOnline.getServiceId(), "ALBUM", mCurrentUser.user_id);
                    SWOfflineTrackReference fullRefToDelete = null;
                    int numberOfReferenceOnList = 0;
                    for (int i=0; i < mOfflineTrackReferencesList.size(); i++){
                        SWOfflineTrackReference reference = mOfflineTrackReferencesList.get(i);
                        if (track.track_id == reference.trackId)
                            numberOfReferenceOnList++;

                        if (referenceToDelete.equals(reference))
                            fullRefToDelete = reference;
                    }
                    if (fullRefToDelete != null)
                        deleteTrackOfflineReference(fullRefToDelete);

                    if (numberOfReferenceOnList == 1) //don't have any other reference on the list but referenceToDelete
                        deleteOfflineTrack(track); //Remove track

                }
            }
            replaceContentOffline(pContentOffline, cachedContentOnline); //replace by the online version of the cached content
        }

        saveUserData();
        saveTrackData();
        saveReferencesData();
    }

    private boolean findReference(SWOfflineTrackReference referenceToFind) {
        if (mOfflineTrackReferencesList != null && referenceToFind != null){
            // Iterates over a snapshot, so changes to the reference list while searching cannot
            // disturb the loop.
            List<SWOfflineTrackReference> copiedList = new CopyOnWriteArrayList<>(mOfflineTrackReferencesList);
            for (SWOfflineTrackReference reference : copiedList){
                if (reference.equals(referenceToFind))
                    return true;
            }
        }
        return false;
    }

    private synchronized void deQueue(DOWNLOAD_STATUS pDownloadStatus){
        boolean contentHasBeenDeleted = false;
        // Only a success or an I/O error takes the current content off the queue; any other status
        // leaves it queued to be tried again.
        switch (pDownloadStatus){
            case DOWNLOAD_SUCCESS:
            case DOWNLOAD_IO_ERROR:
                if (!isDownloadingQueueEmpty()){

                    // Delete corresponding content and its tracks from downloading queue
                    if (mCurrentDownloadContent != null)
                        deleteFromDownloadingQueue(mCurrentDownloadContent, false);

                    // Set even when there is no current content, so the synchronization below is
                    // skipped whenever the queue was not empty.
                    contentHasBeenDeleted = true;
                    saveUserData();
                }
                break;
        }

        // An empty queue ends the download session.
        if (isDownloadingQueueEmpty()) {
            reset();
            mDownloading = false;
        }

        // A state of 0 means no connection; synchronization runs only with a connection and only
        // when nothing was removed above, since deleteFromDownloadingQueue already synchronizes.
        if (getNetworkState() != 0) { //Test if no connection available
            if (!contentHasBeenDeleted)
                synchronizeDownloadingQueue();
        }
    }

    /*
        Stop the current content download without dispatching an error
     */
    protected synchronized void cancelCurrentContentDownload(){
        stopDownload(false);
    }

    //
    // Helpers
    ///////////////////////////////

    private boolean canSynchronize(){
        // Anonymous users can never synchronize or download.
        final boolean ANONYMOUS_MODE = !isAuthenticated();

        if (ANONYMOUS_MODE) {
            if (SWSdk.DEBUG)
                SWLog.w("***** Synchronization/download can't be done in anonymous mode *****");
            return false;
        }

        final boolean SYNCHRONIZE_WITH_WIFI = mCurrentUser.getSynchronizationWithWIFI();
        final int CONNECTIVITY_STATUS = getConnectivityStatus(mContext);

        // Forced offline mode refuses synchronization whatever the network.
        if (!getForceOffline()) {
            // 0: no connection, 1: Wi-Fi
            if (CONNECTIVITY_STATUS != 0) {
                // Without the Wi-Fi only setting any connection is enough; with it only status 1
                // passes. Example: status 2 returns true normally but false for a Wi-Fi only user.
                if (!SYNCHRONIZE_WITH_WIFI)
                    return true;
                else if (CONNECTIVITY_STATUS == 1)
                    return true;
                else {
                    if (SWSdk.DEBUG)
                        SWLog.w("***** Can't synchronize/download because the current network isn't the same as chosen by user to synchronise *****");
                }
            }
            else {
                if (SWSdk.DEBUG)
                    SWLog.w("***** No connection available to synchronize/download *****");
            }
        }
        // Reached for forced offline, no connection, or a non Wi-Fi connection when Wi-Fi only is
        // set.
        return false;
    }
}
