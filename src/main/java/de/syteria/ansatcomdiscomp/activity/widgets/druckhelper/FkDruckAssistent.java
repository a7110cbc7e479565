package de.syteria.ansatcomdiscomp.activity.widgets.druckhelper;

import android.app.Activity;

import de.syteria.androidutils.printer.PrinterFassade;
import de.syteria.ansatcomdiscomp.R;
import de.syteria.utils.enums.FahrkartenArt;
import de.syteria.utils.esmobjects.DruckData;
import de.syteria.utils.esmobjects.FG;
import de.syteria.utils.esmobjects.FwWrapper;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;

import java.util.List;
import java.util.Stack;

/**
 * Mit diesem Assistenten können Sie den Druck einer oder mehrerer Fahrkarten in einem
 * Fahrtwunsch steuern. 
 * <p>
 * Um den Druck einer Fahrkarte in einem Fahrtwunsch zu starten, setzen Sie mit
 * {@link #setFahrkartenSelector(FGSelector)} einen Selector und rufen dann die 
 * Methode {@link #startAssistent(boolean)} auf. Die restlichen 
 * Werte zur Bestimmung wie gedruckt werden soll (Fahrkarte/ Zuschlag), aus welcher
 * Fahrkarte gedruckt werden soll und welche Personenanzahl aufgedruckt werden soll,
 * werden nacheinander in der entsprechenden Reihenfolge abgefragt.
 * 
 * Sie erhalten Callbacks über das Objekt {@link FkDruckAssistentHandler}.
 * 
 * @see FkDruckAssistentHandler
 *
 */
public class FkDruckAssistent implements FGRelevanzChecker {

    /**
     * Records completed steps on the stack. The order of the constants has no meaning.
     */
    private enum AssistentStep {
        FGSelection,
        FahrkartenArt,
        Finished,
        SetPersonenZahl
        }

    private FahrkartenArt selectedFahrkartenArt = null;
    private FG selectedFG = null;
    private List<FG> fahrkartenDaten;

    /**
     * Package-private so the dialog classes in this package can read the Fahrtwunsch and activity.
     */
    FwWrapper selectedFahrtwunsch;
    /**
     * cancel() sets this to null. stepBack and FahrkartenArtSelector then do nothing further.
     */
    Activity activity;
    ESMProtokoll protokoll;
    private FkDruckAssistentHandler handler;
    private final PrinterFassade printerFassade;
    private FGSelector fahrkartenSelector = null;
    private boolean ppcWithTarifdaten;
    /**
     * Each entry is pushed after a step completed with a user choice. stepBack pops one entry to
     * decide what to ask again.
     */
    Stack<AssistentStep> stack;
    String mTag;
    private SyteriaLogger log;

    public FkDruckAssistent(Activity activity, FwWrapper selectedFahrtwunsch, List<FG> fahrkartenSummary,
            FkDruckAssistentHandler handler) {

        this.activity = activity;
        this.selectedFahrtwunsch = selectedFahrtwunsch;
        this.fahrkartenDaten = fahrkartenSummary;
        this.handler = handler;

        this.printerFassade = PrinterFassade.getInstance();
        
        // hole sich alle notwendigen Variablen
        SyteriaFactory syteriaFactory = SyteriaFactory.getInstance();
        this.protokoll = syteriaFactory.getProtokoll();
        this.stack = new Stack<>();
        this.mTag = syteriaFactory.TAG() + "_" + this.getClass().getSimpleName();
        this.log = SyteriaLogger.getLogger();
        }

    /**
     * Setzt die FGselection, die den Nutzer fragt, welche Fahrkarte
     * gedruckt werden soll. Dies muss für startAssistent() gesetzt werden.
     * 
     * @param fahrkartenSelector
     */
    public void setFahrkartenSelector(FGSelector fahrkartenSelector) {
        this.fahrkartenSelector = fahrkartenSelector;
        }
    
    /**
     * Geht einen Schritt zurück im Assistenten.
     * 
     * Wurden mehrere Fahrkarten selektiert, so wird der Dialog für die Auswahl
     * zur Fahrkartenselektion wieder geöffnet.
     */
    public void stepBack() {
        if (activity != null) {

            // With no recorded step, going back restarts the whole assistant.
            if (stack.isEmpty()) {
                log.d(mTag, "stepBack(): stack is Empty, Wiederhole Schritt startAssistent()");
                
                startAssistent(ppcWithTarifdaten);
                
            } else {
                AssistentStep step = stack.pop();

                log.d(mTag, "stepBack(): Wiederhole Schritt " + step);

                // FGSelection and FahrkartenArt restart from the beginning. Finished asks for the
                // kind again rather than for the count. SetPersonenZahl asks for the count again.
                switch (step) {
                case FGSelection:
                case FahrkartenArt:
                    startAssistent(ppcWithTarifdaten);
                    break;
                case Finished:
                    findFahrkartenArt();
                    break;
                case SetPersonenZahl:
                    setPersonenAnzahl();
                    break;
                    }
                }
            }
        }

