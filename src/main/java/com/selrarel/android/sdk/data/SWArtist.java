package com.selrarel.android.sdk.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One artist object of a track or album JSON. Serializable, since tracks and albums are saved
 * with their artists.
 */
public class SWArtist implements Serializable {
  private static final long serialVersionUID = -2093784655150348117L;
  public long artist_id;
  public String name;

  /**
   * A missing "id" gives 0 and a missing "name" gives "". A parse error leaves artist_id 0 and
   * name null.
   */
  public SWArtist(final String artist) {
    try {
      JSONObject jsonObject = new JSONObject(artist);
      this.artist_id = jsonObject.optLong("id");
      this.name = jsonObject.optString("name");
    } catch (JSONException e) {
    }
  }
}
