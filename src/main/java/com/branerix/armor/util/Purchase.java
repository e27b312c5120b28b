/*
 * Parses a purchase JSON string: a missing productId throws JSONException, while a missing
 * developerPayload becomes an empty string.
 */
package com.branerix.armor.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
  final String mSku;
  private final String mDeveloperPayload;

  public Purchase(String json) throws JSONException {
    JSONObject o = new JSONObject(json);
    mSku = o.getString("productId");
    mDeveloperPayload = o.optString("developerPayload");
  }

  public String getDeveloperPayload() { return mDeveloperPayload; }
}
