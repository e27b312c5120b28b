/*
 * Hosts a native game activity and its Play in-app billing. onCreate loads the "armor" library and
 * passes the native side the files and library paths, a country code, a screen diagonal in inches,
 * the device model and the asset manager. Unless the native snr check returns true, it also builds
 * a billing helper whose asynchronous setup enables the buy button and queries inventory. The
 * inventory and purchase listeners call back into native code to enable premium or re-enable
 * buying. Activity results go to the helper first, and mHelper lives from onCreate until onDestroy
 * disposes it.
 */
package com.branerix.armor;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.branerix.armor.util.IabHelper;
import com.branerix.armor.util.IabResult;
import com.branerix.armor.util.Inventory;
import com.branerix.armor.util.Purchase;
import com.branerix.armor.util.SkuDetails;

import java.util.Locale;

public class ArmorActivity extends NativeActivity {

    private static final String TAG = "ArmorActivity";
    /**
     * Request code that buyPremium passes to launchPurchaseFlow, so that handleActivityResult can
     * recognise the purchase result when it comes back through onActivityResult.
     */
    private static final int RC_REQUEST = 2323;

    private static native void nativeOnActivityResult(ArmorActivity obj, int requestCode, int resultCode, Intent data);
    public native void assertDialogDismissed();
    public native void setFilesPath(String path);
    public native void setLibsPath(String path);
    public native void setScreenDiagonal(float diagonal);
    public native boolean setModelName(String manufacturer, String model);
    public native void setCountryCode(String code);
    public native void setAssetManager(AssetManager mgr);
    // Checks the device serial; when it returns true, in-app billing is not set up.
    public native boolean snr(String serial);

    public native void enablePremium();
    public native void disablePremium();
    public native void enableBuyButton();

    /**
     * Static reference to the application's AssetManager, the same object handed to native code
     * through setAssetManager.
     */
    private static AssetManager mgr;
    