    /**
     * Startet den Prozess / Assistenten für den Druck einer Fahrkarte.
     * Der Assistent geht diese Schritte durch:
     * Überprüft, ob etwas zum drucken ist (automatische Selektion des Wegs)
     * Fahrkartenart Zuschlag oder Fahrkarte / oder mehrere Fahrkarten
     * Personenanzahl
     * 
     * Dann wird der Callback für fkDruckAusgewaehlt aufgerufen.
     * 
     * Es ist notwendig vor dem Start einen FahrkartenSelector zu setzen
     * mithilfe der Methode {@link #setFahrkartenSelector(FGSelector)}
     * 
     * @param ppcWithTarifdaten Ob der Drucker über Tarifdaten verfügt
     */
    public void startAssistent(boolean ppcWithTarifdaten) {

        // Fails before any state changes, so a missing selector leaves the previous run untouched.
        if (fahrkartenSelector == null) {
            throw new IllegalStateException("fahrkartenSelector muss gesetzt werden. Benutze setFahrkartenSelector(FGSelector)");
            }

        this.ppcWithTarifdaten  = ppcWithTarifdaten;
        // Clears the stack so steps from an earlier run cannot steer stepBack.
        stack.clear();
        // When nothing is printable, no dialog opens and no callback is made.
        if (hasSomethingToPrint()) {
            findFG();
        }
    }

    /**
     * Fragt nach der Personenanzahl. Standardpersonenanzahl ist der Wert
     * selectedFG.getPersAnz(). 
     * 
     * Ohne Tarifdaten und wenn der Fahrtwunsch kein Abbringer ist, wird 15 als
     * obere Grenze verwendet, ansonsten die original Personenanzahl
     * selectedFG.getPersAnzOrig().
     */
    private void setPersonenAnzahl() {

        // Springe nicht an, wenn finishing
        if (!activity.isFinishing()) {

            // The upper limit is 15 only when there is no tariff data and the trip is not an
            // Abbringer. Otherwise it is the original count, so with tariff data and
            // getPersAnzOrig() of 3 the user can pick at most 3.
            final int maxAnz = !ppcWithTarifdaten && !selectedFahrtwunsch.getFw().isAbbringer() ? 15 : selectedFG.getPersAnzOrig();
            final String fkBez = selectedFG.getFahrkarte().getBezeichnung() + " (";

            final String finalFahrkartenSelection;

            // The label uses Zusatz when it is non-empty and Fwb otherwise, for example
            // "Bezeichnung (Zusatz)".
            if (selectedFG.getFahrkarte().getZusatz() != null && !selectedFG.getFahrkarte().getZusatz().isEmpty()) {
                finalFahrkartenSelection = fkBez + selectedFG.getFahrkarte().getZusatz() + ")";
            } else {
                finalFahrkartenSelection = fkBez + selectedFG.getFahrkarte().getFwb() + ")";
            }

            Runnable runnable = new Runnable() {

                @Override
                public void run() {

                    String msg = activity.getResources().getString(R.string.msg_question_PersAnzahl, finalFahrkartenSelection);

                    PersAnzahlDialog dialog = new PersAnzahlDialog(activity, msg, selectedFG.getPersAnz(), maxAnz);
                    PersAnzahlDialog.PersAnzahlDialogResultHandler pah = new PersAnzahlDialog.PersAnzahlDialogResultHandler() {
                        @Override
                        public void anzahlResult(int selectedAnzahl) {
                            setSelectedFGPersonenAnzahl(selectedAnzahl);
                        }
                    };

                    // Checked again because the activity may start finishing between posting the
                    // runnable and running it.
                    if (!activity.isFinishing()) {
                        dialog.showDialog(pah);
                    }
                }
            };

            activity.runOnUiThread(runnable);
        }
    }

    private void findFahrkartenArt() {
        new FahrkartenArtSelector(this, getSelectedFG(), ppcWithTarifdaten).findSelection();
        }
    
    private boolean hasSomethingToPrint() {
        return selectedFahrtwunsch.hasPrintables();
        }
        
   private void findFG() {

       fahrkartenSelector.findFahrkarte(fahrkartenDaten);

       }

