/*
 * Hosts a ViewPager that creates page objects through MainPageFactory and keeps them in pages, in
 * the same slots as their layout ids in pageIds. Selecting a page, by swipe or through selectPage,
 * runs openPage. openPage notifies the page and may start a timer that locks an unlocked page
 * again after its pageDelays seconds. feedPages passes the shared TunerState only to the page now
 * shown. pageIds, pageDelays and pageUnlocked are read by the same index, so they must all be as
 * long as the page count.
 */
package app.tuner.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.text.StringUtil;
import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.TunerAudioDsp;
import de.prinelio.harmonictuner.free.R;

import java.util.ArrayList;

/**
 * This class provides a Fragment (= part of the UI) that holds a simple Pager to navigate between the other UI pages.
 *
 * */

public class PagerFragment extends Fragment {
	/**
	 * Latest analysis, handed to the visible page by feedPages.
	 */
	public TunerState analysis;
	public MainActivity activity;

	public ViewGroup container;
	public ViewPager pager;
	public int currentIndex; 		// selected page index
	public int currentPageId;	// selected page id (java R.layout.#)

	public int initialIndex;

	public int[] pageIds;		// array of layout file ids for indexed pages
	public double[] pageDelays;		// seconds after which an unlocked page gets locked again
	public boolean[] pageUnlocked;		// whether each page is unlocked
	public int lastPageId=0;			// the id of the last selected layout file
	/**
	 * Slots are set by instantiateItem and cleared to null by destroyItem with set(). The list
	 * must therefore already hold one entry per page index.
	 */
	public ArrayList<Page> pages;	// list of page objects, each corresponds to one layout file



	public PagerFragment() {
		super();
		pages = new ArrayList<Page>();
	}

	@Override public void onViewCreated(View root, Bundle savedState) {
		pager = (ViewPager) root.findViewById(R.id.viewpager_main);
		PageAdapter adapter = new PageAdapter();
		pager.setAdapter(adapter);
		// The change listener is added only after this, so the initial selection does not run
		// onPageSelected.
		pager.setCurrentItem(initialIndex);
		ViewPager pagerView = pager;
		ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
			@Override public void onPageScrollStateChanged(int arg0) {}
			@Override public void onPageScrolled(int arg0, float arg1, int arg2) {}

			// Records the new index and id, calls setPendingAction with tuningPeriod, opens the
			// page, and refreshes the adapter. A toast appears if the page is locked.
			@Override public void onPageSelected(int index) {
				currentIndex = index;
				currentPageId = pageIds[index];
				activity.setPendingAction(AppSettings.tuningPeriod);
				openPage(index);
				refreshAdapter();
				if (!pageUnlocked[index]) {
					activity.showToast(activity.getString(R.string.MsgPageIsRestricted));
				}
			}
		};
		// register the listener in the pager's listener list
		if (pagerView.mOnPageChangeListeners == null) {
			// The listener goes straight into the pager's own listener list, which is created here
			// if it is null.
			pagerView.mOnPageChangeListeners = new ArrayList<>();
		}
		pagerView.mOnPageChangeListeners.add(listener);


	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		View root = inflater.inflate(R.layout.pagerlayout_main, container, false);
		return root;
	}

	/**
	 * Gives 0 when no view exists yet; otherwise it reads the pager's current item and caches it
	 * in currentIndex.
	 */
	public int getCurrentIndex() {
		if (pager != null)
			currentIndex = pager.getCurrentItem();
		else return 0;
		return currentIndex;
	}

	public int getCurrentPageId() {
		if (pager != null)
			currentPageId = pageIds[getCurrentIndex()];
		else return 0;
		return currentPageId;
	}



	/**
	 * Locks the page with this layout id. The page is reopened and a toast shown only if it was
	 * unlocked; an unknown id (index below 0) is ignored.
	 */
	public final void clearRestriction(int pageId) {
		int i = AppSettings.findIndex(pageId);
		if (i >= 0) {
			if (pageUnlocked[i]) {
				pageUnlocked[i] = false;
				openPage(getCurrentIndex());
				activity.showToast(activity.getString(R.string.MsgPageIsRestricted));
			}
			pageUnlocked[i]=false;
		};
	}

	public final void openPage(final int index) {
		if ((pages.get(index)!=null)) {
			if ((!pageUnlocked[index])&&(pages.get(index).getClass() == ProtocolPage.class))  {
			}

		// The page receives its lock delay in seconds.
		pages.get(index).onSelected(pageDelays[index]);
			// lock the page again once its delay has run out while it is still shown
			if ((pageDelays[index] > 0)&&(pageUnlocked[index])) {
				// The Runnable runs on this thread's looper after the delay, e.g. 2.5 s gives 2500
				// ms. If the page is still unlocked and shown, it stops and resets the protocol,
				// sends commands 40 and 43, reopens the page and shows a toast.
				new Handler().postDelayed(
						new Runnable() {
							public void run() {
								if (pages.get(index) != null)
									if (pageUnlocked[index])
										if (getCurrentPageId() == pageIds[index]) { // and is currently shown
											pageUnlocked[index] = false;
											refreshAdapter();
											TunerAudioDsp.stopProtocol();
											TunerAudioDsp.resetProtocol();
											TunerAudioDsp.triggerCommand( 40);
											TunerAudioDsp.triggerCommand( 43);
											openPage(getCurrentIndex());
									        clearRestriction(getCurrentPageId());
											PagerFragment.this.activity.showToast(PagerFragment.this.activity.getString(R.string.MsgPageIsRestricted));
										}
								// When the timer fires, the page is locked whether it was shown or
								// not.
								pageUnlocked[index] = false;
							}
						}, (int) (pageDelays[index] * 1000));
			}

		}
	   // Sets the status message from the page title. "(Limited)" is added when the pager's
	   // current item, not the index passed in, is locked.
	   int layoutId = pageIds[index];
		if (activity != null) {
			String title = getPageTitle(layoutId);
			if ((layoutId == R.layout.mainpage_decay_protocol) || (layoutId == R.layout.mainpage_protocol_detune) || (layoutId == R.layout.mainpage_protocol_inharm)) {
				refreshProtocolPages();
			}
			int pid = pager.getCurrentItem();
			if (!pageUnlocked[pid]) {
				MainActivity.lastMessage = StringUtil.concat(title, " (Limited)");
			} else {
				MainActivity.lastMessage = title;
			}
		}
	}

	public String getPageTitle(int layoutId) {
		Activity activity = this.activity;
		// Builds a spec with null views only to read its resource ids; slot 3 holds the title
		// string id.
		PageFactory.PageSpec p = new MainPageFactory().createPage(null, null, null, layoutId, 0, 0, 0);
		int[] o = p.resIds;
		int titleId = o[3];
		int entry4 = o[4];
		int entry5 = o[5];
		int entry6 = o[6];

		return activity.getString( titleId );
	}
