/* A small stand-in for the Android support library (android.support.v4), written for this app:
 * the fragment host: its activity, the main-thread handler and the fragment manager. */
package android.support.v4.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class FragmentHostCallback {
    final Activity mActivity;
    final Handler mHandler = new Handler(Looper.getMainLooper());
    public final FragmentManagerImpl mFragmentManager = new FragmentManagerImpl();

    FragmentHostCallback(Activity activity) {
        mActivity = activity;
        mFragmentManager.mHost = this;
    }
}
