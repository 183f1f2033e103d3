/*
 * Parses a genre JSON string into genre_id and title, and keeps the raw text in json when it is
 * non-empty. A parse error is swallowed and leaves the fields at their defaults. Two genres are
 * equal when they have the same genre_id.
 */
package com.selrarel.android.sdk.data;

import com.selrarel.android.sdk.tools.SWUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SWGenre implements Serializable {
  private static final long serialVersionUID = 5700530038709666951L;
  public long genre_id;
  public String title;
  public String json;

  /**
   * A missing "id" yields 0 through optLong, and a missing "title" yields "" through optString.
   */
  public SWGenre(final String genre) {
    try {
      if (!SWUtils.isStringEmpty(genre)) json = genre;
      JSONObject jsonObject = new JSONObject(genre);
      this.genre_id = jsonObject.optLong("id");
      this.title = jsonObject.optString("title");
    } catch (JSONException e) {
    }
  }

  @Override public String toString() {

    return "[" + this.getClass()
      .getSimpleName()
      + " description => genre_id:"
      + genre_id
      + ", title:"
      + title
      + "]";
  }

  /**
   * Only genre_id is compared; title and json are ignored.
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
    SWGenre genre = (SWGenre) o;
    return genre.genre_id == this.genre_id;
  }
}
