/*
 * Maps SKUs to verified purchases and to their details; IabHelper fills both maps directly, and
 * unknown SKUs give null.
 */
package com.branerix.armor.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
  final Map<String, Purchase> mPurchases = new HashMap<>();
  final Map<String, SkuDetails> mSkuDetails = new HashMap<>();

  public Purchase getPurchase(String sku) { return mPurchases.get(sku); }
  public SkuDetails getSkuDetails(String sku) { return mSkuDetails.get(sku); }
}