    /**
     * Stays null when billing is skipped or onCreate returns early, and is set back to null by
     * onDestroy; onActivityResult and onDestroy check for null before using it.
     */
    IabHelper mHelper = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
      // The billing helper gets the first claim on each result. Results with null data, with no
      // helper, or that the helper does not handle go to nativeOnActivityResult instead.
      boolean handled = false;
      if ((data != null)&&(mHelper!=null)) {
        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
    	  handled = true;
        }
      }
      if (!handled) {
        nativeOnActivityResult(this, requestCode, resultCode, data);
      } else {
        Log.d(TAG, "onActivityResult handled by IABUtil.");
      }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	Log.v(TAG, "onCreate");
	mHelper = null;

   	// Every VM policy violation StrictMode detects is logged, and then the process is killed.
   	StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().penaltyDeath().build());
        // The library must be loaded before any native method is called; setFilesPath is the first
        // such call.
        System.loadLibrary("armor");
        setFilesPath(getApplicationContext().getFilesDir().getAbsolutePath());

	PackageInfo pi;
	ApplicationInfo ai;
	// If either lookup fails, onCreate returns here, so native code has received only the files
	// path: no library path, country, screen, billing, fullscreen or asset manager setup happens.
	try {
	  pi = getApplicationContext().getPackageManager().getPackageInfo("com.branerix.armor", 0);
	  ai = getApplicationContext().getPackageManager().getApplicationInfo("com.branerix.armor", PackageManager.GET_SHARED_LIBRARY_FILES);
	} catch (PackageManager.NameNotFoundException e) {
	  Log.e(TAG, e.toString());
	  return;
	}
	Log.v(TAG, "sourceDir "+pi.applicationInfo.sourceDir);
	Log.v(TAG, "native library dir "+ai.nativeLibraryDir);
	setLibsPath(ai.nativeLibraryDir);
	
	String countryCode = getUserCountry();
	setCountryCode(countryCode);

	// Only the size bits of screenLayout are kept; the switch below just logs them.
	final int screenSize = getResources().getConfiguration().screenLayout &
	    Configuration.SCREENLAYOUT_SIZE_MASK;

	switch (screenSize) {
	case Configuration.SCREENLAYOUT_SIZE_XLARGE:
	    Log.v(TAG, "XLARGE");
	break;
	case Configuration.SCREENLAYOUT_SIZE_LARGE:
	    Log.v(TAG, "LARGE");
	break;
	case Configuration.SCREENLAYOUT_SIZE_NORMAL:
	    Log.v(TAG, "NORMAL");
	break;
	case Configuration.SCREENLAYOUT_SIZE_SMALL:
	    Log.v(TAG, "SMALL");
	break;
	case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
	    Log.v(TAG, "SIZE UNDEFINED");
	break;
	}
    
	DisplayMetrics dm = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(dm);
	Log.e(TAG, dm.toString());

	double x = 0, y = 0;
	x = dm.xdpi;
	// The negated test also catches NaN as well as zero or negative dpi, falling back to 300.
	if (!(x>0)) { x = 300; }
	y = dm.ydpi;
	if (!(y>0)) { y = 300; }

	int widthPixels = dm.widthPixels;
	int heightPixels = dm.heightPixels;

	// Euclidean pixel diagonal divided by the mean dpi. For example, 1080x1920 at 400 dpi on both
	// axes gives sqrt(1166400 + 3686400) ≈ 2202.9 pixels, or about 5.51 inches.
	double diagonalPixels = Math.sqrt(widthPixels * widthPixels + heightPixels * heightPixels);
	double diagonalInches = diagonalPixels / ((x+y)/2);
	Log.e(TAG, "Diagonal in pixels:" + diagonalPixels);
	Log.e(TAG, "Diagonal in inches:" + diagonalInches);
	setScreenDiagonal((float)diagonalInches);

	String model = Build.MODEL;
	String manufacturer = Build.MANUFACTURER;
	setModelName(manufacturer, model);
	String serno = Build.SERIAL;
	if (!snr(serno)) {

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        String key = "MIIBIj_NBgkqhkiG9w0B_QEFAAOCAQ8AMIIBCgKCAQEAw32KEfbCHYQhKh3XDjZRmUh8EpoIxQlylsktAO2rFDY6ld3omoPIyuZpkaMW6O8Qto0EQaDUYjGh+oNCzIFPMFcBS0fofwvkLp3fMoNW+d+VegzuEghXRmIZVoDeqlJjBoRyr7t2/8LfIKI1hleq6tU/xlVr7g7JzGvqYC5fTIlMGI+r6+oPrLbMDQ6rCbk9Vi9RcStuNOiUJOx849RyV4xb9rzAyafeg7pQb59/5ltVmWWuWj+J8pbsr5CN7elZcEWmOuBYXsD4dtFkR7K6+Kq5e1LjhDrtKMrIOpCrHcvI4u/vV4i/VqkFrRJpZHKSfrWAufCE4gvlYSUEU8MO8QIDAQ_B";
	key = key.replace("_","A");
        mHelper = new IabHelper(this, key);
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            // On failure the error is shown and nothing else happens. On success the buy button is
            // enabled before inventory is queried, and a query that cannot start is only logged.
            public void onIabSetupFinished(IabResult result) {
               Log.d(TAG, "Setup finished.");

               if (!result.isSuccess()) {
                  // Oh noes, there was a problem.
                  complain("Problem setting up in-app billing: " + result);
                  return;
               }
               Log.d(TAG, "IABv3 setup successful.");
	       enableBuyButton();
	       try {
        	 mHelper.queryInventoryAsync(mGotInventoryListener);
	       } catch (IllegalStateException e) {
		 Log.e(TAG, e.toString());
	       }
            }
        });
	}

	// Makes the hardware volume keys adjust the music stream while this activity is in front.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	WindowManager.LayoutParams attrs = getWindow().getAttributes();
	// Adds the fullscreen flag to the existing window flags rather than replacing them.
	attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);

        mgr = getApplicationContext().getResources().getAssets();
        setAssetManager(mgr);

        hideNavigation();
    }

    // Hide the navigation and status bars using sticky immersive mode.
    protected void hideNavigation () {
        View decorView = getWindow().getDecorView();
	    // The IMMERSIVE_STICKY flag lets the bars reappear briefly on a swipe and then hide again
	    // on their own.
	    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
	    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
	    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
	    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After disposal the helper is cleared, so any later activity result goes straight to
        // native code.
        if (mHelper != null) mHelper.dispose();
	mHelper = null;
    }	

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.v(TAG, "onWindowFocusChanged");

	// The system UI flags can be cleared while focus is elsewhere, for example under a dialog, so
	// they are reapplied each time focus returns.
	if (hasFocus) {
	    hideNavigation();
	}
    }
 
  // Listener that's called when we finish querying the items and subscriptions we own
  IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    // Called after startSetup succeeds, after an already-owned purchase response, and from
    // restorePremium. Premium is enabled only when the inventory holds a "premium" purchase; a
    // missing purchase leaves the native state unchanged.
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
      Log.d(TAG, "Query inventory finished.");

      // Is it a failure?
      if (result.isFailure()) {
        complain ("Failed to query purchases inventory: " + result);
        return;
      }
      Log.d(TAG, "Query inventory was successful.");

      // Do we have the premium upgrade?
      SkuDetails detPremium = inventory.getSkuDetails("premium");
      if (detPremium!=null) {
        String description = detPremium.getDescription();
        String price = detPremium.getPrice();
      } else {
        Log.d(TAG, "Sku Details were not found?");
      }
      Purchase premiumPurchase = inventory.getPurchase("premium");
      if (premiumPurchase!=null) {
        String developerPayload = premiumPurchase.getDeveloperPayload();
        enablePremium();
      }
    }
  };

  // Callback for when a purchase is finished
  IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // Checked before the failure branch, so an already-owned response re-queries the
            // inventory, whose listener unlocks premium, instead of reporting an error.
            if (result.getResponse()==IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
	      alert("You already own this product. Unlocking levels...");
	      try {
	        mHelper.queryInventoryAsync(mGotInventoryListener);
	      } catch (IllegalStateException e) {
	        Log.e(TAG, e.toString());
	        // If the query cannot start, the buy button is re-enabled so the user can try again.
	        enableBuyButton();
	      }
	      return;
	    }

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
		enableBuyButton();
                return;
            }

		// Reached only when the result is neither already-owned nor a failure.
		alert("Thank you for upgrading to premium!");
		enablePremium();
        }
    };

    public void buyPremium(String sku) {
	Log.v(TAG, "Purchasing "+sku);
        try {
	  // The outcome arrives later through onActivityResult, handleActivityResult and
	  // mPurchaseFinishedListener. If the helper is not ready, it throws IllegalStateException,
	  // and the buy button is re-enabled.
	  mHelper.launchPurchaseFlow(this, sku, RC_REQUEST, mPurchaseFinishedListener, "88");
        } catch (IllegalStateException e) {
	  Log.e(TAG, e.toString());
	  enableBuyButton();
        }
    }

    public void restorePremium(String sku) {
       // The query runs on the UI thread, and its result goes to mGotInventoryListener like every
       // other inventory query.
       runOnUiThread(new Runnable() {
         public void run() { 
           mHelper.queryInventoryAsync(mGotInventoryListener); }});
    }

    public void showToastAlert(final String text) {
    	// Posts to the UI thread so that the toast can be requested from any thread.
    	runOnUiThread(new Runnable() {
        	public void run() { 
  	           Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show(); }});
    }

    /**
     * Logs the message and shows it in a dismiss-only dialog through alert.
     */
    void complain(String message) {
        Log.e(TAG, "*** IAB3 ERROR *** " + message);
        alert("Error: " + message);
    }

    void alertFatal(String msg) {
	// The builder is created on the calling thread but configured and shown on the UI thread.
	// Pressing Close tells native code through assertDialogDismissed.
	final AlertDialog.Builder bld = new AlertDialog.Builder(this);
	final DialogInterface.OnClickListener handlerOk =
	    new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    assertDialogDismissed();
		}
	    };
	runOnUiThread(new Runnable() {
	    public void run() {
		bld.setMessage(msg);
		bld.setNeutralButton("Close", handlerOk);
		bld.create().show();
	    }});
    }

    void reportFailedLaunch(String msg) {
	final AlertDialog.Builder bld = new AlertDialog.Builder(this);
	// Close finishes the activity and then ends the whole process with System.exit(0).
	final DialogInterface.OnClickListener handlerOk =
	    new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    finish();
		    System.exit(0);
		}
	    };
	runOnUiThread(new Runnable() {
	     public void run() {
		bld.setMessage(msg);
		bld.setNeutralButton("Close", handlerOk);
		bld.create().show();
	    }});
    }

    /**
     * Plain informational dialog; its OK button has no listener, so it only dismisses.
     */
    void alert(String msg) {
	final AlertDialog.Builder bld = new AlertDialog.Builder(this);
	runOnUiThread(new Runnable() {
	     public void run() {
		bld.setMessage(msg);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	    }});
    }

    public void launchURL(String url) {
	// The parsed URI is opened by whichever activity handles ACTION_VIEW for it.
	Uri uri = Uri.parse(url);
	startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public String getUserCountry() {
	try {
	    final TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE);
	    final String simCountry = tm.getSimCountryIso();
	    // A two-letter SIM country ISO code is preferred and lowercased, so "US" becomes "us".
	    if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
		return simCountry.toLowerCase(Locale.US);
	    }
	    else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA device
		String networkCountry = tm.getNetworkCountryIso();
		if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
		    return networkCountry.toLowerCase(Locale.US);
		}
	    }
	}
	catch (Exception e) { }
	// Returned when neither code is usable or any exception is thrown, including when the
	// telephony service is unavailable.
	return "zz";
    }
}
