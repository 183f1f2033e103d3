/*
 * Holds a signed-in user's tokens, parsed from a JSON string, together with the offline state kept
 * for that user. The offline state is four lists (albums, tracklists, temporary and permanent
 * cached contents), the favorite and top tracks, some offline settings and a download queue that
 * mixes these content types. addContentInOffline records content and, for cached contents,
 * reorders the queue. freezeTracklistById and unFreezeTrackListById move a cached content between
 * the temporary and permanent lists. syncFrozenCacheAndDownloadWaitingList re-queues permanent
 * contents that still lack tracks, and runs before each reordering of the queue.
 */
package com.selrarel.android.sdk.data;

import android.util.Log;

import com.selrarel.android.sdk.core.SWOfflineManager;
import com.selrarel.android.sdk.core.SWSdk;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWTopTracks;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;
import com.selrarel.android.sdk.tools.SWLog;
import com.selrarel.android.sdk.tools.SWUtils;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONException;
import org.json.JSONObject;

public class SWUser implements Serializable {

    //------------------------------------------------------------------
    // Constants
    //------------------------------------------------------------------
    private static final long serialVersionUID = -5853282258047067400L;

    //------------------------------------------------------------------
    // Members
    //------------------------------------------------------------------
    public String json;
    /**
     * The user's identity: equals and hashCode use only this field.
     */
    public String user_id;
    private String login;
    public Boolean isAuthenticated = false;
    /**
     * Seconds left before the access token expires, measured when the object was built.
     */
    public long expires_in;
    public String token_type;
    public String refresh_token;
    public String access_token;
    public String socket_channel;
    /**
     * Absolute expiry in seconds since the epoch; it is the value kept in sync with expires_in.
     */
    public long expire_date_token;
    public SWSubscription subscription;
    /**
     * Copy-on-write lists, so loops over them see a snapshot and do not fail while other code adds
     * or removes entries.
     */
    private List<SWAlbum> albumsOffline = new CopyOnWriteArrayList<>();
    private List<SWTrackList> tracklistsOffline = new CopyOnWriteArrayList<>();
    /**
     * Temporary cached contents; addContentInOffline clears this list before each add, so that
     * path leaves at most one entry.
     */
    private List<SWCachedContent> cachedContentsOffline = new CopyOnWriteArrayList<>();
    private List<SWCachedContent> permanentCachedContentOffline = new CopyOnWriteArrayList<>();
    private SWFavoriteTracks favoriteTracksOffline;
    private SWTopTracks topTracksOffline;
    private String offlineFormat = "low";
    private boolean synchronizationWithWIFI = true;
    private boolean forceOffline = false;
    /**
     * Holds albums, tracklists, favorite or top tracks and cached contents in download order; the
     * deque is unbounded, so putLast does not wait for space.
     */
    private LinkedBlockingDeque<Object> downloadingQueue = new LinkedBlockingDeque<>();

    //------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------
    public SWUser(String json) {
        super();
        try {
            if (!SWUtils.isStringEmpty(json))
                this.json = json;
            // Object user
            JSONObject objectUser = new JSONObject(json);

            // optString gives an empty string, not null, for a missing key, so these fields are
            // never null after a successful parse.
            user_id = objectUser.optString("id");
            login = objectUser.optString("login");
            token_type = objectUser.optString("token_type");
            refresh_token = objectUser.optString("refresh_token");
            access_token = objectUser.optString("access_token");
            socket_channel = objectUser.optString("socket_channel");

            // If the JSON has an absolute expiry, the relative one is derived from it, and
            // otherwise the reverse. Example: expires_in 3600 read when the clock is at 1000 s
            // gives expire_date_token 4600; reading back expire_date_token 4600 at 2000 s gives
            // expires_in 2600.
            if (objectUser.has("expire_date_token")) {
                expire_date_token = objectUser.optLong("expire_date_token");
                expires_in = expire_date_token - (System.currentTimeMillis() / 1000L);
            } else {
                expires_in = objectUser.optLong("expires_in");
                expire_date_token = (System.currentTimeMillis() / 1000L) + expires_in;
            }

            // Object subscription
            if (objectUser.has("subscription") &&
                    objectUser.optJSONObject("subscription") != null)
                subscription = new SWSubscription(String.valueOf(objectUser.optJSONObject("subscription")));

            // Reached only when no JSONException was thrown above, so a failed parse leaves the
            // flag false with some fields filled and others unset.
            isAuthenticated = true;
        } catch (JSONException e) {
            Log.e("Marcel", "ERROR while creating user - message:"+e.getMessage());
        }
    }

