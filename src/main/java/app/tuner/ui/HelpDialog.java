/*
 * Builds and at once shows a help dialog with no window title. The header and body text come from
 * the constructor arguments, and the OK button dismisses it.
 */
package app.tuner.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import de.prinelio.harmonictuner.free.R;

public class HelpDialog extends Dialog {
    public HelpDialog(Context context, String title, String message) {
        super(context);

        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_help);

        Button buttonOK = this.findViewById(R.id.buttonOK);
        TextView tvTitle = this.findViewById(R.id.header2);
        TextView tvText = this.findViewById(R.id.text);

        tvTitle.setText(title);
        tvText.setText(message);

        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpDialog.this.dismiss();
            }
        });

        // Constructing the object shows it, so callers do not call show themselves.
        this.show();
    }
}
