/*
 * Shows a message dialog with a single neutral OK button and reports its visibility to
 * property-change listeners under the name VISIBLE. show() fires false to true, and the dismiss
 * listener fires true to false however the dialog closes. The static getMsgBoxBuilder maps a
 * MsgBoxStyle to a title and icon and is also used by SyteriaPopupInputWindow.
 */
package de.syteria.androidutils.activity;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import de.syteria.androidutils.R;
import de.syteria.utils.enums.MsgBoxStyle;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 *  Popup-View or message box with 'OK' Button and no userinteraction
 */
public class SyteriaPopupWindow {
    private final AlertDialog dlg;
    private final PropertyChangeSupport pss;
    public static final String VISIBLE = "Dialog currently showing";

    public SyteriaPopupWindow(CharSequence msg, MsgBoxStyle style, Context context) {
        AlertDialog.Builder dlgBuilder = getMsgBoxBuilder(style, context);
        dlgBuilder.setMessage(msg);
        // A null listener means OK only closes the dialog, which still fires the dismiss event.
        dlgBuilder.setNeutralButton(R.string.label_ok,null);
        dlg = dlgBuilder.create();
        // Listeners receive the dialog itself as the event source.
        pss = new PropertyChangeSupport(dlg);
        // PropertyChangeSupport fires only when old and new values differ; true and false always
        // differ, so every dismiss notifies.
        dlg.setOnDismissListener(dialog -> pss.firePropertyChange(VISIBLE, true, false));
    }
    public static AlertDialog.Builder getMsgBoxBuilder(MsgBoxStyle style, Context context ) {
        final String caption;
        final int iconIdr;

        // Fehler and Exclamation share one icon and differ only in the title; any other style
        // value throws IncompatibleClassChangeError.
        switch (style){
            case Info:
                iconIdr = R.drawable.dialog_information;
                caption = "Hinweis";
                break;
            case Exclamation:
                iconIdr =R.drawable.dialog_important;
                caption = "Achtung!";
                break;
            case Question:
                iconIdr = R.drawable.dialog_question;
                caption = "Frage!";
                break;
            case Fehler:
                iconIdr = R.drawable.dialog_important;
                caption = "Fehler!";
                break;
            default:
                throw new IncompatibleClassChangeError();
        }

        // Returned without create(), so callers can still add a message, view and buttons.
        AlertDialog.Builder dlgbuilder = new AlertDialog.Builder(context);
        dlgbuilder.setTitle(caption);
        dlgbuilder.setIcon(iconIdr);

        return dlgbuilder;
    }

    /**
     * Create an simple message box and show it.
     *
     * @param msg to show in Dialog
     * @param style icon and title of the Dialog
     * @param context where to show the Popup
     */
    public static void showMsgBox(CharSequence msg, MsgBoxStyle style, Context context) {

        // The instance is not returned, so no property listener can be attached to this dialog.
        SyteriaPopupWindow popup = new SyteriaPopupWindow(msg, style, context);
        popup.show();

    }

    public void show () {
        dlg.show();
        // Fired after show() has returned, with no check whether the dialog was already visible.
        pss.firePropertyChange(VISIBLE, false, true);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        pss.removePropertyChangeListener(propertyName, listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        pss.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pss.removePropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pss.addPropertyChangeListener(listener);
    }

    public void dismiss() {
        // Triggers the dismiss listener, which fires VISIBLE from true to false.
        dlg.dismiss();
    }
}
