/*
 * Parses one SKU details JSON entry: productId is required, so its absence throws JSONException,
 * while a missing price or description becomes an empty string.
 */
package com.branerix.armor.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
  final String mSku;
  private final String mPrice;
  private final String mDescription;

  public SkuDetails(String json) throws JSONException {
    JSONObject o = new JSONObject(json);
    mSku = o.getString("productId");
    mPrice = o.optString("price");
    mDescription = o.optString("description");
  }

  public String getPrice() { return mPrice; }
  public String getDescription() { return mDescription; }
}
