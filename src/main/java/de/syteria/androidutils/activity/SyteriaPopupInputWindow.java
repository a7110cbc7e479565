/*
 * Wraps an AlertDialog holding one EditText for text entry, with OK and Cancel buttons whose
 * clicks are forwarded to listeners that can be set after construction. The dialog is built once
 * in the constructor with the title and icon from SyteriaPopupWindow's style builder. show()
 * clears the input, focuses it and asks for the soft keyboard shortly after. Pressing Enter with
 * non-empty text clicks OK and closes the dialog; getInput returns the text with line breaks
 * removed.
 */
package de.syteria.androidutils.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import de.syteria.androidutils.R;
import de.syteria.utils.enums.MsgBoxStyle;

public class SyteriaPopupInputWindow {
    private final Context context;
    String msg;
    MsgBoxStyle style;
    AlertDialog dlg;
    EditText editText;

    private OnClickListener positiveListener;

    private OnClickListener negativeListener;

    public SyteriaPopupInputWindow(CharSequence title, String message, MsgBoxStyle style, Context context) {
        super();
        this.msg = message;
        this.style = style;
        if (context == null) {
            // Checked before the EditText is created, because creating it needs the context.
            throw new IllegalArgumentException("Context darf nicht null sein!");
        }
        editText = new EditText(context);
        this.msg = message;
        this.style = style;
        this.context = context;
        editText.setText("");
        AlertDialog.Builder dlgbuilder = SyteriaPopupWindow.getMsgBoxBuilder(style, context);
        if (title != null && title.length() > 0)
            dlgbuilder.setTitle(title);
        dlgbuilder.setMessage(message);
        dlgbuilder.setView(editText);
        // The lambdas read the listener fields at click time, so a listener set after construction
        // still applies; a null listener means the click only closes the dialog.
        dlgbuilder.setPositiveButton(R.string.label_ok, (dialog, which) -> {
            if (positiveListener != null)
                positiveListener.onClick(dialog, which);
        }
        );
        dlgbuilder.setNegativeButton(R.string.label_cancel, (dialog, which) -> {
            if (negativeListener != null)
                negativeListener.onClick(dialog, which);
        }
        );
        dlg = dlgbuilder.create();
        editText.setOnKeyListener((v, keyCode, event) -> {
            // If the event is a key-up event on the "enter" button
            if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                // Line breaks are stripped first, so input made only of line breaks does not
                // confirm: "\n" leaves the dialog open, while "12\n" clicks OK.
                if (!editText.getText().toString().replaceAll("\n", "").isEmpty()) {
                    dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    dlg.dismiss();
                    return true;
                }
            }
            // Returning false lets the EditText handle every other key normally.
            return false;
        });
    }

    public void setPositiveButton(OnClickListener listener) {
        positiveListener = listener;
        if (dlg != null) {
            dlg.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.label_ok), listener);
        }
    }

    public void setNegativeButton(OnClickListener listener) {
        negativeListener = listener;
        if (dlg != null) {
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.label_cancel), listener);
        }
    }

    public String getInput() {
        // For example, "ab\ncd" is returned as "abcd".
        return editText.getText().toString().replaceAll("\n", "");
    }

    public void setCancelable(boolean b) {
        dlg.setCancelable(b);
    }

    public void setText(String txtDataStatus) {
        dlg.setMessage(txtDataStatus);
    }

    public void show() {
        // Popup Öffnen mit leerer Eingabe
        editText.setText("");
        editText.requestFocus();
        dlg.show();

        // Öffnung der Tastatur verzögern:
        editText.postDelayed(() -> {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }, 200);

    }

    public void setInputType(int inputType) {
        editText.setInputType(inputType);
    }

    /**
     * Replaces all filters on the field; for example, a single InputFilter.LengthFilter(4) caps
     * the input at four characters.
     */
    public void setFilter(InputFilter[] filter) {
        editText.setFilters(filter);
    }

    public void hide() {
        // hide only makes the dialog invisible so it can be shown again, while dismiss closes it.
        dlg.hide();
    }

    public void dismiss() {
        dlg.dismiss();
    }

    public boolean isShowing() {
        return dlg.isShowing();
    }

    public void setOnKeyListener(OnKeyListener keyListener) {
        dlg.setOnKeyListener(keyListener);
    }

}
