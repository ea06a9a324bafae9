/*
 * Builds and shows a text-entry dialog for temperament cent values when run, wiring its input and
 * buttons to listeners that share the TemperamentEditor. The editor's editText is pointed at this
 * dialog's input, so the watcher and the Set and Clear listeners all act on the same field.
 * Existing values are prefilled only when exactly twelve are given.
 */
package app.tuner.ui;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.util.MathUtil;
import de.prinelio.harmonictuner.free.R;

/**
 * Shows the dialog for entering temperament cent values as text.
 */
public class TemperamentInputDialog implements Runnable {

  /**
   * Cent values to prefill, used only when the array holds exactly 12 entries, ordered C to B.
   */
  public final double[] tempCents;
  public final TemperamentEditor controller;

  public TemperamentInputDialog(TemperamentEditor pParent, double[] pTempCents) {
    controller = pParent;
    tempCents = pTempCents;
  }

  @Override
  public void run() {
    final Dialog mDialog = new Dialog(controller.activity);
    mDialog.setTitle("Temperament Input");
    mDialog.setContentView(R.layout.dialog_tempinput);
    final Button buttonSet = (Button) mDialog.findViewById(R.id.buttonSet);
    // Starts disabled; the button is handed to TemperamentTextWatcher together with the status
    // view.
    buttonSet.setEnabled(false);
    final Button buttonCancel = (Button) mDialog.findViewById(R.id.buttonCancel);
    final Button buttonClear = (Button) mDialog.findViewById(R.id.buttonClear);
    final TextView txtStatus = (TextView) mDialog.findViewById(R.id.txtStatus);
    controller.editText = (EditText) mDialog.findViewById(R.id.txtInput);
    // Attached before the text is set below, so the prefilled or empty text also passes through
    // the watcher.
    controller.editText.addTextChangedListener(new TemperamentTextWatcher(controller, buttonSet, txtStatus));
    buttonSet.setOnClickListener(new TemperamentSetListener(controller, mDialog));
    buttonCancel.setOnClickListener(new DismissListener(controller, mDialog));
    buttonClear.setOnClickListener(new ClearTextListener(controller));
    // Any other length, including zero, leaves the input blank and the status text as the layout
    // defines it.
    if (tempCents.length == 12) {
      controller.editText.setText(MathUtil.formatCentList(tempCents));
      txtStatus.setText("Format: Cent values C, C#, ... B separated by space/comma");
    }
    else controller.editText.setText("");
    mDialog.show();
  }
  }
