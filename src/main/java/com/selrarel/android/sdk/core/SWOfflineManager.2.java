package com.selrarel.android.sdk.core;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.data.SWFavoriteTracks;
import com.selrarel.android.sdk.data.SWUser;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWTopTracks;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;
import com.selrarel.android.sdk.tools.SWLog;
import com.selrarel.android.sdk.tools.SWModelUtils;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;

public class SWOfflineManager {

    public enum DOWNLOAD_STATUS {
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

    public static Context mContext;
    private boolean mDownloading;

    // user
    private SWUser mCurrentUser;
    private List<SWUser> mUserList;
    private ConcurrentHashMap<Long, SWTrack> mOfflineTracksList;
    private List<SWOfflineTrackReference> mOfflineTrackReferencesList;
    public static ConcurrentHashMap<Long, SWOfflineCoverReference> mOfflineCoversList;

    private Thread threadToDownload;
    private Object mCurrentDownloadContent;
    private SWTrack mCurrentDownloadTrack;
    private Boolean mCurrentTrackHasToBeRemoved;

    /**
     * Loads the current user, then the users list. Any failure is logged and leaves the matching
     * field as it was, possibly null.
     */
    private void initialiseUserData() {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Log.i("OfflineManager", "Init user data");

        // read user information
        try {
            fis = mContext.openFileInput("FILE_USER.sw");

            if (fis != null) {
                ois = new ObjectInputStream(fis);
                setCurrentUser((SWUser) ois.readObject());
            }
        } catch (Exception ex) {
            SWLog.e(ex.toString());
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException ex) {
                    SWLog.e(ex.toString());
                }
            }
        }

