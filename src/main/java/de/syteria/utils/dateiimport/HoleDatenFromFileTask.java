/*
 * Imports a stored reply file on each timer tick. If the file exists and the STOP_HOLEDATEN_TIMER
 * flag is not set, it is parsed by ResponseFromFile. When the reply is complete, HTTP-OK and
 * formally valid, it is passed to a new ast response handler and the file is deleted. An invalid
 * reply leaves the file in place, so the next tick reads it again. clone gives a fresh task for
 * the same file and VDVCommon.
 */
package de.syteria.utils.dateiimport;

import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.enums.HttpXmlErgebnisEnum;
import de.syteria.utils.enums.TimerFlag;
import de.syteria.utils.fachdienst.VDVCommon;
import de.syteria.utils.fachdienst.VDVFachdienst;
import de.syteria.utils.http.ResponseObject;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.ESMProtokoll;

import java.io.File;
import java.io.IOException;
import java.util.TimerTask;

public class HoleDatenFromFileTask extends TimerTask implements Cloneable {

    /**
     * Makes this instance skip a tick that arrives while it is still processing; reset at the end
     * of run.
     */
    private boolean alreadyRunning = false;
    private final File file;
    private VDVCommon vdvCommon;

    public static final String HOLE_DATEN_FILE_NAME = "hole_daten.xml";
    private de.syteria.utils.log.ESMProtokoll protokoll;

    public HoleDatenFromFileTask(File file, VDVCommon fachdienst) {
        super();
        this.file = file;
        vdvCommon = fachdienst;
        protokoll = SyteriaFactory.getInstance().getProtokoll();
        alreadyRunning = false;

    }

    @Override
    public void run() {
        if (!alreadyRunning
                && !SyteriaFactory.getInstance().getTimerFlags().contains(TimerFlag.STOP_HOLEDATEN_TIMER)) {
            if (file.exists()) {
                // Locking the File object serialises runs of this task and of its clones, which
                // hold the same File instance.
                synchronized (file) {

                    alreadyRunning = true;
                    try {
                        ResponseObject response = new ResponseFromFile(file).getResponse();
                        if (response.isComplete() &&
                                response.isHttpStatusOK() &&
                                response.getFormalePruefungErgebnis() == HttpXmlErgebnisEnum.ok) {
                            VDVFachdienst.getNewResponseHandler(vdvCommon,
                                    DienstKennung.ast,
                                    SyteriaFactory.getInstance().getStatusObject()).newInput(response);

                            // The file is removed only after the reply has been handed over; the
                            // log line that follows still reports its path.
                            file.delete();
                            protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), ESMProtokoll.Kenn.PROG,
                                    "HoleDaten erfolgreich aus Datei " + file.getPath(),
                                    ESMProtokoll.Typ.MELDUNG, null);
                        } else {
                            protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), ESMProtokoll.Kenn.PROG,
                                    "HoleDaten aus Datei nicht erfolgreich! "
                                            + "FormalePrüfung="
                                            + response.getFormalePruefungErgebnis()
                                            + "; Fehler: " + response.getFehlerText(),
                                    ESMProtokoll.Typ.WARNUNG, null);
                        }
                    } catch (IOException e) {
                        // Read errors are logged at LEVEL3 and, like invalid replies, leave the
                        // file for the next tick.
                        protokoll.write(ESMProtokoll.Stufe.LEVEL3, getClass(), "run",
                                ESMProtokoll.Kenn.PROG, "Fehler in run!", ESMProtokoll.Typ.FEHLER, e);
                    }

                    alreadyRunning = false;
                }
            }
        }
    }

    @Override
    public HoleDatenFromFileTask clone() throws CloneNotSupportedException {
        // Builds a new, unscheduled instance instead of copying fields, since java.util.Timer
        // rejects a task that has already been scheduled or cancelled.
        return new HoleDatenFromFileTask(file, vdvCommon);
    }
}