    //------------------------------------------------------------------
    // Public Methods
    //------------------------------------------------------------------
    @Override
    public String toString() {
        return "[" + this.getClass().getSimpleName() + " description => user_id:" + user_id + ", " +
                "login:" + login + ", " +
                "isAuthenticated:" + isAuthenticated + ", " +
                "expires_in:" + expires_in + "," +
                " token_type:" + token_type + ", " +
                "refresh_token:" + refresh_token + ", " +
                "access_token:" + access_token + "]";
    }

    @Override
    public boolean equals(Object o) {
        // Users match by user_id; a user whose id is null equals only itself.
        if (o == null) return false;
        if (this == o) return true;
        if (this.getClass() != o.getClass()) return false;

        String otherItemId = ((SWUser) o).user_id;

        if (otherItemId == null) {
            return false;
        } else if (otherItemId.equals(this.user_id)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Built from user_id, as equals is, so equal users hash alike.
     */
    @Override
    public int hashCode() {
        return user_id != null ? user_id.hashCode() : 0;
    }

    /**
     * Returns the live deque rather than a copy, so callers change this user's queue directly; the
     * list getters below behave the same way.
     */
    public LinkedBlockingDeque<Object> getDownloadingQueue() { return downloadingQueue; }

    public List<SWAlbum> getAlbumsOffline() {
        return albumsOffline;
    }

    public List<SWTrackList> getTracklistsOffline() { return tracklistsOffline; }

    public List<SWCachedContent> getCachedContentsOffline() {
        return cachedContentsOffline;
    }

    public List<SWCachedContent> getPermanentCachedContentOffline() {
        return permanentCachedContentOffline;
    }

    public SWFavoriteTracks getFavoriteTracksOffline() { return favoriteTracksOffline; }

    public void setFavoriteTracksOffline(SWFavoriteTracks favTracks) { this.favoriteTracksOffline = favTracks; }

    public SWTopTracks getTopTracksOffline() { return topTracksOffline; }

    public void setTopTracksOffline(SWTopTracks topTracks) { this.topTracksOffline = topTracks; }

    public String getOfflineFormat() { return this.offlineFormat; }

    public void setOfflineFormat(String format) { this.offlineFormat = format; }

    public boolean getSynchronizationWithWIFI() { return this.synchronizationWithWIFI; }

    public void setSynchronizationWithWIFI(boolean value) { this.synchronizationWithWIFI = value; }

    public boolean getForceOffline() { return this.forceOffline; }

    public void setForceOffline(boolean value) { this.forceOffline = value; }

    /**
     * Stores content by type: favorite tracks replace the current ones, and albums and tracklists
     * replace an equal entry or are appended. Cached contents go to the temporary or permanent
     * list by their flag and are then moved to the head of the queue. Any other type, SWTopTracks
     * included, is ignored.
     */
    public void addContentInOffline(Object contentToDownload) {
        if (contentToDownload instanceof SWFavoriteTracks) {
            this.favoriteTracksOffline = (SWFavoriteTracks) contentToDownload;
        } else if (contentToDownload instanceof SWAlbum) {
            // indexOf uses SWAlbum.equals, so an album with the same album_id replaces the stored
            // one at its position.
            int index = albumsOffline.indexOf(contentToDownload);
            if (index == -1)
                albumsOffline.add((SWAlbum) contentToDownload);
            else
                albumsOffline.set(index, (SWAlbum) contentToDownload);
        } else if (contentToDownload instanceof SWTrackList) {
            int index = tracklistsOffline.indexOf(contentToDownload);
            if (index == -1)
                tracklistsOffline.add((SWTrackList) contentToDownload);
            else
                tracklistsOffline.set(index, (SWTrackList) contentToDownload);
        } else if (contentToDownload instanceof SWCachedContent) {
            SWCachedContent contentItem = (SWCachedContent) contentToDownload;

            // A new temporary content first lets the offline manager delete tracks that are no
            // longer used, then becomes the only temporary entry.
            if (contentItem.isTemporaryCached) {
                SWOfflineManager.getDefault().deleteUnusedOfflineTracks(contentToDownload);
                cachedContentsOffline.clear();
                cachedContentsOffline.add(contentItem);
            } else {
                if (permanentCachedContentOffline.indexOf(contentToDownload) == -1)
                    permanentCachedContentOffline.add(contentItem);
                else
                    permanentCachedContentOffline.set(permanentCachedContentOffline.indexOf(contentToDownload), contentItem);
            }

            // Runs for both temporary and permanent contents, so the latest cached content is
            // always downloaded first.
            prioritizeObjectInDownloadingQueueWithCacheContent(contentItem);
        }
    }

    /**
     * Returns the stored instance matching content, which may differ from the argument, or null.
     * Favorite tracks return the current ones whatever the argument holds. Albums and tracklists
     * are matched by equals on a snapshot copy.
     */
    public Object getOfflineContentFromContent(Object content) {
        if (content instanceof SWFavoriteTracks) {
            return favoriteTracksOffline;
        } else if (content instanceof SWAlbum) {
            List<SWAlbum> tempArray = new CopyOnWriteArrayList<>(albumsOffline);
            int index = tempArray.indexOf(content);

            if (index != -1)
                return tempArray.get(index);
        } else if (content instanceof SWTrackList) {
            List<SWTrackList> tempArray = new CopyOnWriteArrayList<>(tracklistsOffline);
            int index = tempArray.indexOf(content);

            if (index != -1)
                return tempArray.get(index);
        } else if (content instanceof SWCachedContent) {
            // Permanent contents are matched by call type and service id rather than equals, and
            // they take precedence over a temporary match.
            for (SWCachedContent contentCache : new CopyOnWriteArrayList<>(permanentCachedContentOffline)) {
                if (contentCache.getCallType() == ((SWCachedContent) content).getCallType() &&
                        contentCache.getServiceId() == ((SWCachedContent) content).getServiceId()) {
                    return contentCache;
                }
            }

            List<SWCachedContent> tempArray = new CopyOnWriteArrayList<>(cachedContentsOffline);
            int index = tempArray.indexOf(content);

            if (index != -1)
                return tempArray.get(index);
        }

        return null;
    }

    /**
     * Queues content for download. Cached contents are moved to the head, while other content is
     * appended once. Favorite tracks are appended again even when already queued, so the deque can
     * hold them twice; anything else that is already queued is only logged.
     */
    public void addContentToDownloadingQueue(Object contentToDownload) {
        // Compares the exact class, so a subclass of SWCachedContent would take the append path
        // instead of the reordering.
        if (contentToDownload.getClass() == SWCachedContent.class) {
            prioritizeObjectInDownloadingQueueWithCacheContent((SWCachedContent) contentToDownload);
        } else if (!downloadingQueue.contains(contentToDownload)) {
            try {
                downloadingQueue.putLast(contentToDownload);
            } catch (InterruptedException e) {
            }
        }
        else
        if (contentToDownload instanceof SWFavoriteTracks) {
            // Favorite tracks may have changed since they were queued, so a second copy goes to
            // the tail.
            Log.d("AddContentToQueue", "FavTracks already inside, add new");
            try {
                Log.d("AddContentToQueue|old", downloadingQueue.toString());
                downloadingQueue.putLast(contentToDownload);
                Log.d("AddContentToQueue|new", downloadingQueue.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
            Log.d("AddContentToQueue", contentToDownload.toString() + " is already inside");
    }

    /**
     * Rebuilds the queue as: content first, then the other entries in their previous order, the
     * permanent cached contents deduplicated. Example: with queue [P1, A1, T1, P2] and content T2,
     * the result is [T2, P1, A1, P2]. Temporary cached contents other than content are dropped;
     * albums, tracklists and favorite or top tracks are kept.
     */
    private void prioritizeObjectInDownloadingQueueWithCacheContent(SWCachedContent content) {
        // Null is ignored rather than placed in the queue.
        if (content == null) { return; }

        // Appends permanent contents with missing tracks first, so the rebuild below keeps them
        // behind content.
        syncFrozenCacheAndDownloadWaitingList();

        if (downloadingQueue.size() > 0) {
            CopyOnWriteArrayList<Object> keptContents = retrievePermanentContentFromDownloadQueue();

            // Only a permanent content can be in keptContents; removing it keeps content from
            // appearing twice.
            if (keptContents.contains(content))
                keptContents.remove(content);

            downloadingQueue.clear();
            downloadingQueue.addFirst(content);
            downloadingQueue.addAll(keptContents);
        } else {
            downloadingQueue.addFirst(content);
        }
    }

    /**
     * Returns queued entries other than temporary cached contents in queue order, each permanent
     * cached content only once.
     */
    private CopyOnWriteArrayList<Object> retrievePermanentContentFromDownloadQueue() {
        CopyOnWriteArrayList<Object> contents = new CopyOnWriteArrayList<>();

        // Iterates the deque's weakly consistent view, so entries added meanwhile may or may not
        // be seen.
        for (Object queued : downloadingQueue) {
            if (!(queued instanceof SWCachedContent))
                contents.add(queued);
            else if (!((SWCachedContent) queued).isTemporaryCached && !contents.contains(queued))
                contents.add(queued);
        }

        return contents;
    }

    /**
     * Makes the first temporary content with this service id permanent: the flag is cleared before
     * the move so the other methods sort it as permanent. With no match nothing changes.
     */
    public void freezeTracklistById(long contentID) {
        SWCachedContent found = null;
        for (SWCachedContent object : cachedContentsOffline) {
            if (contentID == object.getServiceId()) {
                found = object;
                break;
            }
        }

        if (found != null) {
            found.isTemporaryCached = false;
            permanentCachedContentOffline.add(found);
            cachedContentsOffline.remove(found);
        }
    }

    /**
     * Reverses freezeTracklistById for the first permanent content with this service id, but does
     * not put it back in the temporary list. The offline manager is asked to delete its cached
     * data instead.
     */
    public void unFreezeTrackListById(long contentID) {
        SWCachedContent found = null;
        for (SWCachedContent object : permanentCachedContentOffline) {
            if (contentID == object.getServiceId()) {
                found = object;
                break;
            }
        }

        if (found != null) {
            found.isTemporaryCached = true;
            permanentCachedContentOffline.remove(found);
            SWOfflineManager.getDefault().deleteCachedContentFromOffline(found);
        }
    }

    /**
     * Finds the stored copy of content in the list chosen by content's flag and removes track from
     * that copy's track list. If content is in neither list, nothing changes.
     */
    public void removeTrackFromCacheContent(SWTrack track, SWCachedContent content) {
        SWCachedContent tempContent = null;
        int index = -1;

        if (content.isTemporaryCached) {
            index = cachedContentsOffline.indexOf(content);
            if (index != -1)
                tempContent = cachedContentsOffline.get(index);
        } else {
            index = permanentCachedContentOffline.indexOf(content);
            if (index != -1)
                tempContent = permanentCachedContentOffline.get(index);
        }

        if (tempContent != null) {
            // Membership is checked on the argument's tracks, but the removal applies to the
            // stored copy, which may be a different object.
            if (content.getTracks().indexOf(track) != -1)
                tempContent.getTracks().remove(track);

            // Writes the stored copy back at the index found above.
            if (content.isTemporaryCached)
                cachedContentsOffline.set(index, tempContent);
            else
                permanentCachedContentOffline.set(index, tempContent);
        }
    }

    /**
     * Appends each permanent content that has fewer available tracks than tracks it may download
     * (with offline and stream rights) to the tail of the queue, unless it is already queued.
     */
    public void syncFrozenCacheAndDownloadWaitingList() {
        if(SWSdk.DEBUG)
            SWLog.d("Sync frozen"+this.permanentCachedContentOffline.toString());

        if (permanentCachedContentOffline.size() != -1) {
            for (SWCachedContent contentCache : permanentCachedContentOffline) {
                int downloadableTracks = 0;
                // A track counts as downloadable only when it has both offline and stream rights.
                // Example: 10 tracks, 8 with both rights, 5 already available gives 5 < 8, so the
                // content is queued.
                for (SWTrack track : contentCache.getTracks()) {
                    if (track.right_offline && track.right_stream)
                        downloadableTracks++;
                }
                // Uses add, so a re-queued content goes to the tail, behind anything already
                // waiting.
                if (SWOfflineManager.getDefault().getCountAvailableTracksForContent(contentCache) < downloadableTracks &&
                        !downloadingQueue.contains(contentCache))
                    downloadingQueue.add(contentCache);
            }
        }
    }
}
