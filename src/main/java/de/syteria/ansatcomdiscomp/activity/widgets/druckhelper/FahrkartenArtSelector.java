/*
 * Chooses between ticket and surcharge for one selected FG and reports the choice back through
 * setSelectedFahrkartenArt, which drives the next step. Without tariff data the ticket is taken at
 * once. If both parts are relevant, the user picks in a dialog; if only one is, it is taken
 * directly. If neither is, only a protocol warning is written. The class reads the assistant's
 * package fields activity, stack and mTag.
 */
package de.syteria.ansatcomdiscomp.activity.widgets.druckhelper;

import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import de.syteria.androidutils.activity.SyteriaPopupWindow;
import de.syteria.ansatcomdiscomp.R;
import de.syteria.utils.enums.FahrkartenArt;
import de.syteria.utils.enums.MsgBoxStyle;
import de.syteria.utils.esmobjects.FG;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;

public class FahrkartenArtSelector {

    private FG selectedFG;
    private FkDruckAssistent assistent;
    private SyteriaLogger log;
    private boolean ppcWithTarifdaten;

    public FahrkartenArtSelector(FkDruckAssistent assistent, FG selectedFG, boolean ppcWithTarifdaten) {
        this.assistent = assistent;
        this.selectedFG = selectedFG;
        this.log = SyteriaLogger.getLogger();
        this.ppcWithTarifdaten = ppcWithTarifdaten;
        }
    
    /**
     * Zeigt eine Auswahlliste mit den Fahrkartenarten (Fahrkarte, Zuschlag)
     * an, falls für das Gesamtfahrkartenobjekt beides druckbar ist.
     * Bei nur einer druckbaren Fahrkartenart wird diese direkt als
     * Auswahl verwendet und mit dem nächsten Schritt fortgefahren.
     * Ohne Tarifdaten wird immer die Fahrkarte gewählt.
     */
    public void findSelection() {

        boolean findZuschlag = assistent.isZuschlagRelevant(selectedFG);
        boolean findFahrkarte = assistent.isFahrkarteRelevant(selectedFG);

        // Without tariff data the ticket is chosen whatever the relevance flags say, and true
        // records the step for back navigation.
        if (!ppcWithTarifdaten) {
            assistent.setSelectedFahrkartenArt(FahrkartenArt.FAHRKARTE, true);
            return;
            }

        // Only when both parts are printable is there a real choice; the dialog then reports the
        // result with nextStepRequired true.
        if (findZuschlag && findFahrkarte) {
            
            log.d(assistent.mTag, "Rufe startFahrkartenArtDialog() auf");
            
            // Wähle die Fahrkartenart aus, also 'Fahrkarte' oder 'Zuschlag'   
            startFahrkartenArtDialog();
            return;
            }
        
        // A choice with no alternative passes false, so no step is pushed and Back later skips
        // this automatic decision.
        if (findZuschlag) {
            assistent.setSelectedFahrkartenArt(FahrkartenArt.ZUSCHLAG, false);
            return ;
            }

        if (findFahrkarte) {
            assistent.setSelectedFahrkartenArt(FahrkartenArt.FAHRKARTE, false);
            return;
            }
        
        // When neither part is relevant, no type is set and no callback follows, so the assistant
        // stops here after logging.
        SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "findSelection()",
                ESMProtokoll.Kenn.PROG, "Weder Zuschlag noch Fahrkarte ist relevant für Ausdruck!",
                ESMProtokoll.Typ.WARNUNG, null);
        }

    private void startFahrkartenArtDialog() {
        // The array order fixes the item indexes: 0 is ticket and 1 is surcharge, matching the
        // cases in the click switch below.
        final String[] items = {FahrkartenArt.FAHRKARTE.name(),
                                FahrkartenArt.ZUSCHLAG.name()};

        DialogInterface.OnClickListener onItemClickedListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                case 0:
                    assistent.setSelectedFahrkartenArt(FahrkartenArt.FAHRKARTE, true);
                    dialog.dismiss();
                    break;

                case 1:
                    assistent.setSelectedFahrkartenArt(FahrkartenArt.ZUSCHLAG, true);
                    dialog.dismiss();
                    break;
                    }
                }
            };

        // One listener serves both buttons; the which argument tells Back (negative) from Cancel
        // (neutral).
        DialogInterface.OnClickListener buttonListener =  (dialog, id) -> {
            // Benutzer wählte 'Zurück' oder 'Abbrechen'
            dialog.cancel();
            switch (id) {
                case DialogInterface.BUTTON_NEGATIVE:
                    if (assistent.activity != null) {
                        // stepBack pops the latest recorded step and repeats it. For example,
                        // after an FG chosen in a dialog, the popped FGSelection step restarts the
                        // assistant.
                        assistent.activity.runOnUiThread(() -> {
                            assistent.stepBack();
                        });
                        }
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    // Cancel empties the stack, which drops all recorded steps.
                    assistent.stack.clear(); // Auf allen Ebenen den Assistenten abbrechen
                    break;
                    }
        };

        // After cancel() sets the activity to null, no dialog appears and the flow ends silently.
        if (assistent.activity != null) {
            assistent.activity.runOnUiThread(() -> {
                AlertDialog.Builder builder = SyteriaPopupWindow.getMsgBoxBuilder(MsgBoxStyle.Question, assistent.activity);
                builder.setTitle(R.string.label_select_fahrkarten_art);
                builder.setItems(items, onItemClickedListener);

                builder.setNeutralButton(R.string.label_cancel, buttonListener);

                // Back is offered only when an earlier step was recorded, since stepBack on an
                // empty stack would simply restart the assistant.
                if (!assistent.stack.isEmpty()) {
                    builder.setNegativeButton(R.string.label_back, buttonListener);
                    }

                AlertDialog alert = builder.create();
                ListView listView = alert.getListView();
                listView.setId(R.id.listview_welche_fahrkarte); 
                listView.setDivider(ContextCompat.getDrawable(assistent.activity, R.drawable.separator_gradient));
                // The divider height is given in pixels, not density-independent units.
                listView.setDividerHeight(6);

                alert.show();
                });
            }

        }
}
