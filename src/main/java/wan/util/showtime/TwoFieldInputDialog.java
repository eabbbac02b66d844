/*
 * Builds an alert dialog with two single-line text fields separated by a text label, and leaves it
 * to a subclass to decide in onConfirm whether the entered pair is accepted. OK passes both texts
 * to onConfirm and closes the dialog only when it returns true, so a rejected entry keeps the
 * dialog open for correction; Cancel closes through dismissDialog.
 */
package wan.util.showtime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class TwoFieldInputDialog extends AlertDialog.Builder
        implements DialogInterface.OnClickListener {
    private TextView messageView;

    private EditText firstInput;
    private EditText secondInput;

    /**
     * Both initial texts are shown as given; the divider is a string resource placed between the
     * two fields in one horizontal row.
     */
    public TwoFieldInputDialog(final Context context,
                               final int titleRes, final int dividerRes,
                               String firstInitialText, String secondInitialText) {
        super(context);
        this.setTitle(titleRes);

        firstInput = new EditText(context);
        firstInput.setInputType(InputType.TYPE_CLASS_TEXT);
        firstInput.setSingleLine();
        firstInput.setText(firstInitialText);

        messageView = new TextView(context);
        messageView.setText(dividerRes);

        secondInput = new EditText(context);
        secondInput.setInputType(InputType.TYPE_CLASS_TEXT);
        secondInput.setSingleLine();
        secondInput.setText(secondInitialText);

        LinearLayout llayout = new LinearLayout(context);
        llayout.setOrientation(LinearLayout.HORIZONTAL);
        llayout.addView(firstInput);
        llayout.addView(messageView);
        llayout.addView(secondInput);

        this.setView(llayout);

        // Both buttons start with this class as their listener; show then reroutes OK so its
        // clicks go through onClick without the automatic dismiss.
        this.setPositiveButton(android.R.string.ok, this);
        this.setNegativeButton(android.R.string.cancel, this);
    }

    @Override
    public AlertDialog show() {
        final AlertDialog dialog = super.show();
        // A builder's buttons always dismiss after their click, so OK is routed here instead.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TwoFieldInputDialog.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        });
        return dialog;
    }

    /**
     * Cancel closes through this method, so a subclass can override it to act before or instead of
     * dismissing.
     */
    public void dismissDialog(DialogInterface dialog) {
        dialog.dismiss();
    }

    public abstract boolean onConfirm(final String firstText,
                                      final String secondText);

    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            boolean canDismiss = onConfirm(
                    firstInput.getText().toString(),
                    secondInput.getText().toString()
            );
            if (canDismiss) {
                dialog.dismiss();
            }
        } else {
            dismissDialog(dialog);
        }
    }
}
