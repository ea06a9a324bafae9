/* A small stand-in for the Android support library (android.support.v4), written for this app:
 * a fragment transaction: its operations, run by the FragmentManagerImpl it is committed to. */
package android.support.v4.app;

import java.util.ArrayList;

public class BackStackRecord {
    /**
     * Only add and replace, unlike the library's other ops.
     */
    static final int OP_ADD = 1;
    static final int OP_REPLACE = 2;

    public static final class Op {
        final int cmd;
        final Fragment fragment;

        public Op(int cmd, Fragment fragment) {
            this.cmd = cmd;
            this.fragment = fragment;
        }
    }

    public final FragmentManagerImpl mManager;
    final ArrayList<Op> mOps = new ArrayList<>();
    public boolean mCommitted;
    public boolean mAddToBackStack;
    public int mIndex = -1;

    public BackStackRecord(FragmentManagerImpl manager) {
        mManager = manager;
    }

    public void addOp(Op op) {
        mOps.add(op);
    }
}
