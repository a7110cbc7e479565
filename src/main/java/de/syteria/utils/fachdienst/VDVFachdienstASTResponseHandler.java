/*
 * Dispatches parsed HTTP replies to VDVFachdienstAST by the name of their first XML tag:
 * DatenAbrufenAntwort goes to data processing, AboAntwort to subscription processing, and other
 * tags and null replies are ignored. Failed data replies are only logged.
 */
package de.syteria.utils.fachdienst;

import de.syteria.utils.enums.HttpXmlErgebnisEnum;
import de.syteria.utils.http.InputHandler;
import de.syteria.utils.http.ResponseObject;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.log.ESMProtokollEntry;

public class VDVFachdienstASTResponseHandler extends InputHandler {

    private VDVCommon vdvCommon;

    private VDVFachdienstAST fachdienstAST;

    private final ESMProtokoll protokoll;

    public VDVFachdienstASTResponseHandler(VDVCommon vdvCommon, VDVFachdienstAST fachdienstAST) {
        this.vdvCommon = vdvCommon;
        this.fachdienstAST = fachdienstAST;
        protokoll = SyteriaFactory.getInstance().getProtokoll();
    }

    @Override
    public void newInput(ResponseObject rO) {
        StringBuilder fehlermeldung;

        if (rO != null) {
            fehlermeldung = new StringBuilder();
            if (rO.getFirstTagName().equals("DatenAbrufenAntwort")) {
                if (rO.getFormalePruefungErgebnis() == HttpXmlErgebnisEnum.ok) {
                    fachdienstAST.datenBearbeiten(vdvCommon, rO, fehlermeldung);
                } else {
                    // Error number 300 is logged at LEVEL1 as no data; any other error is logged
                    // at IMMER, using the admin text when it is non-empty and the user text
                    // otherwise.
                    if (rO.getFehlernummer() == 300) {
                        protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "Keine Daten").build());
                    } else {
                        protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER, this.getClass(), "Fehler bei Datenabruf: " + (rO.getFehlerAdminText() != null && !rO.getFehlerAdminText().isEmpty() ? rO.getFehlerAdminText() : rO.getFehlerText())).build());
                    }
                }
            } else if (rO.getFirstTagName().equals("AboAntwort")) {
                // Passed on whatever the formal check gave, since aboBearbeiten itself chooses
                // between renewal and deletion.
                fachdienstAST.aboBearbeiten(vdvCommon, rO, fehlermeldung);
            }
        }
    }

    protected VDVFachdienstAST getVDVFachdienstAst() {
        return fachdienstAST;
    }
}
