/* A small stand-in for the Android support library (android.support.v4), written for this app:
 * shows one page at a time, the current item, which its adapter instantiates (the page shown
 * before is destroyed), and tells its page-change listeners when the current item changes.
 * No swiping: the page changes through setCurrentItem. */
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends ViewGroup {
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public List<OnPageChangeListener> mOnPageChangeListeners;
    private PagerAdapter mAdapter;
    private int mCurItem;
    private int mShownItem;
    private Object mShownObject;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.mViewPagerObserver = null;
            if (mShownObject != null) mAdapter.destroyItem(this, mShownItem, mShownObject);
            mShownObject = null;
        }
        mAdapter = adapter;
        mCurItem = 0;
        if (adapter != null) {
            adapter.mViewPagerObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    populate();
                }
            };
        }
        requestLayout();  // the first page is made when the pager is measured, unless setCurrentItem comes first
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public void setCurrentItem(int item) {
        if (mAdapter == null || mAdapter.getCount() <= 0) return;
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        boolean changed = item != mCurItem;
        mCurItem = item;
        populate();
        if (changed && mOnPageChangeListeners != null) {
            for (OnPageChangeListener listener : new ArrayList<>(mOnPageChangeListeners)) {
                listener.onPageSelected(item);
            }
        }
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    // Shows the current item: destroys the page shown before and has the adapter make the current one.
    void populate() {
        if (mAdapter == null || (mShownObject != null && mShownItem == mCurItem)) return;
        if (mShownObject != null) mAdapter.destroyItem(this, mShownItem, mShownObject);
        mShownObject = null;
        if (mCurItem < mAdapter.getCount()) {
            mShownObject = mAdapter.instantiateItem(this, mCurItem);
            mShownItem = mCurItem;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        populate();
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    // The current page fills the pager; a view of another page would lie beside it, out of sight.
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = getPaddingLeft() + (mAdapter != null && mAdapter.isViewFromObject(child, mShownObject) ? 0 : r - l);
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
    }
}
