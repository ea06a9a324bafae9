/* A small stand-in for the Android support library (android.support.v4), written for this app:
 * a part of the UI whose view the FragmentManagerImpl creates in its container. */
package android.support.v4.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    public FragmentManagerImpl mFragmentManager;
    public int mContainerId;
    public int mFragmentId;
    View mView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }
}
