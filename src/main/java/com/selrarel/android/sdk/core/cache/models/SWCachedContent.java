package com.selrarel.android.sdk.core.cache.models;

import com.selrarel.android.sdk.core.SWConfigManager;
import com.selrarel.android.sdk.data.SWFavoriteTracks;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;
import com.selrarel.android.sdk.tools.SWModelUtils;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing cached content such as tracks, tracklists and albums.
 */
public class SWCachedContent implements Serializable {

    // The value computed for the class before hashCode was added, so stored users still read back.
    private static final long serialVersionUID = 3460316422147981301L;

    /**
     * Holds an album, tracklist or favorite-tracks object; setContent stores only these three
     * types, while the typed constructors assign it directly.
     */
    private Object mContent;
    private long mServiceId;
    private SWCachedContentCallType mCallType;

    /**
     * maxCachedTracks caps the cached window built by the playqueue controller. Reaching
     * minCachedTracksBeforeRefresh or fewer tracks triggers a download. isTemporaryCached chooses
     * the offline delete path and whether dropped tracks are deleted from offline storage.
     */
    public int maxCachedTracks = 10;
    public int minCachedTracksBeforeRefresh = 5;
    public boolean isTemporaryCached = true;

    /**
     * Constructor.
     *
     * @param serviceId Cached content id
     * @param type      Type of cached content ({@link SWCachedContentCallType}
     */
    public SWCachedContent(long serviceId, SWCachedContentCallType type) {
    	mServiceId = serviceId;
        mCallType = type;
    }

    /**
     * Copies ids, limits and flags. The content object itself is shared by reference, so track
     * changes made through either instance are seen by both.
     */
    public SWCachedContent(SWCachedContent other) {
        mServiceId = other.getServiceId();
        mCallType = other.getCallType();
        this.maxCachedTracks = other.maxCachedTracks;
        this.minCachedTracksBeforeRefresh = other.minCachedTracksBeforeRefresh;
        this.isTemporaryCached = other.isTemporaryCached;
        this.mContent = other.getContent();
    }

    public long getServiceId() {
        return mServiceId;
    }

    public SWCachedContentCallType getCallType() {
        return mCallType;
    }

    public Object getContent() {
        return mContent;
    }

    /**
     * A content of any other type leaves mContent unchanged, but its own track list is still
     * replaced below.
     */
    public void setContent(Object content) {
        // return value is intentionally unused
        this.getTracks();

        if (content instanceof SWAlbum ||
            content instanceof SWFavoriteTracks ||
            content instanceof SWTrackList) {
            mContent = content;
        }

        if (content != null) {
            List<SWTrack> tracks = SWModelUtils.getContentTracks(content);

            // A missing track list is replaced by an empty list rather than passed on as null.
            if (tracks == null) {
                tracks = new CopyOnWriteArrayList<SWTrack>();
            }

            // copying tracks, because original can be cleared, but copy not
            CopyOnWriteArrayList<SWTrack> tracksCopy = new CopyOnWriteArrayList<SWTrack>();
            tracksCopy.addAll(tracks);
            SWModelUtils.setTracksForContent(tracksCopy, content);
        }
    }

    public SWCachedContent(SWAlbum album) {
        this(album.album_id, SWCachedContentCallType.Album);
        mContent = album;
    }

    public SWCachedContent(SWTrackList tracklist) {
        this(tracklist.tracklist_id, SWCachedContentCallType.Tracklist);
        mContent = tracklist;
    }

    public SWCachedContent(SWFavoriteTracks favoritetracks) {
        // Favorite tracks have no service id, so 0 is used. Because equals compares only id and
        // call type, all favorite-tracks contents count as the same entry.
        this(0, SWCachedContentCallType.FavoriteTracks);
        mContent = favoritetracks;
    }