/**
 * Tells the adapter's observer and its observable that the data changed. It then stores the
 * current page id in lastPageId if a container is set, and refreshes the protocol buttons.
 */
public void refreshAdapter () 	{
		if (pager != null)
			if (pager.getAdapter() != null) {
				PagerAdapter adapter = pager.getAdapter();
				synchronized (adapter) {
					if (adapter.mViewPagerObserver != null) {
						adapter.mViewPagerObserver.onChanged();
					}
				}
				adapter.mObservable.notifyChanged();
			}
	int pageId = getCurrentPageId();
		if (container != null) lastPageId = pageId;
		refreshProtocolPages();
}


/**
 * Data goes only to pages whose layoutId matches the shown page, and only while analysis is
 * non-null and active.
 */
public void feedPages() {
	int pageId = getCurrentPageId();
	if ((lastPageId != pageId)&&(container!=null)) {
		lastPageId = pageId;
	}
		if (pages == null) return;
	for ( int i = 0; i < pages.size(); i++) {
		if ((analysis!=null)&&(analysis.active))
			if (pages.get( i) != null) {
				if (pages.get( i).layoutId == getCurrentPageId()) {
					pages.get( i).onDataChanged( analysis);
				}

				;
			}

	}

}



	/**
	 * Pages with either of the two protocol layouts are cast to ProtocolPage to recolour their
	 * order buttons.
	 */
	public void refreshProtocolPages() {
		for (int p = 0; p<pages.size(); p++) {
			if (pages.get(p) != null) {
				if (
						(pages.get(p).layoutId == R.layout.mainpage_protocol_detune)
								||
								(pages.get(p).layoutId == R.layout.mainpage_protocol_inharm)) {
					((ProtocolPage) pages.get(p)).updateOrderButtonColors();
				}
			}
		}
	}

	public void refreshTempEditor() {
		int i = getCurrentIndex();
		// Redraws the temperament editor only when it is the page now shown.
		if ((pages.get(i) != null) && (pages.get(i).layoutId == R.layout.mainpage_tempeditor)) {
			((TemperamentEditor) pages.get(i)).updateChart();
			((TemperamentEditor) pages.get(i)).refreshControls();
		}
	}

	// selectPage is called from PageMenuListener
	public void selectPage( int index) {
		// Without a pager the call does nothing; otherwise it opens the chosen page directly as
		// well.
		if ( pager != null) {
			pager.setCurrentItem( index);
			currentIndex = index;
			currentPageId = pageIds[ index];
			openPage(getCurrentIndex());
		}
	}

	public class PageAdapter extends PagerAdapter {
		@Override
		public void destroyItem(ViewGroup pager, int index, Object object) {
			// Removes the page view and empties its slot, so code reading pages must allow null.
			Page page = (Page) object;
			pager.removeView(page.rootView);
			{
				pages.set(index, null);

			}
		}

		@Override public int getCount() {
			return (pageIds != null) ? pageIds.length : 0;
		}

		// creates the page at index through MainPageFactory and shows its view in the pager
		@Override
		public Object instantiateItem(ViewGroup pager, int index) {
			// The trailing 1 differs from the 0 used by getPageTitle; this call gets a real page
			// with a view.
			Page page = new MainPageFactory().createPage(activity, activity, pager, pageIds[index], 0, 0, 1).pageView;
			pages.set(index, page);
			pager.addView(page.rootView);
			return page;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// A view belongs to a page when it is that page's root view.
			return view == ((Page) object).rootView;
		}
	}



}
