// Stands in for Google Play's billing service. It answers unpaid; its purchase screen is not on this machine.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import com.android.vending.billing.IInAppBillingService;
import java.util.ArrayList;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public class PlayBillingService extends IInAppBillingService.Stub {

  public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

  public void install() {
    Intent intent = new Intent(BIND).setPackage("com.android.vending");
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        intent, new ComponentName("com.android.vending", "InAppBillingService"), this);
  }

  public int isBillingSupported(int apiVersion, String packageName, String type) {
    return apiVersion == 3 && type.equals("inapp") ? 0 : 3;
  }

  /**
   * Returns only productId and a description equal to the SKU; the Play service also returns title
   * and price.
   */
  public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
    ArrayList<String> details = new ArrayList<>();
    for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
      String quoted = JSONObject.quote(sku);
      details.add("{\"productId\":" + quoted + ",\"description\":" + quoted + "}");
    }
    Bundle b = new Bundle();
    b.putStringArrayList("DETAILS_LIST", details);
    return b;
  }

  /**
   * Unlike the Play service, it puts no RESPONSE_CODE here; IabHelper reads the missing int as 0,
   * success.
   */
  public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
    Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
    Bundle b = new Bundle();
    b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
        screen.putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
    return b;
  }

  public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
    Bundle b = new Bundle();
    b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
    b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
    return b;
  }
}
