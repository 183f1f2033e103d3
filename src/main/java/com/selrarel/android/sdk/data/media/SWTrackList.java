package com.selrarel.android.sdk.data.media;

import android.util.Log;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.selrarel.android.sdk.core.SWConfigManager;
import com.selrarel.android.sdk.core.SWRequestFactory;
import com.selrarel.android.sdk.data.SWCoverSize;
import com.selrarel.android.sdk.tools.SWUtils;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link SWTrackList} is the main Tracklist class, managing a list of {@link SWTrack}
 *
 */
public class SWTrackList implements Serializable, SWMedia {

    @SuppressWarnings("unused")
    private static final long serialVersionUID = -1887524345633121736L;

    /* Different Cover sizes */
    public String cover_small;
    public String cover_medium;
    public String cover_large;
    public String cover_extra_large;
    /* */

    public long tracklist_id;
    public String title;
    public String start_date;
    public String end_date;
    public boolean is_public;
    public String id_user;

    public int nb_tracks;
    public int type_id;
    public String type_name;
    public String type_slug;
    public int item_type_id;
    public String item_type_name;

    public String json;

    private CopyOnWriteArrayList<SWTrack> mTracks;
    public List<SWTrackList> lists;

    public CopyOnWriteArrayList<SWTrack> getTracks() {
        return mTracks;
    }

