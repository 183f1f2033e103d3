package com.selrarel.android.sdk.core;

import android.content.Context;
import android.util.Log;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.data.SWFavoriteTracks;
import com.selrarel.android.sdk.data.SWUser;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWMedia;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;
import com.selrarel.android.sdk.interfaces.ReactDownloadEvent;
import com.selrarel.android.sdk.interfaces.SWDownloadEvent;
import com.selrarel.android.sdk.interfaces.SWWebServiceResult;
import com.selrarel.android.sdk.tools.SWLog;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SWOfflineManager  {
    // Variables
    public
    static  Context               mContext;
    private SWUser                mCurrentUser;
    private ConcurrentHashMap<Long, SWTrack> mOfflineTracksList;

    // List of the IDs of each available tracks
    private List<SWOfflineTrackReference>               mOfflineTrackReferencesList;
    private List<WeakReference<SWDownloadEvent>>        mDownloadEventCallbacks;
    private List<WeakReference<ReactDownloadEvent>>        mDownloadReactEventCallbacks;

    // Stats offline manager
    private ConcurrentHashMap<String, List<String>> mOfflineStatsList;

    // ================================================================================================
    // STATIC
    // ================================================================================================

    /**
     * Variable of the class {@link ConcurrentHashMap}.
     * <p>
     *     Contains the information of each Cover offline.
     * </p>
     */
    public static ConcurrentHashMap<Long, SWOfflineCoverReference> mOfflineCoversList;

    // ================================================================================================
    // OFFLINE DATA
    // ================================================================================================

    public
    void logOfflineData()
    {
        // Logging only; does nothing when SWSdk.DEBUG is off or when no user is set.
        if (! SWSdk.DEBUG) return;

        if (mCurrentUser == null) return;

        SWLog.d("\nUSER CONNECTED : \n================================================================================================================\n-> " + mCurrentUser.toString());

        if (mCurrentUser.getAlbumsOffline() != null && mCurrentUser.getAlbumsOffline().size() > 0)
        {
            SWLog.d("\n \nALBUMS OFFLINE (" + mCurrentUser.getAlbumsOffline().size() + ") : \n================================================================================================================");
            for (SWAlbum lAlbum : mCurrentUser.getAlbumsOffline())
            {
                SWLog.v("-> " + lAlbum.toString());
            }
        }
        else
        {
            SWLog.d("\n \n ALBUMS OFFLINE (0) : \n================================================================================================================\n-> EMPTY");
        }


        if (mCurrentUser.getTracklistsOffline() != null && mCurrentUser.getTracklistsOffline().size() > 0)
        {
            SWLog.d("\n \nTRACKLISTS OFFLINE (" + mCurrentUser.getTracklistsOffline().size() + ") : \n================================================================================================================");
            for (SWTrackList lTrackList : mCurrentUser.getTracklistsOffline())
            {
                SWLog.v("-> " + lTrackList.toString());
                if (lTrackList.getTracks() != null)
                {
                    for (SWTrack lTrack : lTrackList.getTracks())
                    {
                        SWLog.v("\t-> " + lTrack.toString());
                    }
                }
            }
        }
        else
        {
            SWLog.d("\n \nTRACKLISTS OFFLINE (0) : \n================================================================================================================\n-> EMPTY");
        }

        if (userHasFavoriteTracksOffline())
        {
            SWLog.d("\n \nFAVORITE TRACKS OFFLINE : \n================================================================================================================");
            if (mCurrentUser.getFavoriteTracksOffline().getTracks() != null)
            {
                for (SWTrack lTrack : mCurrentUser.getFavoriteTracksOffline().getTracks())
                {
                    SWLog.v("\t-> " + lTrack.toString());
                }
            }
        }
        else
        {
            SWLog.d("\n \nFAVORITE TRACKS OFFLINE (0) : \n================================================================================================================\n-> EMPTY");
        }

        if (getListOfflineTracks() != null && getListOfflineTracks().size() > 0)
        {
            SWLog.d("\n \nTRACKS OFFLINE (" + getListOfflineTracks().size() + ") : \n================================================================================================================");
            for (Map.Entry<Long, SWTrack> lEntry : getListOfflineTracks().entrySet())
            {
                SWLog.v("-> " +lEntry.getValue());
            }
        }
        else
        {
            SWLog.d("\n \nTRACKS OFFLINE (0) : \n================================================================================================================\n-> EMPTY");
        }


        if (mOfflineTrackReferencesList != null && mOfflineTrackReferencesList.size() > 0)
        {
            SWLog.d("\n \nREF TRACKS (" + mOfflineTrackReferencesList.size() +") : \n================================================================================================================");
            for (SWOfflineTrackReference lOfflineTrackReference : mOfflineTrackReferencesList)
            {
                SWLog.v("-> " +lOfflineTrackReference.toString());
            }
        }
        else
        {
            SWLog.d("\n \nREF TRACKS (0) : \n================================================================================================================\n-> EMPTY");
        }


        if (mCurrentUser.getDownloadingQueue() != null && mCurrentUser.getDownloadingQueue().size() > 0)
        {
            SWLog.d("\n \nQUEUE CONTENT (" + mCurrentUser.getDownloadingQueue().size() +") : \n================================================================================================================");
            for (Object lContent : mCurrentUser.getDownloadingQueue())
            {
                SWLog.v("-> " +lContent.toString());
            }
        }
        else
        {
            SWLog.d("\n \nQUEUE CONTENT (0) : \n================================================================================================================\n-> EMPTY");
        }


        if (! isDownloadingQueueEmpty())
        {
            SWLog.d("\n \nTRACK FROM EACH CONTENT IN QUEUE : \n================================================================================================================\n");
            for (Object lObj : mCurrentUser.getDownloadingQueue())
            {
                if (lObj instanceof SWAlbum)
                {
                    for (SWTrack lTrack : ((SWAlbum)lObj).getTracks())
                    {
                        SWLog.v("-> Album n " + 0 + " :: Track title -> " +lTrack.title);
                    }
                    SWLog.v("----------------------------------------------------------------------------------------------------------------");
                }
                else if (lObj instanceof SWTrackList)
                {
                    for (SWTrack lTrack : ((SWTrackList)lObj).getTracks())
                    {
                        SWLog.v("-> Tracklist n " + 0 + " :: Track title -> " +lTrack.title);
                    }
                    SWLog.v("----------------------------------------------------------------------------------------------------------------");
                }
                else if (lObj instanceof SWFavoriteTracks)
                {
                    for (SWTrack lTrack : ((SWFavoriteTracks)lObj).getTracks())
                    {
                        SWLog.v("-> Favorite tracks n " + 0 + " :: Track title -> " +lTrack.title);
                    }
                    SWLog.v("----------------------------------------------------------------------------------------------------------------");
                }
                else if (lObj instanceof SWCachedContent)
                {
                    for (SWTrack lTrack : ((SWCachedContent)lObj).getTracks())
                    {
                        SWLog.v("-> CachedContent n " + 0 + " :: Track title -> " +lTrack.title);
                    }
                    SWLog.v("----------------------------------------------------------------------------------------------------------------");
                }
            }

        }

        if (mOfflineCoversList != null && mOfflineCoversList.size() > 0)
        {
            SWLog.d("\n \nCOVERS OFFLINE (" + mOfflineCoversList.size() + ") : \n================================================================================================================");
            for (Map.Entry<Long, SWOfflineCoverReference> lEntry : mOfflineCoversList.entrySet())
            {
                SWLog.v("-> " +lEntry.getValue());
            }
        }
        else
        {
            SWLog.d("\n \nCOVERS OFFLINE (0) : \n================================================================================================================\n-> EMPTY\n \n");
        }
    }

    public
    void freezeTrackListById(final long pTrackId)
    {

        // Every freeze or unfreeze is followed by saveUserData, so callers do not save separately.
        mCurrentUser.freezeTracklistById(pTrackId);
        saveUserData();
    }
    public
    void unFreezeTrackListById(final long pTrackId)
    {
        mCurrentUser.unFreezeTrackListById(pTrackId);
        saveUserData();
    }


    /**
     * Counts tracks of the given content that are both referenced for it and present in the
     * offline tracks map. Needs a non-null content with a non-null track list.
     */
    public
    int getCountAvailableTracksForContent(final SWCachedContent pCachedContent)
    {
        int lNbTracks = 0;

        // Check before on ref list
        if (mOfflineTrackReferencesList != null && mOfflineTrackReferencesList.size() > 0)
        {
            List<Long> lTrackIds = new CopyOnWriteArrayList<>();
            // Get each id
            for (SWTrack lTrack : pCachedContent.getTracks())
            {
                lTrackIds.add(lTrack.track_id);
            }

            // Check every
            if (! lTrackIds.isEmpty())
            {
                for (SWOfflineTrackReference lTrackRef : mOfflineTrackReferencesList)
                {
                    // A reference counts only when its content id matches this content's service
                    // id, its track is one of the content's tracks, and that track is in the
                    // offline tracks map. Example: 10 tracks, 7 matching references, 5 of them in
                    // the map gives 5. Returns 0 when there are no references or the content has
                    // no tracks.
                    if (lTrackRef.contentId == pCachedContent.getServiceId() && lTrackIds.contains(lTrackRef.trackId))
                    {
                        // Is track available
                        if (mOfflineTracksList != null && mOfflineTracksList.size() > 0 && mOfflineTracksList.containsKey(lTrackRef.trackId))
                        {
                            lNbTracks++;
                        }
                    }
                }


                if (SWSdk.DEBUG) SWLog.i("Number of offline tracks:  " + lNbTracks);
            }
        }

        return lNbTracks;
    }

    /**
     * Registers a listener for React download events.
     *
     * @param pListener ReactDownloadEvent
     */
    public synchronized void registerReactDownloadEvent(final ReactDownloadEvent pListener)
    {
        Log.d("Marla","Registering registerReactDownloadEvent");
        if (pListener != null)
        {
            // Clean dead references first
            //
            cleanReactDownloadEvent();

            // Check if exists or not
            //
            boolean lIsExisting = false;
            for (WeakReference<ReactDownloadEvent> lReference : mDownloadReactEventCallbacks)
            {
                // Compared by identity, so one instance is registered only once, while equal but
                // distinct instances are each registered.
                if (lReference.get() == pListener)
                {
                    lIsExisting = true;
                    break;
                }
            }

            if (! lIsExisting)
            {
                Log.d("Marla","Registering ReactDownloadEvent");
                // Held weakly so registration does not keep the listener alive; the caller must
                // keep its own reference, otherwise the entry is dropped at the next clean-up.
                WeakReference<ReactDownloadEvent> lRef = new WeakReference<>(pListener);
                mDownloadReactEventCallbacks.add(lRef);
            }
        }
    }

    public synchronized void unregisterReactDownloadEvent(final ReactDownloadEvent pListener) {

        if (pListener == null) return;

        try
        {
            CopyOnWriteArrayList<WeakReference<ReactDownloadEvent>> lDeadListeners = new CopyOnWriteArrayList<>();

            for (WeakReference<ReactDownloadEvent> lWeakReference : mDownloadReactEventCallbacks) {

                // Matches are collected first and removed in one call, so the list is not changed
                // while it is iterated. Unregistering a listener that was never registered does
                // nothing.
                if (lWeakReference.get() == pListener) lDeadListeners.add(lWeakReference);
            }

            mDownloadReactEventCallbacks.removeAll(lDeadListeners);
        }
        catch (Exception lE)
        {
            if (SWSdk.DEBUG) SWLog.e("Catch error in unregisterPlayerEvent: " + lE.toString());
        }
    }

    private synchronized void cleanReactDownloadEvent()
    {
        try
        {
            // Remove dead references
            //
            CopyOnWriteArrayList<WeakReference<ReactDownloadEvent>> lRemoveReferenceList = new CopyOnWriteArrayList<>();
            for (WeakReference<ReactDownloadEvent> lWeakRef : mDownloadReactEventCallbacks)
            {
                // Drops entries that are null or whose listener has been garbage collected.
                if (lWeakRef == null || lWeakRef.get() == null)
                {
                    lRemoveReferenceList.add(lWeakRef);
                }
            }
            mDownloadReactEventCallbacks.removeAll(lRemoveReferenceList);
        }
        catch (Exception lE)
        {
            SWLog.e("Catch error in unregisterDownloadEvent: " + lE.toString());
        }
    }
    private void fireReactDownloadEvent(String eventType, String value, Object content)
    {
        Log.d("Marla","Fire ReactDownloadEvent: " + eventType + "state :"+ value+ " content:" + content);
        cleanDownloadEvent();

        if (mDownloadReactEventCallbacks == null || mDownloadReactEventCallbacks.size() == 0)
        {
            return;
        }

        // Null content produces no event at all, even when listeners are registered.
        if (content == null) return;

        // dispatch to all react download event callbacks
        //
        for (WeakReference<ReactDownloadEvent> lRef : mDownloadReactEventCallbacks)
        {
            if (lRef.get() == null)
            {
                if (SWSdk.DEBUG) SWLog.w("The reference for listener download state is null");
                continue;
            }

            Object lLightMedia = content;

            // Media is replaced by its light event object before dispatch; any other content type
            // is passed as is.
            if (content instanceof SWMedia)
            {
                lLightMedia = ((SWMedia) content).getLightObjectForEvent();
            }

            lRef.get().onDownloadEvent(eventType, value, lLightMedia);

        }

    }


    /**
     * Stores the stat as its JSON string under the current user's id, creating that user's list on
     * first use, and rewrites the whole stats file on every call. Requires a current user on the
     * default manager.
     */
    void addOfflineStats(JSONObject pStatDataToAdd)
    {
        // Create if null
        if (mOfflineStatsList == null)
        {
            mOfflineStatsList = new ConcurrentHashMap<String, List<String>>();
        }

        // Initialize user
        if (!mOfflineStatsList.containsKey(SWOfflineManager.getDefault().getCurrentUser().user_id))
        {
            mOfflineStatsList.put(SWOfflineManager.getDefault().getCurrentUser().user_id, new CopyOnWriteArrayList<String>());
        }

        // Then add data
        try
        {
            mOfflineStatsList.get(SWOfflineManager.getDefault().getCurrentUser().user_id).add(pStatDataToAdd.toString());
        }
        catch (Exception e)
        {
            SWLog.e("addOfflineStats error : " + e.toString());

        }

        // Then save data
        saveOfflineStatsData();
    }
    private synchronized void saveOfflineStatsData()
    {
        // Control
        if (mOfflineStatsList == null)
        {
            return;
        }
        try
        {
            // MODE_PRIVATE without append replaces the file, so every save writes the full map for
            // all users. Relies on the static mContext having been set.
            FileOutputStream lFileOutputStream = this.mContext.openFileOutput("FILE_OFFLINE_STATS.sw", Context.MODE_PRIVATE);
            ObjectOutputStream lObjectOutputStream = new ObjectOutputStream(lFileOutputStream);

            // Write a snapshot copy of the map
            ConcurrentHashMap<String, List<String>> lTempList = new ConcurrentHashMap<String, List<String>>(mOfflineStatsList);
            // Serializing a copy keeps the write from iterating the live map while stats are being
            // added; any failure is only logged, never rethrown.
            lObjectOutputStream.writeObject(lTempList);
            lObjectOutputStream.close();

            SWLog.d("addOfflineStats done : " + lTempList.toString() + " " + "FILE_OFFLINE_STATS.sw");
        }
        catch (ConcurrentModificationException pE)
        {
            SWLog.e(pE.toString());
        }
        catch (Exception e)
        {
            SWLog.e("saveOfflineStatsData : " + e.toString());
        }
    }

    /**
     * Sends stored stats for the current user only; other users' stats stay stored. Returns early
     * when the network state is 0, when not authenticated, or when nothing is stored for this
     * user.
     */
    public void getAndSendOfflineStats()
    {
        // Control
        if (this.getNetworkState() == 0) return;
        if (! this.isAuthenticated()) return;
        if (mOfflineStatsList == null || mOfflineStatsList.size() == 0 || ! mOfflineStatsList.containsKey(mCurrentUser.user_id)) return;


        // Work on a copy of the map
        ConcurrentHashMap<String, List<String>> lTempOfflineStats = new ConcurrentHashMap<String, List<String>>(mOfflineStatsList);

        // The map copy is shallow: this is the same list object held in mOfflineStatsList, so
        // stats added meanwhile are visible through it.
        final int lNbOfStats = lTempOfflineStats.get(mCurrentUser.user_id).size();
        if (lNbOfStats == 0) return;


        List<String> userStatsOffline;

        // Send at most 100 stats per request
        if (lNbOfStats >= 100)
        {
            // Caps one request at 100 stats; subList is a view over the user's stored list, not a
            // separate copy.
            userStatsOffline = lTempOfflineStats.get(mCurrentUser.user_id).subList(0, 100);
        }
        else
        {
            userStatsOffline = lTempOfflineStats.get(mCurrentUser.user_id).subList(0, lNbOfStats);
        }

        // Control
        if (userStatsOffline.size() == 0) return;

        JSONArray lJsonArray = new JSONArray();
        for (String lStatOff : userStatsOffline)
        {
            // Debugging
            if (SWSdk.DEBUG) SWLog.d("Stat parsed: " + lStatOff);

            try
            {
                lJsonArray.put(new JSONObject(lStatOff));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // Control
        if (lJsonArray.length() == 0) return;
        {

            if (SWSdk.DEBUG)
            {
                SWLog.d("=============================================================================================");
                SWLog.d("Nb stats to send: " + lJsonArray.length());
            }

            SWRequestFactory.stats(lJsonArray, new SWWebServiceResult<Boolean>()
            {
                @Override
                public void onResponse(Boolean pResponse, String pResultAsString, SWError pError, Object tag)
                {
                    if (pError != null)
                    {
                        SWLog.e("=============================================================================================");
                        SWLog.e("!!!!!!!!!!!!!!!!!!!!! stats error");
                        SWLog.e("=============================================================================================");
                    }
                    else
                    {
                        if (pResponse == true)
                        {
                            // Only a true response with no error removes the batch; on an error or
                            // false the stats stay stored and are retried on a later call. Stats
                            // that failed to parse as JSON are removed too, because the whole
                            // sublist is passed, not only what was sent.
                            removeOfflineStats(userStatsOffline);
                        }
                    }
                }
            }, "SWOfflineManager");
        }
    }
    /**
     * Each call after a successful send both removes the batch and starts the next one, so 250
     * stored stats go out as 100, 100 and 50 over three requests. The chain ends when the user's
     * list is empty, a request fails, or the network or authentication check fails.
     */
    private void removeOfflineStats(final List<String> pList)
    {
        // Check connection => Already tested before

        // Check user connection
        if (!this.isAuthenticated()) return;

        // Control
        if (mOfflineStatsList == null || mOfflineStatsList.size() == 0 || ! mOfflineStatsList.containsKey(mCurrentUser.user_id) || pList == null || pList.size() == 0) return;


        // Remove current user pending offlines' stats
        mOfflineStatsList.get(mCurrentUser.user_id).removeAll(pList);

        // Check left remaining
        if (mOfflineStatsList.get(mCurrentUser.user_id).size() <= 0)
        {
            // The key is dropped once its list is empty, so the containsKey checks here and in
            // getAndSendOfflineStats end the send chain.
            mOfflineStatsList.remove(mCurrentUser.user_id);
        }


        // Save data
        saveOfflineStatsData();

        // End success => Process next stats packets
        this.getAndSendOfflineStats();
    }
}
