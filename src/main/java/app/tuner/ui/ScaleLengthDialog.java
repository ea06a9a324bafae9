/*
 * Opens a dialog for a custom scale length. On OK it checks the entry, converts inches to
 * millimetres and stores the value as the panel's custom preset and current scale. Every rejection
 * and Cancel return the spinner to the previously selected index.
 */
package app.tuner.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

public class ScaleLengthDialog implements Runnable {
    public final ScaleEditorPanel owner;
    public final Context context;

    public ScaleLengthDialog(ScaleEditorPanel owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Scale Length (mm or inch)");

        final EditText input = new EditText(context);
        input.setPadding(10, 0, 10, 0);
        input.setInputType(2);
        input.setRawInputType(3);

        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty input is handled like Cancel.
                if (input.getText().toString().length() < 1) {
                    owner.scaleSpinner.setSelection(owner.selectedIndex);
                    return;
                }

                double newLength;
                try {
                    newLength = Double.valueOf(input.getText().toString());
                } catch (NumberFormatException e) {
                    owner.activity.showToast("Not a good scale length.");
                    owner.scaleSpinner.setSelection(owner.selectedIndex);
                    return;
                }
                // The accepted range is 5 to 2540 before conversion; 2540 mm equals 100 inches.
                if (newLength < 5 || newLength > 2540) {
                    owner.activity.showToast("Not a good scale length.");
                    owner.scaleSpinner.setSelection(owner.selectedIndex);
                    return;
                }

                // values below 100 are taken as inches
                if (newLength < 100) {
                    // For example, 25.5 becomes 647.7 mm, while any value of 100 or more is kept
                    // as millimetres.
                    newLength *= 25.4;
                }
                // The value goes to the saved setting, the last preset slot and the current scale,
                // and the custom slot becomes the selection.
                AppSettings.guitSetupCustomLength = newLength;
                owner.scaleLengths[owner.scaleLengths.length - 1] = newLength;
                owner.selectedIndex = owner.scaleLengths.length - 1;
                owner.scaleLength = newLength;
                AppSettings.guitSetupScale = owner.selectedIndex;
                if (owner.scaleSpinner != null) {
                    // The adapter is rebuilt because each label shows its length, so the custom
                    // entry displays the new value.
                    owner.scaleSpinner.setAdapter(owner.createScaleAdapter());
                }
                if (owner.scaleSpinner != null) {
                    // Selecting the custom slot, not the Set Custom entry after it, stores the
                    // length without reopening this dialog.
                    owner.scaleSpinner.setSelection(owner.scaleLengths.length - 1);
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                owner.scaleSpinner.setSelection(owner.selectedIndex);
            }
        });

        builder.show();
    }
}
