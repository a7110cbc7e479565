/*
 * Runnable that shows a question dialog listing the relevant FGs through FGAdapter, so it must run
 * on the UI thread. Tapping an entry closes the dialog and hands that FG to the assistant, which
 * then continues with choosing the ticket type. Cancel instead clears the assistant's step stack.
 */
package de.syteria.ansatcomdiscomp.activity.widgets.druckhelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import de.syteria.androidutils.activity.SyteriaPopupWindow;
import de.syteria.ansatcomdiscomp.R;
import de.syteria.ansatcomdiscomp.activity.widgets.FGAdapter;
import de.syteria.utils.enums.MsgBoxStyle;
import de.syteria.utils.esmobjects.FG;

import java.util.List;

public class FahrkarteSelectDialog implements Runnable {
	
	private FkDruckAssistent fkDruckAssistent;

	private List<FG> relevantFG;

	final private Activity activity;

	public FahrkarteSelectDialog(Activity activity, FkDruckAssistent fkDruckAssistent, List<FG> relevantFG) {
		this.activity = activity;
		this.fkDruckAssistent = fkDruckAssistent;
		this.relevantFG = relevantFG; 

		};
		
	@SuppressLint("InflateParams") 
	@Override
	public void run() {
		AlertDialog.Builder msgBoxBuilder = SyteriaPopupWindow.getMsgBoxBuilder(MsgBoxStyle.Question, activity);
		msgBoxBuilder.setTitle("Welche Fahrkarte soll gedruckt werden?");
		LayoutInflater layoutInflater = activity.getLayoutInflater();

		msgBoxBuilder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		// Emptying the stack drops every recorded step, so no back navigation to earlier dialogs
		// remains.
		fkDruckAssistent.stack.clear(); // Auf allen Ebenen den Assistenten abbrechen
		}
		});

		@SuppressLint("InflateParams") final ListView listView = (ListView) View.inflate(activity,R.layout.listview_gradient,null);

		// Footer als Abstand nach unten
		View footer = layoutInflater.inflate(R.layout.list_end_view, listView, false);
		// The footer is added as not selectable, so it only adds spacing and never triggers the
		// item click handler.
		listView.addFooterView(footer, null, false);

		msgBoxBuilder.setView(listView);

		// The assistant is passed as the relevance checker so rows show the not-printable icons;
		// the FW supplies the guest name for the first row.
		FGAdapter arrayAdapter = new FGAdapter(activity, relevantFG, fkDruckAssistent.selectedFahrtwunsch.getFw(), fkDruckAssistent);
		listView.setAdapter(arrayAdapter);

		final AlertDialog dialog = msgBoxBuilder.create();
		// The position indexes relevantFG directly. This is valid because the adapter sorted that
		// same list, and the footer comes after all items and cannot be clicked.
		listView.setOnItemClickListener((parent, itemView, position, id) -> {
		dialog.dismiss();
		// Passing true pushes the FGSelection step, so a later Back in the ticket type dialog can
		// return to this selection.
		fkDruckAssistent.setSelectedFG(relevantFG.get(position), true);
		});
		dialog.show();
			
		}
	}
