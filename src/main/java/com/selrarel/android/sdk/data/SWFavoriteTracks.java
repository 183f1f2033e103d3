package com.selrarel.android.sdk.data;

import com.selrarel.android.sdk.core.SWOfflineManager;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.tools.SWModelUtils;
import com.selrarel.android.sdk.tools.SWUtils;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Favorites of the current user. id_generated_from_uuid stays 0 when no user is logged in.
 */
public class SWFavoriteTracks implements Serializable {
  private static final long serialVersionUID = 1178763882196611165L;
  public long id_generated_from_uuid;
  public int nb_tracks;
  public String json;
  private CopyOnWriteArrayList<SWTrack> mTracks;

  public CopyOnWriteArrayList<SWTrack> getTracks() {
    return mTracks;
  }

  /**
   * tracks must not be null. nb_tracks is reset from its size.
   */
  public void setTracks(CopyOnWriteArrayList<SWTrack> tracks) {
    this.mTracks = tracks;
    nb_tracks = tracks.size();
  }

  /**
   * Needs mTracks to be non-null, which the string constructor does not ensure.
   */
  public void addTrack(SWTrack track) {
    this.mTracks.add(track);
    nb_tracks = mTracks.size();
  }

  /**
   * nb_tracks comes from "count_item", not from the parsed items, so the two can differ. mTracks
   * stays null when "items" is absent, not an array or empty, and a parse error leaves every field
   * at its default.
   */
  public SWFavoriteTracks(final String favorite) {
    try {
      if (!SWUtils.isStringEmpty(favorite)) json = favorite;

      JSONObject jsonObject = new JSONObject(favorite);
      if (SWOfflineManager.getDefault()
        .getCurrentUser() != null) {
        this.id_generated_from_uuid = SWModelUtils.generateUniqueId(
          SWOfflineManager.getDefault()
            .getCurrentUser().user_id);
      }

      if (jsonObject.has("count_item")) {
        this.nb_tracks = jsonObject.optInt("count_item");
      }

      if (jsonObject.optJSONArray("items") != null) {
        JSONArray itemArray =
          jsonObject.optJSONArray("items");
        int itemsCount = itemArray.length();

        if (itemsCount > 0) {
          mTracks = new CopyOnWriteArrayList<SWTrack>();
          for (int i = 0; i < itemsCount; i++) {
            // Each item is passed on as JSON text. A non-object entry becomes the text "null".
            SWTrack track =
              new SWTrack(String.valueOf(itemArray.optJSONObject(i)));
            mTracks.add(track);
          }
        }
      }
    } catch (JSONException e) {
    }
  }

  /**
   * Copies the given list. A null list yields an empty one with nb_tracks 0.
   */
  public SWFavoriteTracks(@Nullable List<SWTrack> tracks) {
    if (SWOfflineManager.getDefault()
      .getCurrentUser() != null) {
      this.id_generated_from_uuid = SWModelUtils.generateUniqueId(
        SWOfflineManager.getDefault()
          .getCurrentUser().user_id);
    }
    if (tracks != null) {
      nb_tracks = tracks.size();
      mTracks = new CopyOnWriteArrayList<SWTrack>(tracks);
    } else {
      nb_tracks = 0;
      mTracks = new CopyOnWriteArrayList<SWTrack>();
    }
  }

  @Override public String toString() {
    if (mTracks != null) return "[" + this.getClass()
      .getSimpleName()
      + " description => id_generated_from_uuid:"
      + id_generated_from_uuid
      + ", nb tracks:"
      + mTracks.size()
      + "]";
    else return "[" + this.getClass()
      .getSimpleName()
      + " description => id_generated_from_uuid:"
      + id_generated_from_uuid
      + ", nb tracks:"
      + 0
      + "]";
  }

  /**
   * Equal when id and nb_tracks match and every track of o is contained in this. Order and
   * duplicates are ignored, and a null track list counts as an empty one.
   */
  @Override public boolean equals(Object o) {
    if (o == null) {
      return false;
    }
    if (this == o) {
      return true;
    }
    if (getClass() != o.getClass()) {
      return false;
    }
    SWFavoriteTracks favoriteTracks = (SWFavoriteTracks) o;
    if (!(favoriteTracks.id_generated_from_uuid == this.id_generated_from_uuid
      && favoriteTracks.nb_tracks == this.nb_tracks)) {

      return false;
    }

    if (favoriteTracks.getTracks() == null) {
      return true;
    }
    for (SWTrack track : favoriteTracks.getTracks()) {
      if (this.getTracks() == null || !this.getTracks()
        .contains(track)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Built from what equals compares first (id and nb_tracks), so equal favorites hash alike.
   */
  @Override public int hashCode() {
    return 31 * (int) (id_generated_from_uuid ^ (id_generated_from_uuid >>> 32)) + nb_tracks;
  }
}
