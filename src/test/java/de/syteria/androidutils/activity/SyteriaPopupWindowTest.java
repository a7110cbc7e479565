/*
 * Checks two popup classes on a plain activity. SyteriaPopupWindow shows its text with an OK
 * button, closes on OK and reports its visibility through a property listener.
 * SyteriaPopupInputWindow shows a cancel button and, on Enter in its text field, passes the input
 * to the positive handler and closes. After each show or click, the main looper is idled so that
 * queued dialog work runs before the assertions.
 */
package de.syteria.androidutils.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import de.syteria.utils.enums.MsgBoxStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyteriaPopupWindowTest {
    @Test
    public void popupShowsTextAndOkClosesIt() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> visible = new ArrayList<>();
        SyteriaPopupWindow p = new SyteriaPopupWindow("Kein Drucker", MsgBoxStyle.Fehler, a);
        // Records every new VISIBLE value; the expected sequence is true on show, then false after
        // OK.
        p.addPropertyChangeListener(SyteriaPopupWindow.VISIBLE, e -> visible.add(e.getNewValue()));
        p.show();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Kein Drucker", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        assertEquals("OK", d.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // OK is the neutral button, and clicking it closes the dialog.
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        assertEquals(List.of(true, false), visible);
    }

    @Test
    public void inputWindowEnterRunsOkHandler() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SyteriaPopupInputWindow w = new SyteriaPopupInputWindow("PIN", "Bitte PIN", MsgBoxStyle.Question, a);
        List<String> got = new ArrayList<>();
        w.setPositiveButton((dlg, which) -> got.add(w.getInput()));
        w.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(w.isShowing());
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Abbrechen", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The view holding focus in the dialog is taken to be the input field.
        TextView edit = (TextView) d.getCurrentFocus();
        // The text contains a newline and is followed by an Enter key-up; the handler must receive
        // "1234", so the input it gets leaves out the newline, and the window must then be closed.
        edit.setText("12\n34");
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("1234"), got);
        assertFalse(w.isShowing());
    }
}
