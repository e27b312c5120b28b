// Stands in for the host's native-code loader: does only Activity.onCreate, after the app's target SDK is set.
package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import dalvik.system.VMRuntime;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

  @Implementation
  protected void onCreate(Bundle savedInstanceState) {
    VMRuntime.getRuntime().setTargetSdkVersion(realActivity.getApplicationInfo().targetSdkVersion);
    // Runs Activity.onCreate only; NativeActivity's own onCreate also loads the native library
    // named in the manifest.
    reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
  }

  @ForType(Activity.class)
  interface ActivityReflector {
    @Direct void onCreate(Bundle savedInstanceState);
  }
}
