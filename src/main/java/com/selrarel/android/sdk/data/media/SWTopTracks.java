/*
 * Stores a user's top tracks, built either from a list of tracks or from a JSON response. Its id
 * comes from the current user's user_id through SWModelUtils.generateUniqueId, so any two
 * instances made for the same user are equal. SWUser stores one of them as its offline top tracks.
 */
package com.selrarel.android.sdk.data.media;

import com.selrarel.android.sdk.core.SWOfflineManager;
import com.selrarel.android.sdk.tools.SWModelUtils;
import com.selrarel.android.sdk.tools.SWUtils;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SWTopTracks implements Serializable {

    //------------------------------------------------------------------
    // Members
    //------------------------------------------------------------------
    public String json;
    /**
     * Stays 0 when no current user exists at construction, so all such instances are equal to each
     * other.
     */
    public long id_generated_from_uuid;
    /**
     * After JSON parsing this is count_item, which can differ from the number of items parsed; the
     * list constructor and setTracks set it to the list's size.
     */
    private int nb_tracks;
    private CopyOnWriteArrayList<SWTrack> mTracks;

    public CopyOnWriteArrayList<SWTrack> getTracks() { return mTracks; }
    public void setTracks(CopyOnWriteArrayList<SWTrack> tracks) {
        mTracks = tracks;
        // Keeps nb_tracks equal to the new list's size.
        nb_tracks = tracks.size();
    }

    public int getNb_tracks() {
        return nb_tracks;
    }

    //------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------
    public SWTopTracks(@Nullable final List<SWTrack> tracks) {
        if (SWOfflineManager.getDefault().getCurrentUser() != null)
            this.id_generated_from_uuid = SWModelUtils.generateUniqueId(SWOfflineManager.getDefault().getCurrentUser().user_id);

        if (tracks != null) {
            nb_tracks = tracks.size();
            // Copies the given list, so later changes to the caller's list do not reach this
            // object.
            mTracks = new CopyOnWriteArrayList<>(tracks);
        } else {
            nb_tracks = 0;
            mTracks = new CopyOnWriteArrayList<>();
        }
    }

    public SWTopTracks(String json) {
        super();

        try {
            if (!SWUtils.isStringEmpty(json))
                this.json = json;
            // Object top tracks
            JSONObject objectTopTracks = new JSONObject(json);

            if (SWOfflineManager.getDefault().getCurrentUser() != null)
                this.id_generated_from_uuid = SWModelUtils.generateUniqueId(SWOfflineManager.getDefault().getCurrentUser().user_id);
            // Without count_item, nb_tracks stays 0 even when items are present.
            if (objectTopTracks.has("count_item"))
                nb_tracks = objectTopTracks.optInt("count_item");

            // Object tracks
            if (objectTopTracks.has("items")) {
                JSONArray tracks = objectTopTracks.optJSONArray("items");

                int count = tracks.length();
                // An empty items array leaves mTracks null here, while the list constructor always
                // creates a list; toString handles both cases.
                if (count > 0) {
                    mTracks = new CopyOnWriteArrayList<>();
                    for (int i = 0 ; i < count; i++) {
                        SWTrack track = new SWTrack(String.valueOf(tracks.optJSONObject(i)));
                        mTracks.add(track);
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    //------------------------------------------------------------------
    // Public Methods
    //------------------------------------------------------------------
    @Override
    public String toString() {
        if (mTracks != null)
            return "[" + this.getClass().getSimpleName() + " description => id_generated_from_uuid:" + id_generated_from_uuid + ", nb tracks:" + mTracks.size() + "]";
        else
            return "[" + this.getClass().getSimpleName() + " description => id_generated_from_uuid:" + id_generated_from_uuid + ", nb tracks:0]";
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (this == o) return true;
        if (this.getClass() != o.getClass()) return false;

        // Only the generated id is compared; the tracks are ignored.
        long otherItemId = ((SWTopTracks) o).id_generated_from_uuid;
        if (otherItemId == this.id_generated_from_uuid) {
            return true;
        } else {
            return false;
        }
    }
}
