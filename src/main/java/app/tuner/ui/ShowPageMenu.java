/*
 * Builds and shows the overlay-temperament popup at an anchor view. It lists Off, Detected and
 * then every temperament name, with ids counting up from 0, and checks the item that matches
 * AppSettings.overlayTemperament. PageMenuClickListener turns the chosen id back into the setting
 * by subtracting 2, so this order and numbering must stay in step with it.
 */
package app.tuner.ui;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.PopupMenu;

import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.free.R;

public class ShowPageMenu implements Runnable {
    public final TunerDisplay page;
    public final View anchorView;

    @Override
    public void run() {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(page.activity, R.style.PageMenuStyle);
        PopupMenu popupMenu = new PopupMenu(wrapper, anchorView);
        // n serves as both the new item's id and its position for getItem, because every item goes
        // into group 0 with order 0 in the order it is added.
        int n = 0;
        popupMenu.getMenu().add(0, n, 0, "Off");
        if (AppSettings.overlayTemperament == -2) {
            popupMenu.getMenu().getItem(n).setChecked(true);
            popupMenu.getMenu().getItem(n).setCheckable(true);
        }
        popupMenu.getMenu().add(0, ++n, 0, "Detected");
        if (AppSettings.overlayTemperament == -1) {
            popupMenu.getMenu().getItem(n).setChecked(true);
            popupMenu.getMenu().getItem(n).setCheckable(true);
        }
        // Temperament i gets id i + 2, which is why the check compares i directly with the
        // setting.
        for (int i = 0; i < MainActivity.temperament.allNames.size(); i++) {
            String name = MainActivity.temperament.allNames.get(i);
            popupMenu.getMenu().add(0, ++n, 0, name);
            if (i == AppSettings.overlayTemperament) {
                popupMenu.getMenu().getItem(n).setChecked(true);
                popupMenu.getMenu().getItem(n).setCheckable(true);
            }
        }
        popupMenu.setOnMenuItemClickListener(new PageMenuClickListener(page));
        popupMenu.show();
    }

    public ShowPageMenu(final TunerDisplay page, View anchorView) {
        this.page = page;
        this.anchorView = anchorView;
    }
}