        // read users list
        ois = null;
        try {
            fis = mContext.openFileInput("FILE_USERS.sw");

            if (fis != null) {
                ois = new ObjectInputStream(fis);
                // The cast only succeeds if the file holds a CopyOnWriteArrayList; any other type
                // throws, which is caught and logged, and mUserList keeps its previous value.
                mUserList = (CopyOnWriteArrayList<SWUser>) ois.readObject();
                ois.close();
            }
        } catch (FileNotFoundException ex) {
            // no users list saved yet
        } catch (Exception ex) {
            SWLog.e(ex.toString());
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException ex) {
                    SWLog.e(ex.toString());
                }
            }
        }
    }

    /**
     * Initialise the informations about tracks already downloaded in offline.
     */
    private void initialiseOfflineTrackData() {
        try {
            if (SWSdk.DEBUG) {
                SWLog.e("initialiseOfflineTrackData");
            }
            FileInputStream fis = mContext.openFileInput("FILE_TRACKS_DOWNLOADED.sw");

            if (fis != null) {
                ObjectInputStream ois = new ObjectInputStream(fis);
                // On any failure, including no file yet, mOfflineTracksList keeps its previous
                // value; saveDownloadedTrack creates it when it is still null.
                mOfflineTracksList = (ConcurrentHashMap<Long, SWTrack>) ois.readObject();
                ois.close();
            }
        } catch (Exception ex) {
            SWLog.e(ex.toString());
        }
    }

    /**
     * Initialise the informations about references to the offline tracks (tracks <-> referenced contents).
     */
    private void initialiseReferencesData() {
        try {
            FileInputStream fis = mContext.openFileInput("FILE_REFERENCES_DOWNLOADS.sw");

            if (fis != null) {
                ObjectInputStream ois = new ObjectInputStream(fis);
                mOfflineTrackReferencesList = (List<SWOfflineTrackReference>) ois.readObject();
                ois.close();
            }
        } catch (Exception ex) {
            SWLog.e(ex.toString());
        }
    }

    /**
     * Initialise the informations about covers already downloaded in offline.
     */
    private void initialiseOfflineCoverData() {
        try {
            FileInputStream fis = mContext.openFileInput("FILE_COVERS_DOWNLOADED.sw");

            if (fis != null) {
                ObjectInputStream ois = new ObjectInputStream(fis);
                mOfflineCoversList = (ConcurrentHashMap<Long, SWOfflineCoverReference>) ois.readObject();
                ois.close();
            }
        } catch (Exception ex) {
            SWLog.e(ex.toString());
        }
    }

    /**
     * Save the current user and the users list in local files.
     */
    private synchronized void saveUserData() {
        // Without a current user nothing is written, including the users list, because this return
        // comes before it.
        if (mCurrentUser == null) {
            return;
        }

        try {
            if (SWSdk.DEBUG) {
                SWLog.e("saveUserData currentUser");
            }
            FileOutputStream fos = mContext.openFileOutput("FILE_USER.sw", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(mCurrentUser);
            oos.close();
        } catch (Exception ex) {
            SWLog.e("saveUserData error : " + ex.toString());
        }

        // The current user file has already been written at this point, even if there is no users
        // list to save.
        if (mUserList == null) {
            return;
        }

        try {
            FileOutputStream fos = mContext.openFileOutput("FILE_USERS.sw", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(mUserList);
            oos.close();
        } catch (Exception ex) {
            SWLog.e("saveUserData error : " + ex.toString());
        }
    }

    /**
     * Save the list of downloaded tracks in a local file.
     */
    private synchronized void saveTrackData() {
        if (mOfflineTracksList == null) {
            return;
        }

        try {
            FileOutputStream fos = mContext.openFileOutput("FILE_TRACKS_DOWNLOADED.sw", Context.MODE_PRIVATE);
            // Save the result
            ObjectOutputStream oos = new ObjectOutputStream(fos);

            // Serialises a copy of the map rather than the live one, so entries added by other
            // threads while the stream is written cannot change what ends up in the file.
            ConcurrentHashMap<Long, SWTrack> tracks = new ConcurrentHashMap<Long, SWTrack>(mOfflineTracksList);
            oos.writeObject(tracks);
            oos.close();
        } catch (Exception ex) {
            SWLog.e("saveTrackData error : " + ex.toString());
        }
    }

    private synchronized void saveReferencesData() {
        if (mOfflineTrackReferencesList == null) {
            return;
        }

        try {
            FileOutputStream fos = mContext.openFileOutput("FILE_REFERENCES_DOWNLOADS.sw", Context.MODE_PRIVATE);
            // Save the result
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // The copy is always a CopyOnWriteArrayList, whatever list type is live, so the file
            // matches the type that initialiseReferencesData reads back.
            List<SWOfflineTrackReference> refs = new CopyOnWriteArrayList<SWOfflineTrackReference>(mOfflineTrackReferencesList);
            oos.writeObject(refs);
            oos.close();
        } catch (Exception ex) {
            SWLog.e("saveReferencesData : " + ex.toString());
        }
    }

    private synchronized void saveCoversData() {
        if (mOfflineCoversList == null) {
            return;
        }

        try {
            FileOutputStream fos = mContext.openFileOutput("FILE_COVERS_DOWNLOADED.sw", Context.MODE_PRIVATE);
            // Save the result
            ObjectOutputStream oos = new ObjectOutputStream(fos);

            // Written from a copy of the static map, which is also reachable from outside this
            // class through the public field.
            ConcurrentHashMap<Long, SWOfflineCoverReference> covers = new ConcurrentHashMap<Long, SWOfflineCoverReference>(mOfflineCoversList);
            oos.writeObject(covers);
            oos.close();
        } catch (ConcurrentModificationException exmod) {
            SWLog.e(exmod.toString());

        } catch (Exception ex) {
            SWLog.e("saveCoversData : " + ex.toString());
        }
    }

    /**
     * Save the track data in the local device.
     */
    private void saveDownloadedTrack(final String pLocalFileName, final String pLocalFilePath, final SWTrack pTrack, final String pFromContent,
                                     final long pContentId) {
        // A track that finishes after downloading has been switched off is dropped: it gets no
        // track entry, no reference and no save.
        if (!mDownloading) {
            return;
        }
        if (SWSdk.DEBUG) {
            SWLog.e("saveDownloadedTrack : " + pTrack);
        }
        if (pTrack == null) {
            return;
        }

        if (mOfflineTracksList == null) {
            mOfflineTracksList = new ConcurrentHashMap<Long, SWTrack>();
        }

        // An entry that already exists is kept and put back under the same id, so a second
        // download does not replace its recorded local file name or path.
        SWTrack offlineTrack = mOfflineTracksList.get(pTrack.track_id);
        if (offlineTrack == null) {
            offlineTrack = new SWTrack(pLocalFileName, pLocalFilePath, pTrack);
        }
        // add it to the final list
        mOfflineTracksList.put(offlineTrack.track_id, offlineTrack);
        // The reference is stored under the current user's id, so the same track can be referenced
        // by several users and contents.
        addTrackOfflineReference(offlineTrack.track_id, pContentId, pFromContent, mCurrentUser.user_id);
        // save the data
        saveTrackData();
    }

    protected void setNotAuthenticatedMode() {
        if (mCurrentUser != null) {
            mCurrentUser.isAuthenticated = false;
        }
    }

    private synchronized void synchronizeDownloadingQueue() {

        // Leaves the queue as it is when not authenticated or when the network state is 0.
        if (!isAuthenticated() || (SWOfflineManager.getDefault().getNetworkState() == 0)) {
            return;
        }

        if (SWSdk.DEBUG) {
            SWLog.i("synchronizeDownloadingQueue " + mCurrentUser.getDownloadingQueue());
        }

        final LinkedBlockingDeque<Object> downloadingQueue = mCurrentUser.getDownloadingQueue();

        // With an empty queue, syncing may refill it; the queue is read again afterwards and the
        // method stops only if it is still empty.
        if (downloadingQueue.size() == 0) {
            if (SWSdk.DEBUG) {
                SWLog.i("> No other content to download.");
            }
            if (getNetworkState() != 0) {
                mCurrentUser.syncFrozenCacheAndDownloadWaitingList();
            }

            if (mCurrentUser.getDownloadingQueue() != null && mCurrentUser.getDownloadingQueue().size() == 0) {
                return;
            }
        }

        if (SWSdk.DEBUG) {
            SWLog.i("synchronizeDownloadingQueue downloadingQueue.size() :" + downloadingQueue.size());
        }

        Object obj = null;
        if (downloadingQueue.size() > 0) {
            obj = downloadingQueue.getFirst();
        }
        if (SWSdk.DEBUG) {
            SWLog.v("First content in downloading queue " + obj);
        }
        // The head of the queue is started only when it is not the content already being
        // downloaded, as decided by equals.
        if (obj != null && (mCurrentDownloadContent == null || !mCurrentDownloadContent.equals(obj))) {
            downloadCoverAndTracksForContent(obj);
        }

        if (mCurrentTrackHasToBeRemoved) {
            Log.d("Fanny", "mCurrentTrackHasToBeRemoved TRUE");
            deleteOfflineTrack(mCurrentDownloadTrack);
        }
    }

    /**
     * Download the cover and the tracks of the given content that are not yet in offline.
     *
     * @param contentToDownload content to download
     */
    private synchronized void downloadCoverAndTracksForContent(final Object contentToDownload) {
        if (SWSdk.DEBUG) {
            SWLog.v("downloadCoverAndTracksForContent " + contentToDownload);
        }
        if (!isAuthenticated()) {
            return;
        }

        // Get the list of tracks from the current content
        List<SWTrack> tracks = SWModelUtils.getContentTracks(contentToDownload);
        if (SWSdk.DEBUG) {
            SWLog.d("downloadCoverAndTracksForContent " + tracks);
        }

        // A content without tracks is removed from the queue so that it does not stay at the head
        // and block later contents.
        if (tracks == null || tracks.size() == 0) {
            if (SWSdk.DEBUG) {
                SWLog.d("This album has been added in offline but has no track");
            }
            deleteFromDownloadingQueue(contentToDownload, false);
            return;
        }

        List<SWTrack> tracksToDownload = new CopyOnWriteArrayList<SWTrack>();
        for (SWTrack track : tracks) {
            if (track == null) {
                continue;
            }
            // A track that is already offline is not downloaded again, but it still gets a
            // reference to this content, a history entry and both events, so listeners see it as
            // finished.
            if (isTrackOffline(track.track_id)) {
                if (SWSdk.DEBUG) {
                    SWLog.i("ReactDownloadEvent This track (" + track.track_id + " - " + track.title + " ) is already in offline, so no need to download it again");
                }

                // add a reference to the offline tracks (tracks <-> referenced contents)
                addTrackOfflineReference(track.track_id, contentToDownload, mCurrentUser.user_id);

                // add infos in the history
                addDownloadHistory(track.track_id, SWModelUtils.getContentId(contentToDownload), SWModelUtils.getContentTag(contentToDownload),
                        "This track is already in offline, so no need to download it again");

                Log.d("Fanny", "DOWNLOAD FINISHED fireEvent !!!!!!");
                fireDownloadEvent(track, DOWNLOAD_STATUS.DOWNLOAD_ALREADY_OFFLINE);
                fireReactDownloadEvent("DOWNLOAD_TRACK", "DOWNLOAD_FINISHED", track);
                continue;
            }

            // A track needs both offline and stream rights to be queued; otherwise it is only
            // recorded in the history.
            if (track.right_offline && track.right_stream) {
                tracksToDownload.add(track);
            } else {
                if (SWSdk.DEBUG) {
                    SWLog.w("The track '" + track.title + "' (" + track.track_id + ") has not been added into queue tracks because it doesn't have download rights !!!!");
                }

                // add infos in the history
                addDownloadHistory(track.track_id, SWModelUtils.getContentId(contentToDownload), SWModelUtils.getContentTag(contentToDownload),
                        "The track has not been added into queue tracks because it doesn't have download rights");
                continue;
            }
        }

        if (tracksToDownload.size() > 0) {
            // The content is not removed from the queue here, so it stays at the head for a later
            // synchronisation.
            if (!canSynchronize()) {
                if (SWSdk.DEBUG && mCurrentDownloadContent != null) {
                    SWLog.d("downloadCoverAndTracksForContent abort. Auth:" + isAuthenticated() + " CanSynch:" + canSynchronize() + " Downloading Another Content : "
                            + (!mCurrentDownloadContent.equals(contentToDownload)));
                }
                return;
            }
            // mDownloading is checked first, so threadToDownload is only read while a download is
            // flagged. A running thread is given the new tracks instead of a second thread being
            // started.
            if (mDownloading && threadToDownload.isAlive()) {
                mCurrentDownloadContent = contentToDownload;
                setTracksToDownloadQueue(new CopyOnWriteArrayList<SWTrack>(tracksToDownload));
                return;
            }

            // Set before the downloads start, because saveDownloadedTrack ignores results while
            // this flag is false.
            mDownloading = true;
            // Track lists take their cover from a separate media path; every other content type
            // goes through the generic cover download.
            if (contentToDownload instanceof SWTrackList) {
                downloadCoverForMediaInOffline((SWTrackList) contentToDownload);
            } else {
                downloadCoverInOffline(contentToDownload);
            }
            downloadContentTracksInOffline(contentToDownload, tracksToDownload);
        } else {
            // Reached when every track was already offline or lacked rights; the content is
            // reported as finished and removed from the queue.
            Log.d("downloadC&TForContent", "This content has been added in offline but no need to download any track");
            // notify react of content download since all tracks have already been downloaded
            fireReactDownloadEvent("DOWNLOAD_CONTENT", "DOWNLOAD_CONTENT_FINISHED", contentToDownload);

            deleteFromDownloadingQueue(contentToDownload, false);
        }
    }

    /**
     * Add a reference between an offline track and the content it belongs to, if it does not exist yet.
     */
    private void addTrackOfflineReference(final long pTrackId, final long pContentId, final String pContentType,
                                          final String pUserId) {
        if (mOfflineTrackReferencesList == null) {
            mOfflineTrackReferencesList = new CopyOnWriteArrayList<SWOfflineTrackReference>();
        }

        SWOfflineTrackReference reference = new SWOfflineTrackReference(pTrackId, pContentId, pContentType, pUserId);
        // Duplicate references are neither added nor saved, so the references file is rewritten
        // only when a new link appears.
        if (!findReference(reference)) {
            mOfflineTrackReferencesList.add(reference);
            if (SWSdk.DEBUG) {
                SWLog.i("The reference has been added : " + reference.toString());
            }
            saveReferencesData();
        } else if (SWSdk.DEBUG) {
            SWLog.v("The reference already exists !");
        }
    }

    /**
     * Add a reference between an offline track and the given content; unknown content types are ignored.
     */
    private void addTrackOfflineReference(final long pTrackId, final Object pContent, final String pUserId) {
        // The content id is read before the type check; contents of any other type get no
        // reference.
        long contentId = SWModelUtils.getContentId(pContent);
        String contentType;
        if (pContent instanceof SWAlbum) {
            contentType = "ALBUM";
        } else if (pContent instanceof SWTrackList) {
            contentType = "TRACKLIST";
        } else if (pContent instanceof SWFavoriteTracks) {
            contentType = "FAVORITE_TRACKS";
        } else if (pContent instanceof SWTopTracks) {
            contentType = "TOP_TRACKS";
        } else if (pContent instanceof SWCachedContent) {
            contentType = "CACHED_CONTENT";
        } else {
            return;
        }
        addTrackOfflineReference(pTrackId, contentId, contentType, pUserId);
    }

    public void addUser(SWUser user) {
        if (user == null) {
            return;
        }

        // A missing or empty list is replaced by a new one that holds only this user, who also
        // becomes the current user.
        if (mUserList == null || mUserList.size() == 0) {
            mUserList = new CopyOnWriteArrayList<SWUser>();
            mUserList.add(user);
            // set current user
            setCurrentUser(user);
        } else {
            // Signing in again as the current user: the new instance takes over the previous one's
            // offline contents, queue and settings, and then replaces it.
            if (user.equals(mCurrentUser)) {
                if (SWSdk.DEBUG) {
                    SWLog.e("Init user (currentUser)");
                }
                user.getAlbumsOffline().addAll(mCurrentUser.getAlbumsOffline());
                user.getTracklistsOffline().addAll(mCurrentUser.getTracklistsOffline());
                user.getCachedContentsOffline().addAll(mCurrentUser.getCachedContentsOffline());
                user.getPermanentCachedContentOffline().addAll(mCurrentUser.getPermanentCachedContentOffline());
                user.setFavoriteTracksOffline(mCurrentUser.getFavoriteTracksOffline());
                user.getDownloadingQueue().addAll(mCurrentUser.getDownloadingQueue());
                user.setOfflineFormat(mCurrentUser.getOfflineFormat());
                user.setSynchronizationWithWIFI(mCurrentUser.getSynchronizationWithWIFI());
                user.setForceOffline(mCurrentUser.getForceOffline());
                setCurrentUser(user);
                saveUserData();
                synchronizeDownloadingQueue();
                return;
            }

            // cancel current downloading content offline
            cancelCurrentContentDownload();

            int index = 0;
            // Users are matched by user_id. The match is replaced at the same index, so the list
            // keeps one entry per id. Calling set while iterating works on the
            // CopyOnWriteArrayList instances this class creates or loads.
            for (SWUser u : mUserList) {
                if (u != null && !TextUtils.isEmpty(u.user_id) && u.user_id.equals(user.user_id)) {
                    if (SWSdk.DEBUG) {
                        SWLog.e("Init user");
                    }
                    user.getAlbumsOffline().addAll(u.getAlbumsOffline());
                    user.getTracklistsOffline().addAll(u.getTracklistsOffline());
                    user.getCachedContentsOffline().addAll(u.getCachedContentsOffline());
                    user.getPermanentCachedContentOffline().addAll(u.getPermanentCachedContentOffline());
                    user.setFavoriteTracksOffline(u.getFavoriteTracksOffline());
                    user.getDownloadingQueue().addAll(u.getDownloadingQueue());
                    user.setOfflineFormat(u.getOfflineFormat());
                    user.setSynchronizationWithWIFI(u.getSynchronizationWithWIFI());
                    user.setForceOffline(u.getForceOffline());
                    // set current user
                    setCurrentUser(user);
                    mUserList.set(index, user);
                    saveUserData();
                    synchronizeDownloadingQueue();
                    return;
                }
                index++;
            }

            // A user seen for the first time is appended and becomes the current user.
            mUserList.add(user);
            setCurrentUser(user);
        }
        // Only the first-user and new-user paths reach this point; the other paths save and
        // synchronise before returning.
        saveUserData();
        synchronizeDownloadingQueue();
    }

}