    /**
     * The track list is replaced before the JSON is touched, so it holds even when the JSON update
     * fails and is only logged. The tracks are written as objects into tracks.items, where the
     * JSON constructor reads them.
     */
    public void setTracks(CopyOnWriteArrayList<SWTrack> pTracks) {
        this.mTracks = pTracks;

        try {
            JSONObject lJsonObject = new JSONObject(this.json);
            if (lJsonObject.has("tracks") && lJsonObject.optJSONObject("tracks") != null) {
                CopyOnWriteArrayList<JSONObject> lTracks = new CopyOnWriteArrayList<>();
                for (SWTrack track : this.mTracks) {
                    lTracks.add(new JSONObject(track.json));
                }

                JSONArray lTracksJson = new JSONArray(lTracks);
                lJsonObject.getJSONObject("tracks").put("items", lTracksJson);

                this.json = lJsonObject.toString();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public WritableMap getLightObjectForEvent() {
        WritableMap result = new WritableNativeMap();
        result.putDouble("tracklist_id", tracklist_id);

        return result;
    }

    /**
     * This method returns the current cover of the tracklist, of type medium.
     * @return the cover of the tracklist, of type medium.
     */
    @Override
    public String getCover() {
        return this.cover_medium;
    }

    /**
     * Creates a map of the tracklist and its tracks for event sending.
     *
     * @return a {@link WritableMap}.
     */
    @Override
    public WritableMap toWritableMap() {
        WritableMap result = new WritableNativeMap();

        result.putDouble("id", tracklist_id);
        result.putArray("tracks", tracksToWritableArray());

        return result;
    }

    /**
     * Gives an empty array, not null, when there are no tracks.
     */
    private WritableArray tracksToWritableArray() {
        WritableArray result = new WritableNativeArray();
        CopyOnWriteArrayList<SWTrack> lTracks = getTracks();
        if (lTracks != null) {
            for (SWTrack track : lTracks) {
                result.pushMap(track.toWritableMap());
            }
        }

        return result;
    }

    /**
     * Parses the JSON for tracklist information.
     *
     * @param pJson the json to parse.
     */
    public SWTrackList(final String pJson) {

        JSONObject lJsonInit = null;
        try {
            // An empty input leaves json null. The JSONObject constructor then throws, and every
            // field keeps its default.
            if (!SWUtils.isStringEmpty(pJson)) {
                json = pJson;
            }

            lJsonInit = new JSONObject(pJson);

            tracklist_id = lJsonInit.optLong("id");

            // The title comes from metadata.title. It falls back to "" when metadata is missing or
            // not an object.
            if (lJsonInit.has("metadata") && lJsonInit.optJSONObject("metadata") != null) {
                title = lJsonInit.optJSONObject("metadata").optString("title");
            } else {
                title = "";
            }

            start_date = lJsonInit.optString("start_date");
            is_public = lJsonInit.optBoolean("public");

            // When both counts are present, nb_tracks wins because it is read second.
            if (lJsonInit.has("nb_items")) {
                nb_tracks = lJsonInit.optInt("nb_items");
            }
            if (lJsonInit.has("nb_tracks")) {
                nb_tracks = lJsonInit.optInt("nb_tracks");
            }

            final String cPath = String.format(SWConfigManager.getInstance().getEndpoint("getTracklistCover"),
                    tracklist_id);

            // Generates sizes
            final String cEnd = "https://" + SWRequestFactory.getWsBaseURL() + cPath;
            // Widths are 800, 600, 400 and 200 for extra large down to small. All four point at
            // the same tracklist cover endpoint.
            cover_extra_large = cEnd + "?width=800";
            cover_large = cEnd + "?width=600";
            cover_medium = cEnd + "?width=400";
            cover_small = cEnd + "?width=200";

            Log.d("Robin", "COVER url generated cover_small " + cover_small);

            // Add language if needed
            if(SWRequestFactory.sLanguage != null) {
                // "&" is correct because each URL already has "?width=". E.g. language "en" turns
                // a medium URL ending "?width=400" into "?width=400&lang=en".
                cover_extra_large += "&lang=" + SWRequestFactory.sLanguage;
                cover_large += "&lang=" + SWRequestFactory.sLanguage;
                cover_medium += "&lang=" + SWRequestFactory.sLanguage;
                cover_small += "&lang=" + SWRequestFactory.sLanguage;

                Log.d("Robin", "cover tracklist with language:" + cover_extra_large);
            }


            // Add sizes
            lJsonInit.putOpt("covers", new JSONObject());
            lJsonInit.putOpt("default_covers", new JSONObject());

            lJsonInit.getJSONObject("covers").put("small", cover_small);
            lJsonInit.getJSONObject("covers").put("medium", cover_medium);
            lJsonInit.getJSONObject("covers").put("large", cover_large);
            lJsonInit.getJSONObject("covers").put("extralarge", cover_extra_large);

            lJsonInit.getJSONObject("default_covers").put("small", cover_small);
            lJsonInit.getJSONObject("default_covers").put("medium", cover_medium);
            lJsonInit.getJSONObject("default_covers").put("large", cover_large);
            lJsonInit.getJSONObject("default_covers").put("extralarge", cover_extra_large);

            if((lJsonInit.has("type")) && (lJsonInit.optJSONObject("type") != null)) {
                type_id = lJsonInit.optJSONObject("type").optInt("id");
                type_name = lJsonInit.optJSONObject("type").optString("name");
                type_slug = lJsonInit.optJSONObject("type").optString("slug");

                if((lJsonInit.optJSONObject("type").optJSONObject("item_type") != null)) {
                    item_type_id = lJsonInit.optJSONObject("type").optJSONObject("item_type").optInt("id");
                    item_type_name = lJsonInit.optJSONObject("type").optJSONObject("item_type").optString("name");
                }
            }

            // mTracks stays null when tracks is absent, not an object, or has no items.
            if (lJsonInit.has("tracks")) {

                if (lJsonInit.optJSONObject("tracks") != null) {

                    final JSONArray lTab = lJsonInit.optJSONObject("tracks").optJSONArray("items");
                    final int cLen = lTab != null ? lTab.length() : 0;

                    if (cLen > 0) {
                        mTracks = new CopyOnWriteArrayList<SWTrack>();

                        for (int i = 0; i < cLen; i++) {
                            // Each track constructor starts its own cover redirection task, so a
                            // list of n tracks starts n tasks.
                            final SWTrack cTrack = new SWTrack(String.valueOf(lTab.optJSONObject(i)));
                            mTracks.add(cTrack);
                        }
                    }
                }
            }

            // Nested tracklists
            if (lJsonInit.has("lists") && lJsonInit.optJSONObject("lists") != null) {
                // Nested tracklists are parsed by this same constructor recursively. lists stays
                // null when there are none or lists has no items array.
                final JSONArray lTab = lJsonInit.optJSONObject("lists").optJSONArray("items");
                final int cLen = lTab != null ? lTab.length() : 0;
                if (cLen > 0) {
                    lists = new CopyOnWriteArrayList<>();

                    for (int i = 0; i < cLen; i++) {
                        final SWTrackList cFolder = new SWTrackList(String.valueOf(lTab.optJSONObject(i)));
                        lists.add(cFolder);
                    }
                }
            }

            // These are read last, so a JSONException earlier in parsing leaves id_user and
            // end_date null.
            id_user = lJsonInit.optString("id_user");
            end_date = lJsonInit.optString("end_date");

        } catch (JSONException ignored) {}
    }

    @Override
    public String toString() {
        return "[" + this.getClass().getSimpleName()
                + " description => tracklist_id:"
                + this.tracklist_id + ", title:" + this.title + ", is_public:"
                + this.is_public + ", id_user:" + this.id_user + "]";
    }

    @Override
    public boolean equals(Object pObject) {
        if (pObject == null) {
            return false;
        }

        if (this == pObject) {
            return true;
        }
        if (getClass() != pObject.getClass()) {
            return false;
        }

        SWTrackList lTrackList = (SWTrackList) pObject;

        // Identity is tracklist_id alone, whatever the title, covers or tracks.
        if (lTrackList.tracklist_id == this.tracklist_id) {
            return true;
        }

        return false;
    }

    /**
     * Built from tracklist_id, as equals is, so equal tracklists hash alike.
     */
    @Override
    public int hashCode() {
        return (int) (tracklist_id ^ (tracklist_id >>> 32));
    }

    /**
     * This method allows to rename a tracklist (playlist, album, folder, etc.).
     *
     * @param pTitle the new title of the tracklist.
     */
    public void setTitle(String pTitle) {

        // Null or empty titles are ignored, and neither the field nor the JSON changes.
        if (SWUtils.isStringEmpty(pTitle)) {
            return;
        }

        // Update internal title
        this.title = pTitle;

        // Update json
        try {
            // The field above is already updated, so a JSON failure here leaves the two out of
            // step. The title goes into metadata.title, where the JSON constructor reads it.
            JSONObject lJsonObject = new JSONObject(this.json);
            if (lJsonObject.optJSONObject("metadata") == null) lJsonObject.put("metadata", new JSONObject());
            lJsonObject.getJSONObject("metadata").put("title", pTitle);
            this.json = lJsonObject.toString();

        } catch (JSONException ignored) {}
    }

    /**
     * This method allows to set a cover to the tracklist.<br/>
     * <br/>
     * If pCover is empty or pSize is null, then the cover isn't updated.
     *
     * @param pCover the cover to set.
     * @param pSize  the size of the cover.
     * @return the old cover.
     */
    public String setCoverWithSize(String pCover, SWCoverSize pSize) {
        // Returns null when nothing is updated. The returned old cover may itself be null if that
        // size was never set.
        if (!SWUtils.isStringEmpty(pCover) && pSize != null) {
            String lOldCover = null;

            // Update internal cover
            switch (pSize)
            {
                case SMALL:
                    lOldCover = this.cover_small;
                    this.cover_small = pCover;
                    break;

                case MEDIUM:
                    lOldCover = this.cover_medium;
                    this.cover_medium = pCover;
                    break;

                case LARGE:
                    lOldCover = this.cover_large;
                    this.cover_large = pCover;
                    break;

                case EXTRALARGE:
                    lOldCover = this.cover_extra_large;
                    this.cover_extra_large = pCover;
                    break;
            }

            // Update json
            try {
                JSONObject lJsonObject = new JSONObject(this.json);

                JSONObject lJsonObjectRoot = null;

                // covers is preferred, and default_covers is used only when covers is missing or
                // not an object.
                if (lJsonObject.has("covers")) {
                    lJsonObjectRoot = lJsonObject.optJSONObject("covers");
                }

                if (lJsonObjectRoot == null && lJsonObject.has("default_covers")) {
                    lJsonObjectRoot = lJsonObject.optJSONObject("default_covers");
                }

                if (lJsonObjectRoot != null) {
                    // The key is the enum name lowercased, e.g. EXTRALARGE gives "extralarge",
                    // matching the keys written by the constructor.
                    lJsonObjectRoot.put(pSize.toString().toLowerCase(), pCover);
                }

                this.json = lJsonObject.toString();

            } catch (JSONException ignored) {}

            return lOldCover;
        }

        return null;
    }

    /**
     * Gets tracklist id.
     *
     * @return the tracklist id.
     */
    @Override
    public Long getId() {
        return tracklist_id;
    }
}
