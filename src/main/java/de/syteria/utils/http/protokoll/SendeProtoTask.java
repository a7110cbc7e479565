package de.syteria.utils.http.protokoll;

import de.syteria.utils.datetime.DateAdd;
import de.syteria.utils.datetime.DateInterval;
import de.syteria.utils.datetime.DatumFormat;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.db.ProtokollPersister;
import de.syteria.utils.enums.AnfrageTyp;
import de.syteria.utils.enums.HttpXmlErgebnisEnum;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.enums.TimerFlag;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.http.ESMService;
import de.syteria.utils.http.ResponseObject;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GlobalDefinition;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.vbhelper.ByRefInteger;
import de.syteria.utils.vbhelper.ByRefString;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Periodische Sendung von Protokollnachrichten an eine zentrale Liste von Servern.
 *
 */
public class SendeProtoTask extends TimerTask {

  /**
   * The lock is static, so it also serializes runs of different task instances.
   */
  private static final Lock sendLock = new ReentrantLock();

  private final ProtokollPersister protPersister = PersisterFactory.getInstance().getProtokollPersister();

  @Override
  public void run() {
    // Nicht senden, wenn der Protokoll-Timer gestoppt wurde.
    if (!SyteriaFactory.getInstance().getTimerFlags().contains(TimerFlag.STOP_PROTOKOLL_TIMER)) {
      // Nur ein Sendevorgang gleichzeitig.
      if (!sendLock.tryLock()) {
        // tryLock is used instead of lock, so a run that finds a send in progress is skipped, not
        // queued. The return sits before the try, so unlock runs only after a successful tryLock.
        return;
      }
      
      try {
        // Protokolleinträge löschen, die selbst Protokoll-XML enthalten:
        ByRefString whereClause = new ByRefString("where ProtText like " + "'%ProtokollDaten%ProtNachricht%'");
        // Otherwise entries holding a logged package would be selected and sent again inside the
        // next package.
        protPersister.delete(whereClause);

        // Wird an Persister, Service und Fehlerausgabe durchgereicht
        final StringBuilder returnOverFlow = new StringBuilder();

        ESMInit esmInit = ESMInit.getInstance();
        String[] vdvServerNames = esmInit.getVDVServerNames();
        // Für jeden VDV-Server eine Sendung vornehmen:
        for (String platz : vdvServerNames) {
          // Reset for each server and stays -1 when nothing is appended. It ends as the highest
          // protaps actually put into the package, including the entry that crossed the size
          // limit.
          int letzteGesendeteAps = -1;

          // Nur Protokolle vom letzten Jahr bis eine Sekunde vor jetzt
          StringBuilder sbWhere = new StringBuilder();
          Calendar calDatVon2 = DateAdd.dateAdd(DateInterval.YEAR, -1, ESMFormat.now());
          sbWhere.append(" ProtDatum>=" + ESMFormat.datum2SQL(calDatVon2, DatumFormat.DatumZeit));
          // The upper bound is one second before now, so entries from the current second wait for
          // a later run.
          Calendar calDatBis2 = DateAdd.dateAdd(DateInterval.SECOND, -1, ESMFormat.now());
          sbWhere.append(" AND ProtDatum<=" + ESMFormat.datum2SQL(calDatBis2, DatumFormat.DatumZeit));

          int maxProtAps = protPersister.getMaxProtAps(platz);
          if (maxProtAps > 0) {
            sbWhere.append(" AND ProtAps<=" + maxProtAps);
          }

          // alle Protokolle die zum Platz gehören holen
          ByRefString protokollPlatz = new ByRefString("");
          List<ProtoDbObject> protList = protPersister.dbReturnProto(sbWhere, protokollPlatz, platz, returnOverFlow);

          final ESMProtokoll protokoll = SyteriaFactory.getInstance().getProtokoll();
          try {
            // gibt es protokolle für den platz
            if (protList.size() > 0) {
              // XML-Speicherobjekt anlegen
              ProtokollXmlBuilder xmlBuilder = new ProtokollXmlBuilder();
              xmlBuilder.setPlatz(protokollPlatz.getValue());

              int numEntries = 0;
              for (ProtoDbObject protokolldaten : protList) {
                // protokolleinträge zum xml adden
                xmlBuilder.xmlProtNachricht(protokolldaten);
                numEntries++;
                // Protaps merken, um zu wissen welche Protokolle nun schon
                // gesendet wurden
                if (protokolldaten.protaps > letzteGesendeteAps) {
                  letzteGesendeteAps = protokolldaten.protaps;
                }
                // The size is checked after appending, so the package can exceed MAX_PROT_LENGTH
                // by one message. At 95000 characters, a message of 10000 gives 105000 before the
                // loop stops.
                if (xmlBuilder.length() > ProtokollXmlBuilder.MAX_PROT_LENGTH) {
                  break;
                }
              }

              // Logging-Nachricht
              protokoll.write(ESMProtokoll.Stufe.LEVEL2, ProtokollPersister.class, "dbReturnProto", ESMProtokoll.Kenn.PROG,
                      "Bereite " + numEntries + " Protokolleinträge vor für Sendung an " + platz, ESMProtokoll.Typ.MELDUNG, 0,
                      platz, null);

              // Serialisierung des XML
              String xml = xmlBuilder.getXml();

              // Senden an den Server
              ESMService esmService = SyteriaFactory.getInstance().getESMService();
              ResponseObject antwortObj = esmService.sendRead(AnfrageTyp.ProtokollDaten, xml, platz,
                      esmInit.getCommServerHost(), esmInit.getCommServerPort(),
                      esmInit.getVersionStr(), true, null, returnOverFlow);

              // Wenn die Antwort korrekt war, den letzten gesendeten Eintrag als den neusten vermerken.
              if (antwortObj != null
                      && antwortObj.getFormalePruefungErgebnis() == HttpXmlErgebnisEnum.ok) {
                // Only a formally ok answer records letzteGesendeteAps for this server.
                this.protPersister.insertOrUpdateLetzteSendung(platz, letzteGesendeteAps);
              }
            }
          } catch (IOException ioe) {
            // The IOException is caught per server, so the remaining servers are still served.
            protokoll.write(ESMProtokoll.Stufe.LEVEL3, ProtokollPersister.class, "dbReturnProto", ESMProtokoll.Kenn.PROG,
                    "Exception in ProtokollHelper.dbReturnProto: " + ioe.getLocalizedMessage(),
                    ESMProtokoll.Typ.FEHLER, 0, platz, ioe);
            ESMFehler.write(ProtokollPersister.class.getSimpleName(), "dbReturnProto", "Exception",
                    ioe.getLocalizedMessage(), "Systemfehler", 500, returnOverFlow);
          }
        } // für alle vdv-Server

        // Die Daten löschen, bei denen alle Empfänger erreicht wurden:
        protPersister.deleteVollstaendigGesendeteDaten(vdvServerNames);

        // Protokolle löschen, die älter als die eingestellte Anzahl Tage sind (Standard 30).
        // Wert wird von der Datenbank geholt
        ByRefInteger protTage = new ByRefInteger(30);
        GlobalDefinition.getInstance().dbInitIntHolen("", InitKey.PPC_ProtokollTage, protTage, 0, 0, false);
        // The value is negated for dateAdd: 30 becomes -30, giving a cutoff 30 days before now.
        protTage.setValue(protTage.getValue() * -1);
        Calendar calDatBis = DateAdd.dateAdd(DateInterval.DAY, protTage.getValue(), ESMFormat.now());

        // Uses DatumFormat.Datum, date only, unlike the DatumZeit bounds of the send window.
        StringBuilder where = new StringBuilder();
        where.append(" WHERE ProtDatum < " + ESMFormat.datum2SQL(calDatBis, DatumFormat.Datum));

        protPersister.delete(where.toString());
      } finally {
        // Also reached when an unchecked exception leaves the loop, so the lock is always
        // released.
        sendLock.unlock();
      }
    }
  }

}
