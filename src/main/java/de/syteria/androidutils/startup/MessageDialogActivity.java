/*
 * Shows a single message box described by intent extras and reports the user's choice as the
 * activity result: RESULT_OK from the button, and RESULT_CANCELED on cancel or when no extras are
 * given. The dialog is built in onResume and kept in a field, so a later resume does not open a
 * second one.
 */
package de.syteria.androidutils.startup;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import de.syteria.androidutils.R;
import de.syteria.androidutils.activity.SyteriaPopupWindow;
import de.syteria.utils.enums.MsgBoxStyle;

public class MessageDialogActivity extends AppCompatActivity {
    public static final String MSG_STYLE = "MessageBox Style";
    public static final String MSG_TITLE = "MessageBox Title";
    public static final String MSG_TEXT = "MessageBox Text";
    public static final String MSG_TAG = "MessageBox Tag";
    public static final String MSG_BUTTON_STRING_RESOURCE = "MessageBox Button string id";

    /**
     * Kept so onResume can tell whether the box is already on screen.
     */
    private AlertDialog dialog;

    /**
     * Start this activity with the following key value pairs:
     * {@link #MSG_STYLE} MsgBoxStyle value
     * {@link #MSG_TITLE} title
     * {@link #MSG_TEXT} text
     * {@link #MSG_BUTTON_STRING_RESOURCE} optional string resource id
     *  and check the result code if "OK" was clicked
     */
    public MessageDialogActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_dialog);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the activity while the box is open must not stack another one.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                CharSequence text = getCharSequenceFromExtras(extras, MSG_TEXT);
                CharSequence title = getCharSequenceFromExtras(extras, MSG_TITLE);
                MsgBoxStyle style = (MsgBoxStyle) extras.getSerializable(MSG_STYLE);
                if (style == null) {
                    style = MsgBoxStyle.valueOf(extras.getString(MSG_STYLE));
                }
                // Falls back to the OK label when no button string resource id is passed.
                int strID = extras.getInt(MSG_BUTTON_STRING_RESOURCE, R.string.label_ok);

                AlertDialog.Builder builderMsg = SyteriaPopupWindow.getMsgBoxBuilder(style, this);
                if (null != title) {
                    builderMsg.setTitle(title);
                }
                builderMsg.setMessage(text);
                // Each outcome sets its result before finish, so the caller receives it.
                builderMsg.setNeutralButton(strID, (dialogInterface, i) -> {
                    setResult(RESULT_OK);
                    finish();
                });
                // Allows cancelling, e.g. by back press, which the listener below reports as
                // RESULT_CANCELED.
                builderMsg.setCancelable(true);
                builderMsg.setOnCancelListener(dialogInterface -> {
                    setResult(RESULT_CANCELED);
                    finish();
                });
                dialog = builderMsg.show();
                return; // all good and work started
            }
        }

        // Reached without an intent or extras: there is nothing to show, so the caller sees a
        // cancel.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * getString yields null when the stored value is not a String, e.g. styled text, so
     * getCharSequence is tried next; title and text may be passed either way.
     */
    private CharSequence getCharSequenceFromExtras(Bundle extras, String key) {
        String charSequence = extras.getString(key);
        if (charSequence == null) {
            return extras.getCharSequence(key);
        }
        return charSequence;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Disable the Options Menu
        return false;
    }
}
