/*
 * Specialises the generic foreground service for the AST service. The overridden hooks answer with
 * the AST service identifier, a request appender that tags VDV subscription requests with that
 * identifier and never cancels their setup, and a master-data runnable built from the map and
 * progress handler passed in.
 */
package de.syteria.terminal.service;

import de.syteria.androidutils.service.ForegroundService;
import de.syteria.androidutils.service.HoleDatenRunnable;
import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.esmobjects.AusFahrt;
import de.syteria.utils.esmobjects.HLinie;
import de.syteria.utils.esmobjects.Tag;
import de.syteria.utils.fachdienst.VDVFachdienst;
import de.syteria.utils.http.DownloadProgressHandler;
import de.syteria.utils.http.stammdaten.HoleAstStammdatenRunnable;

import java.util.Map;

/**
 * ForegroundService des Terminals für den Dienst AST:
 * - das Holen von Stammdaten über den HoleAstStammdatenRunnable,
 * - das Einrichten von VDV-Aboservices mit der Dienstkennung AST.
 *
 */
public class TerminalForegroundService extends ForegroundService {

    static {
        // The static initialiser assigns the inherited notification ID once, when the class loads
        // and before any instance exists.
        NOTIFICATION_ID = 2341;
    }

    @Override
    protected HoleDatenRunnable.RequestAppender getRequestAppender() {
        // Each call returns a new anonymous appender, which holds no state of its own.
        return new HoleDatenRunnable.RequestAppender() {
            @Override
            public void appendAboInfo(VDVFachdienst.VdvAboRequestBuilder builder) {
                builder.setDienstKennung(DienstKennung.ast);
            }

            @Override
            public boolean cancelAboEinrichtung() {
                // Returning false lets the subscription setup go ahead for every request.
                return false;
            }
        };
    }    

    @Override
    protected DienstKennung getDienst() {
        return DienstKennung.ast;
    }

    @Override
    protected Runnable getHoleStammdatenRunnable(Map<HoleAstStammdatenRunnable.StringKey, CharSequence> stringKeyCharSequenceMap, DownloadProgressHandler downloadProgressHandler) {
        // A new runnable is created per call, so each master-data fetch works with the map and
        // progress handler it was given.
        return new HoleAstStammdatenRunnable(stringKeyCharSequenceMap, downloadProgressHandler);
    }

    @Override
    public void starteFahrt(HLinie hLinie, AusFahrt ausfahrt, Tag tag) {

    }
}
