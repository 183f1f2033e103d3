/*
 * Parses album JSON into public fields and keeps the raw string, so the album can be rebuilt or
 * saved later. toWritableMap and getLightObjectForEvent turn it into React Native maps to send
 * over the bridge. setTracks replaces the track list and rewrites tracks.items inside json, so the
 * string and the list stay in step. Albums are equal when album_id matches, and SWUser's offline
 * lists use this to find and replace albums.
 */
package com.selrarel.android.sdk.data.media;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.selrarel.android.sdk.data.SWArtist;
import com.selrarel.android.sdk.data.SWLabel;
import com.selrarel.android.sdk.tools.SWUtils;

import java.io.Serializable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SWAlbum implements Serializable, SWMedia {

    //------------------------------------------------------------------
    // Constants
    //------------------------------------------------------------------
    private static final long serialVersionUID = -7649703315041418752L;

    //------------------------------------------------------------------
    // Members
    //------------------------------------------------------------------
    public String json;
    /**
     * Boxed so an album can have no id; the JSON constructor always sets a number (0 when "id" is
     * missing), so null comes only from other assignments.
     */
    public Long album_id;
    public String title;
    public String subtitle;
    public int nb_tracks;
    public int duration;
    public SWLabel label;
    public String type;
    public String cover_small;
    public String cover_medium;
    public String cover_large;
    public String cover_extra_large;
    public String icpn;
    public boolean right_download;
    public boolean right_stream;
    public boolean right_offline;
    /**
     * Null until tracks are parsed or set; the JSON constructor leaves it null when items is
     * missing or empty.
     */
    private CopyOnWriteArrayList<SWTrack> mTracks;
    /**
     * Like mTracks, stays null when the JSON has no artists or an empty array.
     */
    public CopyOnWriteArrayList<SWArtist> artists;

    public CopyOnWriteArrayList<SWTrack> getTracks() { return mTracks; }

    /**
     * mTracks is assigned before the JSON is parsed, so the list is replaced even if updating json
     * fails. A JSONException is only printed. The tracks are written as objects into tracks.items,
     * where the JSON constructor reads them.
     */
    public void setTracks(CopyOnWriteArrayList<SWTrack> tracks) {
        mTracks = tracks;

        try {
            // Reparses the stored string; a null or invalid json throws here, leaving only mTracks
            // updated.
            JSONObject objectJson = new JSONObject(json);
            // The json is rewritten only when it already has a tracks object; without one the
            // string keeps no track list.
            if (objectJson.has("tracks") && objectJson.optJSONObject("tracks") != null) {
                CopyOnWriteArrayList<JSONObject> tracksJson = new CopyOnWriteArrayList<>();

                for (SWTrack track: tracks) {
                    // Each track's own json is parsed, so every track must carry valid JSON or the
                    // loop stops at the exception with json unchanged.
                    tracksJson.add(new JSONObject(track.json));
                }

                objectJson.getJSONObject("tracks").put("items", new JSONArray(tracksJson));
                json = objectJson.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //------------------------------------------------------------------
    // Override SWMedia Methods
    //------------------------------------------------------------------
    @Override
    public WritableMap getLightObjectForEvent() {
        WritableMap itemMap = new WritableNativeMap();
        // Bridge maps have no long type, so the id is unboxed and sent as a double.
        itemMap.putDouble("album_id", album_id);

        return itemMap;
    }

    @Override
    public WritableMap toWritableMap() {
        WritableMap itemMap = new WritableNativeMap();
        itemMap.putDouble("id", album_id);
        // Requires tracks to be set, since tracksToWritableArray iterates getTracks() without a
        // null check.
        itemMap.putArray("tracks", tracksToWritableArray());

        return itemMap;
    }

    /**
     * Converts each track with its own toWritableMap, keeping the list order.
     */
    private WritableArray tracksToWritableArray() {
        WritableArray itemArray = new WritableNativeArray();

        for (SWTrack track: getTracks()) {
            itemArray.pushMap(track.toWritableMap());
        }

        return itemArray;
    }

    //------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------
    public SWAlbum(Long pAlbumId, String pTitle) {
        super();

        album_id = pAlbumId;
        title = pTitle;
    }

    public SWAlbum(String json) {
        super();

        try {
            if (!SWUtils.isStringEmpty(json))
                this.json = json;
            // Object album
            JSONObject objectAlbum = new JSONObject(json);

            // optLong, optString and optInt give 0, an empty string or 0 for missing keys, so
            // absent fields do not throw.
            album_id = objectAlbum.optLong("id");
            title = objectAlbum.optString("title");
            subtitle = objectAlbum.optString("subtitle");
            icpn = objectAlbum.optString("icpn");
            type = objectAlbum.optString("type");
            duration = objectAlbum.optInt("duration");
            if (objectAlbum.has("covers") && objectAlbum.optJSONObject("covers") != null) {
                cover_small  = objectAlbum.optJSONObject("covers").optString("small");
                cover_medium = objectAlbum.optJSONObject("covers").optString("medium");
                cover_large  = objectAlbum.optJSONObject("covers").optString("large");
                // The JSON key is "extralarge", with no underscore.
                cover_extra_large  = objectAlbum.optJSONObject("covers").optString("extralarge");
            }
            nb_tracks = objectAlbum.optInt("nb_tracks");
            // Without a rights object all three rights stay false.
            if (objectAlbum.has("rights") && objectAlbum.optJSONObject("rights") != null) {
                right_download = objectAlbum.optJSONObject("rights").optBoolean("download");
                right_stream = objectAlbum.optJSONObject("rights").optBoolean("stream");
                right_offline = objectAlbum.optJSONObject("rights").optBoolean("offline");
            }
            if (objectAlbum.has("label") && objectAlbum.optJSONObject("label") != null)
                label = new SWLabel(String.valueOf(objectAlbum.optJSONObject("label")));

            // Object tracks
            if (objectAlbum.has("tracks") && objectAlbum.optJSONObject("tracks") != null &&
                    objectAlbum.optJSONObject("tracks").has("items")  && objectAlbum.optJSONObject("tracks").optJSONArray("items") != null) {
                JSONArray tracks = objectAlbum.optJSONObject("tracks").optJSONArray("items");

                int count = tracks.length();
                if (count > 0) {
                    mTracks = new CopyOnWriteArrayList<>();
                    for (int i = 0 ; i < count; i++) {
                        // Each item is turned back into a string and parsed by SWTrack, which
                        // keeps its own json for setTracks to reuse.
                        SWTrack track = new SWTrack(String.valueOf(tracks.optJSONObject(i)));
                        mTracks.add(track);
                    }
                }
            }

            // Object artists
            if (objectAlbum.has("artists") && objectAlbum.optJSONArray("artists") != null) {
                JSONArray artistItems = objectAlbum.optJSONArray("artists");

                int count = artistItems.length();
                if (count > 0) {
                    artists = new CopyOnWriteArrayList<>();
                    for (int i = 0 ; i < count; i++) {
                        SWArtist artist = new SWArtist(String.valueOf(artistItems.optJSONObject(i)));
                        artists.add(artist);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //------------------------------------------------------------------
    // Public Methods
    //------------------------------------------------------------------
    @Override
    public String toString() {
        return "[" + this.getClass().getSimpleName() + " description => album_id:" + album_id + ", title:" + title + ", subtitle:" + subtitle + ", nb_tracks:" + nb_tracks + "]";
    }

    @Override
    public boolean equals(Object o) {
        // Two albums whose ids are both null are equal, which matches hashCode giving 0 for both.
        if (o == null) return false;
        if (this == o) return true;
        if (this.getClass() != o.getClass()) return false;

        Long otherItemId = ((SWAlbum) o).album_id;
        if (otherItemId == null) {
            return this.album_id == null;
        } else if (otherItemId.equals(this.album_id)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Built from album_id, as equals is, so equal albums hash alike.
     */
    @Override
    public int hashCode() {
        return album_id != null ? album_id.hashCode() : 0;
    }

    @Override
    public Long getId() {
        return album_id;
    }

    @Override
    public String getCover() {
        // The medium cover is used as the default cover.
        return cover_medium;
    }
}
