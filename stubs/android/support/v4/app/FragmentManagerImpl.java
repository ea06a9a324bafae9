/* A small stand-in for the Android support library (android.support.v4), written for this app:
 * runs committed transactions on the main thread: an added fragment gets its view from onCreateView
 * (with the activity's LayoutInflater), the view goes into the container view of the fragment's
 * container id, then onViewCreated is called; replace first removes the container's fragments. */
package android.support.v4.app;

import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentManagerImpl {
    public static boolean DEBUG = false;
    public FragmentHostCallback mHost;
    public boolean mDestroyed;
    public ArrayList<BackStackRecord> mPendingActions;
    public ArrayList<BackStackRecord> mBackStackIndices;
    public ArrayList<Integer> mAvailBackStackIndices;
    final ArrayList<Fragment> mAdded = new ArrayList<>();
    final Runnable mExecCommit = this::execPendingActions;

    // This stand-in keeps no fragment state in onSaveInstanceState, so a commit can lose none.
    public void checkStateLoss() {
    }

    public void scheduleCommit() {
        mHost.mHandler.removeCallbacks(mExecCommit);
        mHost.mHandler.post(mExecCommit);
    }

    /**
     * Unlike the library, this skips the main-thread check, the back stack and all lifecycle calls
     * except onCreateView and onViewCreated.
     */
    void execPendingActions() {
        ArrayList<BackStackRecord> records;
        synchronized (this) {
            if (mDestroyed || mPendingActions == null || mPendingActions.isEmpty()) return;
            records = new ArrayList<>(mPendingActions);
            mPendingActions.clear();
        }
        for (BackStackRecord record : records) {
            for (BackStackRecord.Op op : record.mOps) {
                Fragment fragment = op.fragment;
                ViewGroup container = mHost.mActivity.findViewById(fragment.mContainerId);
                if (container == null) {
                    throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(fragment.mContainerId) + " for fragment " + fragment);
                }
                if (op.cmd == BackStackRecord.OP_REPLACE) {
                    for (int i = mAdded.size() - 1; i >= 0; i--) {
                        if (mAdded.get(i).mContainerId == fragment.mContainerId) {
                            container.removeView(mAdded.remove(i).mView);
                        }
                    }
                }
                if (op.cmd == BackStackRecord.OP_ADD || op.cmd == BackStackRecord.OP_REPLACE) {
                    mAdded.add(fragment);
                    fragment.mView = fragment.onCreateView(mHost.mActivity.getLayoutInflater(), container, null);
                    if (fragment.mView != null) {
                        container.addView(fragment.mView);
                        fragment.onViewCreated(fragment.mView, null);
                    }
                }
            }
        }
    }
}