    /**
     * Album and tracklist endpoints are format strings filled with the service id; the favorites
     * endpoint takes none. Every call type other than Album and FavoriteTracks uses the tracklist
     * endpoint.
     */
    public String getServicePath() {
        switch (mCallType) {
            case Album:
                return String.format(SWConfigManager.getInstance().getEndpoint("cachedGetAlbum"), mServiceId);
            case FavoriteTracks:
                return SWConfigManager.getInstance().getEndpoint("cachedGetFavoritetracks");
            default:
                return String.format(SWConfigManager.getInstance().getEndpoint("cachedGetTracklist"), mServiceId);
        }
    }

    /**
     * Getter for tracks in cache content object.
     *
     * @return List of tracks
     */
    public List<SWTrack> getTracks() {
        if (mContent != null && SWModelUtils.getContentTracks(mContent) != null) {
            return SWModelUtils.getContentTracks(mContent);
        } else {
            // Without content, or with a content whose track list is null, an empty list is
            // returned instead of null.
            return new CopyOnWriteArrayList<SWTrack>();
        }
    }

    /**
     * Setter for tracks in cache content object.
     *
     * @param tracks List of tracks
     */
    public void setTracks(List<SWTrack> tracks) {
        // Ignored when no content is set, so tracks cannot exist without a content object.
        if (mContent == null) {
            return;
        }
        SWModelUtils.setTracksForContent(tracks, mContent);
    }

    /**
     * Method used to add tracks to content.
     *
     * @param tracks List of tracks
     */
    public void addTracks(List<SWTrack> tracks) {
        if (mContent == null) {
            return;
        }
        List<SWTrack> list = getTracks();
        list.addAll(tracks);

        if (list.size() > 0 && maxCachedTracks < list.size()) {
            list.subList(maxCachedTracks, list.size()).clear();
        }

        setTracks(list);
    }

    /**
     * Check if there is need to download new set of tracks.
     *
     * @return boolean indicator if we need to download more tracks.
     */
    public boolean needToDownloadMoreTracks() {
        // Uses "or equal": with the default of 5, a content holding exactly five tracks already
        // asks for more.
        return getTracks().size() <= minCachedTracksBeforeRefresh;
    }

    /**
     * On a JSON error the trace is printed and the partly filled object is still returned.
     * "content" is an empty object when there is no content or its JSON is null.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            json.put("serviceId", mServiceId);
            json.put("callType", mCallType);
            json.put("maxCachedTracks", maxCachedTracks);
            json.put("minCachedTracksBeforeRefresh", minCachedTracksBeforeRefresh);
            json.put("isTemporaryCached", isTemporaryCached);

            JSONObject jsonContent = new JSONObject();
            if (mContent != null) {
                String c = SWModelUtils.getContentJson(mContent);
                if (c != null) {
                    jsonContent = new JSONObject(c);
                }
            }
            json.put("content", jsonContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public String toString() {
        // Both titles print as null when there are no tracks.
        String firsttrack = null, endtrack = null;
        if (getTracks() != null && getTracks().size() > 0) {
            firsttrack = getTracks().get(0).title;
            endtrack = getTracks().get(getTracks().size() - 1).title;
        }

        String result = "[" + getClass().getSimpleName() +
                " description => servicePath:" + getServicePath() +
                ", isTemporary: " + isTemporaryCached +
                ", tracks:" +
                firsttrack + "..." +
                endtrack + "]";

        return result;
    }

    /**
     * Only the service id and call type decide equality. Tracks, limits and the temporary flag are
     * ignored.
     */
    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == null) return false;
        if (this == otherObject) return true;
        if (getClass() != otherObject.getClass()) return false;

        SWCachedContent that = (SWCachedContent) otherObject;

        return ((that.getServiceId() == this.getServiceId()) && (that.getCallType() == this.getCallType()));
    }

    /**
     * Built from the service id and call type only, as equals is.
     */
    @Override
    public int hashCode() {
        return 31 * (int) (mServiceId ^ (mServiceId >>> 32)) + (mCallType != null ? mCallType.hashCode() : 0);
    }

}
