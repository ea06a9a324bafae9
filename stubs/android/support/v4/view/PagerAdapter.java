/* A small stand-in for the Android support library (android.support.v4), written for this app:
 * supplies the pages of a ViewPager; mViewPagerObserver is the pager's observer of data changes. */
package android.support.v4.view;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Unlike the library, this has no notifyDataSetChanged or other defaults.
 */
public abstract class PagerAdapter {
    public final DataSetObservable mObservable = new DataSetObservable();
    public DataSetObserver mViewPagerObserver;

    public abstract int getCount();

    /** Creates the page at position, adds its view to container and returns the page's object. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /** Removes the page's view from container and lets the page go. */
    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public abstract boolean isViewFromObject(View view, Object object);
}
