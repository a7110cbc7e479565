/*
 * Reports the PLUS-subtype exits of one line and day to the communication server and marks the
 * trips that the reply confirms. oediRueck loads the day's exits through the GPS persister, wraps
 * the filtered list with the line and day into a request XML, and sends it as an OediRueck request
 * to the day's VDV server. It then scans the reply's IstFahrt data. For each trip whose LinienID,
 * FahrtBezeichner and Betriebstag equal the line number, the day's trip designation and the day's
 * date, it asks the persister to change the exit subtype from '+' to 'B' for the day's key.
 */
package de.syteria.utils.abrechnung;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.GpsPersister;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.enums.AnfrageTyp;
import de.syteria.utils.enums.AusfUArt;
import de.syteria.utils.enums.HttpXmlErgebnisEnum;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.esmobjects.AusfAUS;
import de.syteria.utils.esmobjects.HLinie;
import de.syteria.utils.esmobjects.Tag;
import de.syteria.utils.http.ESMService;
import de.syteria.utils.http.ResponseObject;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.log.ESMProtokollEntry;
import de.syteria.utils.xml.SyteriaIstFahrtXmlBuilder;
import de.syteria.utils.xml.SyteriaXmlParser;
import de.syteria.utils.xml.OediRueckXmlBuilder;
import de.syteria.utils.xml.XmlReadTag;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class OediRueckRunner {

    private final SyteriaFactory	syteriaFactory;
    private final ESMService	sendService;

    public OediRueckRunner(final SyteriaFactory syteriaFactory, final ESMService sendService) {
        this.syteriaFactory = syteriaFactory;
        this.sendService = sendService;
    }

    public void oediRueck(final HLinie linie, final Tag tag) {
        // Every failure and success message below goes to this protocol; IOException and
        // XmlPullParserException are logged here rather than thrown.
        final ESMProtokoll protokoll = syteriaFactory.getProtokoll();
// Schritt 1: Die Anfrage-XML erzeugen
        try {
            // Shared error buffer: the persister and sendRead append to it, and the failure log
            // after changeAusfUArt reads it back through ESMFehler.returnAdminText.
            final StringBuilder msg = new StringBuilder();
            // Nur Ausstiege mit Unterart PLUS behalten
            GpsPersister gpsPersister = PersisterFactory.getInstance().getGpsPersister();
            gpsPersister.setMsg(msg);
            List<AusfAUS> ausfList = gpsPersister.getAusfFor(tag, false, true);
            // Iterates over a copy so that removing from ausfList does not disturb the loop;
            // entries whose subtype is anything other than PLUS are dropped.
            for(AusfAUS ausf:new ArrayList<AusfAUS>(ausfList)){
                if(ausf.getAusfUArt() != AusfUArt.PLUS){
                    ausfList.remove(ausf);
                }
            }
            final XmlSerializer biom = syteriaFactory.getXmlSerializer();
            final OediRueckXmlBuilder biomXml = new OediRueckXmlBuilder(biom);
            final SyteriaIstFahrtXmlBuilder.LinieFahrt istFahrt = new SyteriaIstFahrtXmlBuilder.LinieFahrt(tag, linie, ausfList);
            biomXml.addDataObject(istFahrt);
            final String rueckXml = biomXml.getXml();
// Schritt 2: Den Sender anweisen diese Anfrage zu senden
            final ESMInit esmInit = ESMInit.getInstance();
            // An empty XML sends nothing and logs nothing.
            if (rueckXml.length() > 0) {
                final ResponseObject response = sendService.sendRead(AnfrageTyp.OediRueck, rueckXml, tag.getVdvServer(),
                        esmInit.getCommServerHost(), esmInit.getCommServerPort(), esmInit.getVersionStr(), false, null, msg);
                // Only a reply that passed the formal check is parsed; otherwise its error text is
                // logged.
                if (response.getFormalePruefungErgebnis() == HttpXmlErgebnisEnum.ok) {
                    try {
                        final SyteriaXmlParser parser = new SyteriaXmlParser(response.getContent());
                        // Jumps to the first IstFahrt element. Once the inner loop has run,
                        // tagRead is at END_DOCUMENT, so the while loop ends.
                        XmlReadTag tagRead = parser.nextTag("IstFahrt");
                        while (tagRead.getResult() == XmlReadTag.Result.TAG) {
                            if (tagRead.getTagName().equals("IstFahrt")) {
                                // Collection state for one trip's LinienID, FahrtBezeichner and
                                // Betriebstag.
                                String linienId = "";
                                String fahrtBezeichner = "";
                                java.util.Calendar betriebsTag = ESMFormat.defaultMinTime();
                                // Walks every following tag, possibly across several IstFahrt
                                // elements. Values persist until a match resets them, so the tags
                                // of a later trip overwrite the values of an earlier trip that did
                                // not match.
                                for (; tagRead.getResult() != XmlReadTag.Result.END_DOCUMENT; tagRead = parser.nextTag()) {
                                    if (tagRead.getTagName().equals("LinienID")) {
                                        linienId = parser.tagValue();
                                    } else if (tagRead.getTagName().equals("FahrtBezeichner")) {
                                        fahrtBezeichner = parser.tagValue();
                                    } else if (tagRead.getTagName().equals("Betriebstag")) {
                                        try {
                                            // If the date does not parse, the stack trace is
                                            // printed and betriebsTag keeps its previous value, so
                                            // the trip can only match through an earlier valid
                                            // date.
                                            betriebsTag = ESMFormat.parse(parser.tagValue());
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Checked after every single tag, so it fires on the tag that
                                    // completes the triple. For example, LinienID, then
                                    // FahrtBezeichner, then a Betriebstag equal to the line
                                    // number, trip designation and date of the day trigger it on
                                    // the Betriebstag tag.
                                    if (linie.getHlinieNr().equals(linienId) && tag.getFahrtBez().equals(fahrtBezeichner) &&
                                            betriebsTag.equals(tag.getTagDatum())) {
// Wenn alles zutrifft, die Ausstiegsart von '+' auf 'B' setzen
                                        if (!gpsPersister.changeAusfUArt('+', 'B',
                                                tag.getTagPs())) {
                                            // changeAusfUArt returned false: the error text
                                            // collected in msg is logged as FEHLER.
                                            protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER, getClass(),
                                                    "HST-Rückmeldung: " + ESMFehler.returnAdminText(msg)).func("oediRueck")
                                                    .typInfo(ESMProtokoll.Typ.FEHLER).auftragId(tag.getTagPs(), tag.getVdvServer()).build());
                                            // The failure branch clears the values just like the
                                            // success branch, so the same triple appearing again
                                            // later in the reply triggers another attempt.
                                            betriebsTag = ESMFormat.defaultMinTime();
                                            fahrtBezeichner = "";
                                            linienId = "";
                                        } else {
                                            protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER, getClass(),
                                                    "HST-Rückmeldung erfolgreich für Fahrt " + fahrtBezeichner + ", "
                                                            + ESMFormat.esmDatumDe(betriebsTag)).func("oediRueck")
                                                    .auftragId(tag.getTagPs(), tag.getVdvServer()).typInfo(ESMProtokoll.Typ.MELDUNG).build());
// damit eine weitere Fahrt in
// diesem XML verarbeitet werden kann,
// werden hier die Variablen wieder
// initialisiert
                                            betriebsTag = ESMFormat.defaultMinTime();
                                            fahrtBezeichner = "";
                                            linienId = "";
                                        }
                                    }
                                }
                            }
                        }
                    } catch (XmlPullParserException e) {
                        // Parser failures on the reply are logged with the exception attached.
                        protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER, getClass(), "Fehler bei Sendung!").func("oediRueck")
                                .auftragId(tag.getTagPs(), tag.getVdvServer()).exception(e).build());
                    }
                } else {
                    protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER, getClass(), "Fehler bei Sendung: " + response.getFehlerText())
                            .func("oediRueck").auftragId(tag.getTagPs(), tag.getVdvServer()).build());
                }
            }
        } catch (IOException e) {
            // An IOException raised anywhere in the try block ends the whole run and is logged
            // with the exception.
            protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER, getClass(), "Fehler bei Sendung!").func("oediRueck").auftragId(tag.getTagPs(), tag.getVdvServer()).exception(e).build());
        }
    }
}
