/* A small stand-in for the Android support library (android.support.v4), written for this app:
 * an Activity that hosts fragments through the FragmentManagerImpl that MainActivity reaches as
 * mFragments.mHost.mFragmentManager. */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    protected final FragmentController mFragments = new FragmentController(new FragmentHostCallback(this));

    @Override
    protected void onStart() {
        super.onStart();
        // transactions committed in onCreate are in place by the end of onStart
        mFragments.mHost.mFragmentManager.execPendingActions();
    }

    @Override
    protected void onDestroy() {
        mFragments.mHost.mFragmentManager.mDestroyed = true;
        super.onDestroy();
    }
}
