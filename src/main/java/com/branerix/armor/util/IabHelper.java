/*
 * Connects to the Play in-app billing service (API version 3, type inapp) and wraps purchasing and
 * purchase queries around it. startSetup binds and keeps the service only if billing is reported
 * as supported, and launchPurchaseFlow and queryInventoryAsync refuse to run through
 * checkSetupDone until then. launchPurchaseFlow stores a request code and listener that
 * handleActivityResult later matches against the activity result. queryInventoryAsync posts a
 * query to the main looper; the query fills an Inventory with purchases whose RSA signature
 * verifies against the public key given at construction, then fetches those SKUs' details. dispose
 * unbinds and clears the service.
 */
package com.branerix.armor.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

public class IabHelper {

  public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

  private final Context mContext;
  private final String mPublicKey;
  private boolean mDebug;
  private ServiceConnection mConnection;
  private IInAppBillingService mService;
  /**
   * Set only when a buy intent is launched. Neither this nor the listener is reset after a result,
   * so each later result with the same code goes to the same listener. Before any purchase the
   * listener is null, so handleActivityResult returns false.
   */
  private int mRequestCode;
  private OnIabPurchaseFinishedListener mPurchaseListener;

  public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }

  public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }

  public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }

  public IabHelper(Context ctx, String base64PublicKey) {
    mContext = ctx;
    mPublicKey = base64PublicKey;
  }

  public void enableDebugLogging(boolean enable) {
    mDebug = enable;
  }

  public void startSetup(final OnIabSetupFinishedListener listener) {
    mConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName name, IBinder binder) {
        IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
        // -1001 remains the response if the call throws, so the listener gets a failure rather
        // than success.
        int response = -1001;
        try {
          response = service.isBillingSupported(3, mContext.getPackageName(), "inapp");
        } catch (Exception e) {
          logDebug(e.toString());
        }
        // The service is kept only on response 0; otherwise purchase and inventory calls throw
        // IllegalStateException.
        if (response == 0) mService = service;
        listener.onIabSetupFinished(new IabResult(response, "Billing v3 support"));
      }

      public void onServiceDisconnected(ComponentName name) {
        mService = null;
      }
    };
    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    // When bindService returns false, onServiceConnected never runs, so the failure (response 3)
    // is reported here instead. On success the listener is called later from onServiceConnected.
    if (!mContext.bindService(intent.setPackage("com.android.vending"), mConnection, Context.BIND_AUTO_CREATE)) {
      listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable"));
    }
  }

  public void dispose() {
    if (mConnection != null) mContext.unbindService(mConnection);
    mConnection = null;
    mService = null;
  }

  private void checkSetupDone() {
    if (mService == null) throw new IllegalStateException("IAB helper is not set up.");
  }

  public void launchPurchaseFlow(Activity act, String sku, int requestCode,
      OnIabPurchaseFinishedListener listener, String developerPayload) {
    checkSetupDone();
    // -1004 is reported if getBuyIntent or the launch throws; a non-zero RESPONSE_CODE from the
    // bundle replaces it.
    int response = -1004;
    try {
      Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", developerPayload);
      response = buy.getInt("RESPONSE_CODE");
      if (response == 0) {
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
        // The result comes back in the activity's onActivityResult, which must hand it to
        // handleActivityResult.
        act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        return;
      }
    } catch (Exception e) {
      logDebug(e.toString());
    }
    listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
  }

  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning false lets the caller handle results that belong to other requests.
    if (requestCode != mRequestCode || mPurchaseListener == null) return false;
    // A missing RESPONSE_CODE counts as 0. Example: RESULT_CANCELED with no code becomes response
    // 1, while RESULT_OK with code 0 needs a signature that verifies, or the response becomes
    // -1003.
    int response = data.getIntExtra("RESPONSE_CODE", 0);
    Purchase purchase = null;
    if (resultCode != Activity.RESULT_OK) {
      if (response == 0) response = 1;
    } else if (response == 0) {
      // Missing extras give null strings; verifiedPurchase catches the resulting exception and
      // returns null.
      purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
      if (purchase == null) response = -1003;
    }
    mPurchaseListener.onIabPurchaseFinished(new IabResult(response, "Purchase result " + resultCode), purchase);
    return true;
  }

  public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
    checkSetupDone();
    // The query runs on the main thread at a later loop, not on a worker thread. Both the binder
    // calls and the listener run there.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        Inventory inv = new Inventory();
        listener.onQueryInventoryFinished(queryInventory(inv), inv);
      }
    });
  }

  private IabResult queryInventory(Inventory inv) {
    try {
      Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
      int response = owned.getInt("RESPONSE_CODE");
      if (response != 0) return new IabResult(response, "Purchases query");
      ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
      ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
      // A purchase that fails verification is dropped and marks the whole result -1003, but valid
      // ones are still kept. For example, one good and one bad entry give an inventory with one
      // purchase and a failure result.
      for (int i = 0; i < data.size(); i++) {
        Purchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
        if (purchase == null) response = -1003;
        else inv.mPurchases.put(purchase.mSku, purchase);
      }
      // Details are requested only for owned SKUs, so an empty inventory makes no second service
      // call.
      if (!inv.mPurchases.isEmpty()) {
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(inv.mPurchases.keySet()));
        Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), "inapp", query);
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
          SkuDetails d = new SkuDetails(json);
          inv.mSkuDetails.put(d.mSku, d);
        }
      }
      return new IabResult(response, "Purchases signatures checked");
    } catch (Exception e) {
      // Any exception, including missing lists or bad JSON, gives -1001; the inventory may already
      // be partly filled.
      return new IabResult(-1001, e.toString());
    }
  }

  private Purchase verifiedPurchase(String json, String signature) {
    try {
      // The key is decoded again on every call, and any decoding or verification error yields
      // null.
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
          new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
      sig.update(json.getBytes());
      if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) return new Purchase(json);
    } catch (Exception e) {
      logDebug(e.toString());
    }
    return null;
  }

  private void logDebug(String msg) {
    if (mDebug) Log.d("IabHelper", msg);
  }
}