    public void setSelectedFGPersonenAnzahl(int selectedPersonenAnzahl) {
        // The step is pushed before the handler runs, so a stepBack triggered from the handler
        // asks for the count again.
        stack.push(AssistentStep.SetPersonenZahl);
        handler.onAnzahlGeaendert(selectedFG, selectedFahrkartenArt, selectedPersonenAnzahl);
        }

    public FG getSelectedFG() {
        return selectedFG;
        }
    
    public void cancel() {
        // Only the activity is cleared. The flow stops at the next point that checks it.
        activity = null;
        }

    public void setSelectedFahrkartenArt(FahrkartenArt selected, boolean nextStepRequired) {
        selectedFahrkartenArt = selected;
        // A null kind is stored, but nothing else happens.
        if (this.selectedFahrkartenArt != null) {
            if (nextStepRequired) {
                stack.push(AssistentStep.FahrkartenArt);
                }
            
            // Drucker hat schon tarifdaten und es ist über die Kunden Personenanzahl bekannt
             if (ppcWithTarifdaten && selectedFG.getPersAnz() > 0) {

                finished();
                }
            else {
                setPersonenAnzahl();
                }
            }
        }
    
    private void finished() {
        
        // If any selection is missing, this is only logged. Neither a callback nor a Finished step
        // follows.
        if (selectedFahrkartenArt == null || selectedFahrtwunsch == null || selectedFG == null) {
            log.d(mTag, "Überspringe handler.fkDruckAusgewaehlt, " +
                    "selectedFahrkartenArt=" + selectedFahrkartenArt + ", " +
                    "selectedFahrtwunsch=" + selectedFahrtwunsch + ", " +
                    "selectedFG=" + getSelectedFG());
            }
        else {
            log.d(mTag, "Rufe handler.fkDruckAusgewaehlt(), " +
                    "selectedFahrkartenArt=" + selectedFahrkartenArt + ", " +
                    "selectedFahrtwunsch=" + selectedFahrtwunsch + ", " +
                    "selectedFG=" + getSelectedFG());
            
            handler.fkDruckAusgewaehlt(selectedFahrkartenArt, selectedFahrtwunsch, selectedFG);
            // Pushed after the handler returns, so stepBack afterwards reopens the kind selection.
            stack.push(AssistentStep.Finished);
            }
        }

    public void setSelectedFG(FG fg, boolean nextStepRequired) {
        selectedFG = fg;
        // A null FG is stored but does not advance the assistant.
        if (selectedFG != null) {
            if (nextStepRequired) {
                stack.push(AssistentStep.FGSelection);
                }
            findFahrkartenArt();
            }
        }


    /** Die Callback-Schnittstelle vom FahrkartenDruckAssistent
    */
    public interface FkDruckAssistentHandler {

    /** Wird aufgerufen, wenn alle Daten für einen Ausdruck erfasst wurden.
     * @param selection Die Fahrkartenart des ausgewählten Gesamtfahrkartenobjekts
     * @param selectedFahrtwunsch Der ausgewählte Eingestiegen-Auftrag
     * @param relevantFahrkarte das für den Ausdruck erkannt Fahrkartenobjekt */
    void fkDruckAusgewaehlt(FahrkartenArt selection, FwWrapper selectedFahrtwunsch, FG relevantFahrkarte);

    /**
     * Wird aufgerufen, wenn die Anzahl der Fahrkarten für einen
     * Ausdruck geändert wurden
     *
     * @param selectedFG
     *            Das für den Ausdruck selektierte FG- Objekt
     * @param selectedArt
     *            Die ausgewählte Fahrkartenart (Fahrkarte, Zuschlag)
     * @param neuePersonenAnzahl
     *            Die neu gewählte Personenanzahl
     */
    void onAnzahlGeaendert(FG selectedFG, FahrkartenArt selectedArt, int neuePersonenAnzahl);

    }

    @Override
    public boolean isFahrkarteRelevant(FG FG) {
        // A part is relevant only while it is printable and not the job the printer is handling
        // right now.
        return FG.isFahrkartePrintable() && !isInPrintProcess(FG, FahrkartenArt.FAHRKARTE);
        }

    @Override
    public boolean isZuschlagRelevant(FG FG) {
        return FG.isZuschlagPrintable() && !isInPrintProcess(FG, FahrkartenArt.ZUSCHLAG);
        }


    private boolean isInPrintProcess(FG FG, FahrkartenArt art) {
        DruckData druckData = DruckData.getInstance(selectedFahrtwunsch.getFw(), FG, art);

        // Both conditions must hold: status 2 alone, or a matching job under another status, does
        // not block.
        return printerFassade.getCurrentDruckStatus() == 2 && printerFassade.isCurrentAusdruck(druckData);
        }

}
