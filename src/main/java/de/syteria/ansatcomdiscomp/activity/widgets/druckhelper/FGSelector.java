package de.syteria.ansatcomdiscomp.activity.widgets.druckhelper;

import android.app.Activity;

import de.syteria.utils.esmobjects.FG;

import java.util.ArrayList;
import java.util.List;

public class FGSelector {

    protected FkDruckAssistent fkDruckAssistent;
    private Activity activity;
    /**
     * Holds the last dialog built by initSelectDialog. It is replaced on every call with more than
     * one relevant entry.
     */
    FahrkarteSelectDialog selectDialog; 

    
    public FGSelector(FkDruckAssistent fkDruckAssistent, Activity activity) {
        this.fkDruckAssistent = fkDruckAssistent;
        this.activity = activity;
        }


    /**
     * Filtert die relevanten Fahrkarten. Ist genau eine Fahrkarte relevant,
     * wird sie direkt im Assistenten gesetzt.
     * 
     * Ist mehr als eine Fahrkarte relevant, so wird eine Auswahl angezeigt.
     * Ist keine Fahrkarte relevant, passiert nichts.
     * 
    * @param fkList   Die Liste aller Fahrkarten
    */
    public void findFahrkarte(List<FG>fkList) {

        List<FG> relevantFG = filterRelevantFG(fkList);
        
        switch(relevantFG.size()) {

            case 0:
                // Nichts relevant, nichts zu tun
                break;

            case 1:
                // Passing false records no step, because a list with a single entry offered the
                // user no choice to go back to.
                fkDruckAssistent.setSelectedFG(relevantFG.get(0), false);
                break;
            default:
                startFahrkarteDialog(relevantFG);
                }
            }        


    /**
     * Liefert alle Fahrkarten mit Personen, bei denen Fahrkarte oder
     * Zuschlag für den Ausdruck relevant ist.
     *
     * @param fkList       Die Liste aller Fahrkarten
     * @return             Die relevanten Fahrkarten
     */
    private List<FG> filterRelevantFG(List<FG> fkList) {

        List<FG> relevantFG = new ArrayList<FG>();

        // Keeps the order of fkList. Only entries with persons and at least one relevant part
        // pass.
        for (FG FG : fkList) {
            if (FG.getPersAnz() > 0 && (fkDruckAssistent.isFahrkarteRelevant(FG) || fkDruckAssistent.isZuschlagRelevant(FG))) {
                relevantFG.add(FG);
                }
            }

        return relevantFG;
        }

    private void startFahrkarteDialog(List<FG> relevantFG) {

        initSelectDialog(relevantFG);


        // The dialog is built even when the activity is finishing, but it is only shown otherwise.
        if (!activity.isFinishing()) {
            activity.runOnUiThread(selectDialog);
            }
        }


    void initSelectDialog(List<FG> relevantFG) {

        this.selectDialog = new FahrkarteSelectDialog(activity, fkDruckAssistent, relevantFG);

    }

    }
