/*
 * Shows a question-style dialog in which the user picks a count from 0 to maxAnzahl, preset to
 * defwert, and passes the count to a callback when OK is pressed. The constructor builds the whole
 * dialog, and showDialog stores the handler and then shows it. The OK listener reads the handler
 * field only when clicked, so it sees the handler from the latest showDialog call. Cancel has no
 * listener and reports nothing.
 */
package de.syteria.ansatcomdiscomp.activity.widgets.druckhelper;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import de.syteria.androidutils.activity.SyteriaPopupWindow;
import de.syteria.ansatcomdiscomp.R;
import de.syteria.utils.enums.MsgBoxStyle;

public class PersAnzahlDialog {
	public static final int NUMBERPICKER_ID = 2112187399;

	private PersAnzahlDialogResultHandler handler;
	private AlertDialog dlg;

	public interface PersAnzahlDialogResultHandler {
		public void anzahlResult(int anzahl);
	}

	public PersAnzahlDialog(Context context, String msg, int defwert, int maxAnzahl) {
		AlertDialog.Builder builder = SyteriaPopupWindow.getMsgBoxBuilder(MsgBoxStyle.Question, context);
		builder.setTitle(R.string.title_dlg_PersonenAnzahl);
		builder.setMessage(msg);

		final NumberPicker picker = new NumberPicker(context);
		picker.setId(NUMBERPICKER_ID);
		picker.setMinValue(0);
		picker.setMaxValue(maxAnzahl);
		picker.setValue(defwert);
		// Blocks focus on the picker's inner text field, so no soft keyboard opens and the value
		// changes only by scrolling the wheel.
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		builder.setView(picker);

		builder.setNegativeButton(R.string.label_cancel, null);
		builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The handler is set only by showDialog, so this null check covers an OK click
				// before any showDialog call.
				if (handler != null) {
					handler.anzahlResult(picker.getValue());
				}
			}
		});
		dlg = builder.create();
	}

	/**
	 * A null handler throws before the dialog is shown, so an OK click can never lose its result.
	 */
	public void showDialog(PersAnzahlDialogResultHandler handler) throws IllegalArgumentException {
		if (handler != null) {
			this.handler = handler;
			dlg.show();
		} else {
			throw new IllegalArgumentException(PersAnzahlDialogResultHandler.class.getSimpleName() + " darf nicht null sein!");
		}
	}
}
