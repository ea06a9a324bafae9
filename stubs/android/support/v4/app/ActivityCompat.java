/* A small stand-in for the Android support library (android.support.v4), written for this app:
 * runtime permission requests, handed on to the platform's Activity. */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * Unlike the library, this needs API 23.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
