/*
 * Makes the activity's page fragment select the page currently saved in AppSettings.screenPage.
 */
package app.tuner.ui;

import de.prinelio.harmonictuner.MainActivity;

public class RefreshRunnable implements Runnable {
        public final MainActivity activity;

        public RefreshRunnable(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.pageFragment.selectPage(AppSettings.screenPage);
        }
    }
