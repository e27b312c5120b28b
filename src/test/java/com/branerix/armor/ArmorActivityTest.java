/*
 * Robolectric tests for ArmorActivity and IabHelper, with the billing service replaced by the
 * PlayBillingService stub registered for the bind intent. Results are checked through messages
 * logged under the armor and ArmorActivity tags, counted by exact text, and through the latest
 * dialog or toast. idle runs tasks queued on the main looper, such as the posted inventory query.
 */
package com.branerix.armor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;
import com.branerix.armor.util.IabHelper;
import com.branerix.armor.util.Inventory;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import stubs.PlayBillingService;

@RunWith(RobolectricTestRunner.class)
public class ArmorActivityTest {

  ActivityController<ArmorActivity> controller;
  ArmorActivity activity;

  void start() {
    // The stub is installed before the activity is built, so the bind made during setup reaches
    // it.
    new PlayBillingService().install();
    controller = Robolectric.buildActivity(ArmorActivity.class).setup();
    activity = controller.get();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static List<String> logged(String tag) {
    // ShadowLog keeps every message of the test, so counts grow as a test goes on.
    return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).toList();
  }

  static long count(String tag, String msg) {
    return logged(tag).stream().filter(msg::equals).count();
  }

  /**
   * Checks that the latest dialog's message starts with the given text and that its neutral button
   * has the given label.
   */
  static AlertDialog dialog(String message, String button) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(shadowOf(dialog).getMessage().toString().startsWith(message));
    assertEquals(button, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
    return dialog;
  }

  @Test
  public void startHandsTheEngineTheDeviceAndSetsUpBilling() {
    start();
    // Exact list and order of armor messages; enableBuyButton comes last, after billing setup.
    assertEquals(List.of("setFilesPath(" + activity.getFilesDir().getAbsolutePath() + ")",
        "setLibsPath(null)", "setCountryCode(zz)", "setScreenDiagonal(3.55)",
        "setModelName(robolectric,robolectric)", "snr(unknown)", "setAssetManager(set)",
        "enableBuyButton()"), logged("armor"));
    assertEquals(1, count("ArmorActivity", "Query inventory finished."));
  }

  @Test
  public void billingThatCannotBindIsReported() {
    // Declaring the action unbindable makes bindService return false, so IabHelper reports
    // response 3 at once.
    shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(PlayBillingService.BIND);
    start();
    dialog("Error: Problem setting up in-app billing", "OK");
    // Failed setup must never enable the buy button.
    assertEquals(0, count("armor", "enableBuyButton()"));
  }

  @Test
  public void activityResultsRestoreAndDestroy() {
    start();
    activity.buyPremium("premium");
    assertEquals(2323, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    // A cancel with code 1 shows an error and enables the buy button again, for two
    // enableBuyButton messages in all: one from setup, one from here.
    activity.onActivityResult(2323, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
    dialog("Error: Error purchasing", "OK");
    assertEquals(2, count("armor", "enableBuyButton()"));
    // An OK result carrying data and a signature goes through signature checking, and the test
    // requires that it does not enable premium.
    activity.onActivityResult(2323, Activity.RESULT_OK, new Intent()
        .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"premium\"}")
        .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
    assertEquals(0, count("armor", "enablePremium()"));
    activity.onActivityResult(2323, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
    idle();
    dialog("You already own this product", "OK");
    // Request code 1 is not the purchase code 2323, so the activity passes it on, logged with
    // resultCode -1, the value of RESULT_OK.
    activity.onActivityResult(1, Activity.RESULT_OK, new Intent());
    assertEquals(1, count("armor", "nativeOnActivityResult(1,-1)"));
    activity.restorePremium("premium");
    idle();
    assertEquals(3, count("ArmorActivity", "Query inventory finished."));
    // Destroying the activity must unbind exactly the one billing connection.
    controller.destroy();
    assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
  }

  @Test
  public void inventoryHoldsOnlyPurchasesSignedWithTheKey() throws Exception {
    // A fresh key pair, so only entries signed with its private key can verify.
    var keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    String json = "{\"productId\":\"premium\",\"developerPayload\":\"88\"}";
    Signature signer = Signature.getInstance("SHA1withRSA");
    signer.initSign(keys.getPrivate());
    signer.update(json.getBytes());
    String signature = Base64.encodeToString(signer.sign(), 0);
    new PlayBillingService() {
      public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
        Bundle b = super.getPurchases(apiVersion, packageName, type, token);
        // The second entry reuses premium's signature on different JSON, so it fails verification.
        // The result becomes a failure, but premium still lands in the inventory.
        b.getStringArrayList("INAPP_PURCHASE_DATA_LIST").addAll(List.of(json, "{\"productId\":\"x\"}"));
        b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").addAll(List.of(signature, signature));
        return b;
      }
    }.install();
    // The helper is built directly with the matching public key, bypassing the activity.
    IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(),
        Base64.encodeToString(keys.getPublic().getEncoded(), 0));
    helper.startSetup(result -> {});
    idle();
    // A one-element array lets the lambda hand the inventory out.
    Inventory[] got = new Inventory[1];
    helper.queryInventoryAsync((result, inv) -> {
      assertTrue(result.isFailure());
      got[0] = inv;
    });
    idle();
    assertEquals("88", got[0].getPurchase("premium").getDeveloperPayload());
    // The stub's details use the SKU itself as the description.
    assertEquals("premium", got[0].getSkuDetails("premium").getDescription());
    assertNull(got[0].getPurchase("x"));
  }

  @Test
  public void engineCallbacksAndWindowFlags() {
    start();
    activity.showToastAlert("saved");
    assertEquals("saved", ShadowToast.getTextOfLatestToast());
    assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    activity.alert("hello");
    dialog("hello", "OK");
    // Launch failures and fatal alerts use a Close button, while plain alerts use OK.
    activity.reportFailedLaunch("no GL");
    dialog("no GL", "Close");
    activity.alertFatal("broken");
    // Clicking Close leads, once the looper idles, to one assertDialogDismissed message.
    dialog("broken", "Close").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    idle();
    assertEquals(1, count("armor", "assertDialogDismissed()"));
    activity.launchURL("https://example.org/armor");
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.org/armor", view.getDataString());
    // The SIM country wins and is lowercased ("US" to "us"). An empty SIM country falls back to
    // the network one ("FR" to "fr"). A CDMA phone type gives "zz" even with a network country
    // set.
    var phone = shadowOf(activity.getSystemService(TelephonyManager.class));
    phone.setSimCountryIso("US");
    assertEquals("us", activity.getUserCountry());
    phone.setSimCountryIso("");
    phone.setNetworkCountryIso("FR");
    assertEquals("fr", activity.getUserCountry());
    phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
    assertEquals("zz", activity.getUserCountry());
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    View decor = activity.getWindow().getDecorView();
    // The flags are cleared first, so the assertion shows that regaining focus sets immersive
    // sticky again.
    decor.setSystemUiVisibility(0);
    activity.onWindowFocusChanged(true);
    assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
  }
}
