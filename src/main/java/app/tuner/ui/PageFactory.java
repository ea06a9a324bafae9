package app.tuner.ui;

import android.app.Activity;
import android.view.ViewGroup;

import de.prinelio.harmonictuner.MainActivity;

public class PageFactory {
    // Subclasses build the actual pages.
    public PageSpec createPage(
            MainActivity mainActivity,
            Activity showingActivity,
            ViewGroup parent,
            int styleRes, // Resource for inflating the view layout of the panel.
            int firstId,
            int secondId,
            int unlocked) {
        throw null;
    }

    public class PageSpec {

        public PageSpec(Page pageView, int[] resIds) {
            this.pageView = pageView;
            this.resIds = resIds;
        }

        public Page pageView;
        public int[] resIds;
    }
}
