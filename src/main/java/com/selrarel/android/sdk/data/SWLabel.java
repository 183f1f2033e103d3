/*
 * Parses a label JSON string into an id, a name, and the owning company and company group read
 * from the nested "company_group" object. The raw text is kept in json when it is non-empty. A
 * JSON parse error is swallowed and leaves the remaining fields at their defaults. Equality uses
 * label_id alone.
 */
package com.selrarel.android.sdk.data;

import com.selrarel.android.sdk.tools.SWUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SWLabel implements Serializable {
  private static final long serialVersionUID = 2425040612288206866L;
  public long label_id;
  public String name;
  public int company_id;
  public String company_name;
  public int company_group_id;
  public String company_group_name;
  public String json;

  public SWLabel(final String label) {
    try {
      if (!SWUtils.isStringEmpty(label)) json = label;
      JSONObject jsonObject = new JSONObject(label);
      this.label_id = jsonObject.optLong("id");
      this.name = jsonObject.optString("name");
      // The company fields are read only when "company_group" exists and is not JSON null;
      // otherwise company_id stays 0 and company_name stays null.
      if (jsonObject.has("company_group") &&
          !jsonObject.isNull("company_group")) {
        this.company_id = jsonObject.optJSONObject("company_group")
          .optInt("id");
        this.company_name = jsonObject.optJSONObject("company_group")
          .optString("name");
        // The same rule applies one level deeper: {"company_group":{"id":3,"name":"X"}} sets
        // company_id 3 and company_name "X" but leaves company_group_id 0 and company_group_name
        // null.
        if (jsonObject.optJSONObject("company_group")
          .has("group") &&
            !jsonObject.optJSONObject("company_group")
              .isNull("group")) {
          this.company_group_id = jsonObject.optJSONObject("company_group")
            .optJSONObject("group")
            .optInt("id");
          this.company_group_name = jsonObject.optJSONObject("company_group")
            .optJSONObject("group")
            .optString("name");
        }
      }
    } catch (JSONException e) {
    }
  }

  @Override public String toString() {

    return "["
      + this.getClass()
      .getSimpleName()
      + " description => label_id:"
      + label_id
      + ", name:"
      + name
      + ", company_id:"
      + company_id
      + "]";
  }

  /**
   * Two labels with the same label_id are equal even when their names or companies differ.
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
    SWLabel label = (SWLabel) o;
    return label.label_id == this.label_id;
  }
}
