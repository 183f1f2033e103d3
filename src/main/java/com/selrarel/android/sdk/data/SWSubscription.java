/*
 * Parses a subscription JSON string into level, type and expiry_date strings, and keeps the raw
 * text in json when it is non-empty. A parse error leaves all the fields null.
 */
package com.selrarel.android.sdk.data;

import com.selrarel.android.sdk.tools.SWUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SWSubscription implements Serializable {
  private static final long serialVersionUID = -5772284118186704462L;
  public String level;
  public String type;
  public String expiry_date;
  public String json;

  public SWSubscription(final String subscription) {
    try {
      if (!SWUtils.isStringEmpty(subscription)) json = subscription;
      JSONObject jsonObject = new JSONObject(subscription);
      this.level = jsonObject.optString("level");
      this.type = jsonObject.optString("type");
      // The expiry date is read from the camelCase key "expiryDate" and kept as the raw string.
      // Missing keys give "" through optString.
      this.expiry_date = jsonObject.optString("expiryDate");
    } catch (JSONException e) {
    }
  }

  @Override public String toString() {

    return "[" + this.getClass()
      .getSimpleName()
      + " description => type:"
      + type
      + ", level:"
      + level
      + ", expiry_date :"
      + expiry_date
      + "]";
  }
}
