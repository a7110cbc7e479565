/*
 * Reads fare data from the central price database by building SQL text, running it through the
 * factory's reader and turning rows into Preis, Preisstufe, Tarifzone, Preisweg and Haltestelle
 * objects. The main path starts at the stop-based getPreisFor: it picks the server from the
 * ticket, or from the origin stop when the ticket is INVALID, takes the first currently valid zone
 * epoch and resolves both stops to zone lists. The list-based getPreisFor then settles the price
 * level and reads the amount from the Tarif table. Missing data is mostly logged and reported
 * through INVALID objects rather than exceptions. The inherited msg buffer is handed to the open
 * calls and is cleared at the start of several methods.
 */
package de.syteria.utils.db;

import de.syteria.utils.db.fwbzentrale.SyteriaFWBZentrale;
import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.enums.FahrtArt;
import de.syteria.utils.esmobjects.Fahrkarte;
import de.syteria.utils.esmobjects.Gemeinde;
import de.syteria.utils.esmobjects.Haltestelle;
import de.syteria.utils.esmobjects.Ortsteil;
import de.syteria.utils.esmobjects.Preis;
import de.syteria.utils.esmobjects.Preisstufe;
import de.syteria.utils.esmobjects.Preisweg;
import de.syteria.utils.esmobjects.Tarifzone;
import de.syteria.utils.esmobjects.ZoneEpoche;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll.Kenn;
import de.syteria.utils.log.ESMProtokoll.Stufe;
import de.syteria.utils.log.ESMProtokoll.Typ;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static de.syteria.utils.enums.DbFehlerEnum.noError;
import static de.syteria.utils.log.ESMProtokoll.Kenn.PROG;

/**
 * Persistenz für die zentrale Preisdatenbank.
 */
public class PreisPersister extends AbstractSyteriaPersister {

    /**
     * Helper built around this persister; getPreisFor asks it for the price level when the caller
     * passes Preisstufe.INVALID.
     */
    private SyteriaFWBZentrale zentrale = null;

    /**
     * Log tag made of the factory TAG and the simple class name, used when getPreisFor logs a
     * caught exception.
     */
    private final String mTag;

    protected PreisPersister() {
        super();
        zentrale = new SyteriaFWBZentrale(this);
        // Reads syteriaFactory, so it relies on super() having set up the inherited fields first.
        mTag = syteriaFactory.TAG()+"_"+getClass().getSimpleName();
    }



    /**
     * Einstiegspunkt für die Anzeige der Preise.
     *
     * @param vonHstNVON
     * @param nachHstNR
     * @param tarifzweig
     * @param f
     * @param prStufe
     * @param FK       Fahrtart
     * @param preiswegeNr
     * @return der ermittelte Preis
     */
    public Preis getPreisFor(Haltestelle vonHstNVON, Haltestelle nachHstNR, String tarifzweig, Fahrkarte f, Preisstufe prStufe, FahrtArt FK, Integer preiswegeNr) {

        // Returned unchanged when no server can be determined.
        Preis p = Preis.INVALID;

        final StammdatenPersister stammdatenPersister = PersisterFactory.getInstance().getStammdatenPersister();
        // The ticket's server is the default; it is replaced only when the ticket itself is
        // INVALID.
        String server = f.getVdvServer();
        // Bei ungültiger Fahrkarte wird der Server über die Von-Haltestelle bestimmt
        if (Fahrkarte.INVALID.isEqual(f)) {
            // With both the ticket and the origin stop INVALID there is nothing to take a server
            // from, so the call logs at level IMMER and returns Preis.INVALID without querying.
            if (Haltestelle.INVALID.isEqual(vonHstNVON)) {
                protokoll.write(Stufe.IMMER,getClass(),"getPreisFor",Kenn.PROG,"Konnte VdvServer nicht festlegen für HstVon="+vonHstNVON+" -> HstNach="+nachHstNR, Typ.FEHLER,null);
                return p;
            }

            server = vonHstNVON.getVdvServer();
        }
        // Requires at least one currently valid zone epoch for the server; only the first entry of
        // that list is used.
        ZoneEpoche zEpoche = (ZoneEpoche) stammdatenPersister.getCurrentlyValidZoneEpochen(server).get(0);
        // Wrapped in fresh ArrayLists so the lists passed on are modifiable and separate from the
        // ones getTarifzoneFor built; getPreisstufe, for instance, clears and refills the lists it
        // receives.
        List<Tarifzone> vonZonen = new ArrayList<>(getTarifzoneFor(vonHstNVON, zEpoche, tarifzweig));
        List<Tarifzone> nachZonen = new ArrayList<>(getTarifzoneFor(nachHstNR, zEpoche, tarifzweig));
        return getPreisFor(vonZonen, nachZonen, f, prStufe, FK, preiswegeNr);
    }


    /**
     * Liefert den Preis für Preisstufe, Fahrkarte und Fahrtart.
     *
     * @param prStufe
     * @param fk
     * @param fahrtart
     * @return
     */
    protected Preis.Build getPreis(Preisstufe prStufe, Fahrkarte fk, FahrtArt fahrtart) {

        // Stays empty, with no ticket, branch, level or price set, when the level is INVALID or
        // the query does not yield one or two rows.
        Preis.Build preis = new Preis.Build();
        if (!Preisstufe.INVALID.equals(prStufe)) {
            final String server = prStufe.getVdvServer();
            // DISTINCT on the price column folds together rows that carry the same amount; the
            // tariff branch is the string form of the FahrtArt.
            String sel = "SELECT distinct Tarif.TarifPreis AS TarifPreis FROM Tarif WHERE VdvServerId='" + server + "' AND Tarif.PreisstufePs=" + prStufe.getPreisstufePs() + " AND Tarif.FahrkartePs=" + fk.getFahrkartePs() + " AND Tarif.Tarifzweig='" + fahrtart + "'";
            ESMDataReader rdr = syteriaFactory.open(sel,msg);
            if (rdr.getLetzterFehler() == noError) {
                rdr.read();
                // One or two rows are accepted and the first row's price is used; for example a
                // count of 0 or 3 is only logged at LEVEL1 and the builder is returned empty.
                if ((rdr.getCount() == 1 || rdr.getCount() == 2) && rdr.getLetzterFehler() == noError) {
                    double price = rdr.getDouble("TarifPreis");

                    preis.setFahrkarte(fk);
                    preis.setTarifZweig(fahrtart);
                    preis.setPreisstufe(prStufe);
                    preis.setPreis(price, server);

                    // With two rows the second is read and compared; a differing price is logged
                    // at IMMER, but the first price stays in the builder.
                    if (rdr.getCount() == 2) {
                        if (!checkIfSecondRowPreisIsEqual(rdr, price)) {
                            protokoll.write(Stufe.IMMER, getClass(), PROG, "Die Anfrage nach Preis mit Preisstufe " + prStufe + " mit " + fk + " lieferte 2 Ergebnisse mit unterschiedlichen Preisen! Preis1=" + price + ", Preis2=" + rdr.getDouble("TarifPreis"), Typ.FEHLER,null);
                        }
                    }
                } else {

                    protokoll.write(Stufe.LEVEL1,getClass(),PROG,"Die Anfrage nach Preis mit Preisstufe " + prStufe + " mit " + fk + " lieferte " + rdr.getCount() + " Ergebnisse! Fehler=" + rdr.getLetzterFehler() + "; TarifZweig=" + fahrtart, Typ.FEHLER,null);
                }
            } else {
                final String text = "Die Anfrage nach Preis mit Preisstufe " + prStufe + " mit " + fk + " verursachte Fehler! Fehler=" + rdr.getLetzterFehler() + "; TarifZweig=" + fahrtart;
                // Only the Exception error kind escalates: the reader is closed first and an
                // IllegalStateException is thrown, which the list-based getPreisFor catches. Every
                // other error is only logged and yields an empty builder.
                if (rdr.getLetzterFehler() == DbFehlerEnum.Exception) {
                    protokoll.write(Stufe.LEVEL1,getClass(),PROG,text, Typ.FEHLER,null);
                    rdr.close();
                    throw new IllegalStateException("Fehler bei Preissuche: " + rdr.getLetzterFehler() + " " + rdr.getLetzteException());
                }
                else {
                    protokoll.write(Stufe.LEVEL1 ,getClass(),PROG,text, Typ.FEHLER,null);
                }
            }
            rdr.close();
        }

        return preis;
    }

    /**
     * Liefert die Tarifzonen für die angegebene Haltestelle.
     *
     * @param haltestelle
     * @param epoche
     * @param tarifzweig
     * @return
     */
    public List<Tarifzone> getTarifzoneFor(Haltestelle haltestelle, ZoneEpoche epoche, String tarifzweig) {
        // Passes null for Gemeinde and Ortsteil; the result follows the five-argument overload,
        // including the INVALID entry it adds when no zone matches.
        return this.getTarifzoneFor(null, null, haltestelle, epoche, tarifzweig);
    }



    /**
     * Advances the reader to the second row and compares its price with exact double equality; a
     * failed read despite a count of 2 throws IllegalStateException.
     */
    private boolean checkIfSecondRowPreisIsEqual(ESMDataReader rdr, double price) {
        final DbFehlerEnum read = rdr.read();
        if (read == DbFehlerEnum.noError)
            return rdr.getDouble("TarifPreis") == price;
        throw new IllegalStateException("rdr.getCount=2 aber 2. Lesevorgang gescheitert!");
    }

    /**
     * Gibt an hand der Angaben eine liste der Tarifzonen zurück.
     *
     * @param gemeinde
     * @param ortsteil
     * @param haltestelle
     * @param epoche
     * @param tarifzweig
     */

    protected List<Tarifzone> getTarifzoneFor(Gemeinde gemeinde, Ortsteil ortsteil, Haltestelle haltestelle, ZoneEpoche epoche, String tarifzweig) {
        // Joins Tarifzone, HstZone and Hst on their keys and server, restricted to the tariff
        // branch, the epoch key and the epoch's server.
        StringBuilder sql = new StringBuilder("select Tarifzone.TarifzonePs, Tarifzone.Tarifzone, Tarifzone.TarifzoneText, Tarifzone.TarifzoneZst");
        sql.append(" from Tarifzone INNER JOIN HstZone ON Tarifzone.TarifzonePs=HstZone.TarifZonePs AND Tarifzone.VdvServerId=HstZone.VdvServerId INNER JOIN Hst ON HstZone.HstPs=Hst.HstPs AND HstZone.VdvServerId=Hst.VdvServerId WHERE HstZone.HstZoneTarifZweig=");
        sql.append("'").append(tarifzweig).append("'");
        sql.append(" AND HstZone.ZoneEpochePs = ").append(epoche.getZoneEpochePs());
        sql.append(" AND HstZone.VDVServerID = '").append(epoche.getVdvServer()).append("'");

        // An area filter takes precedence over the stop filter, and the Ortsteil only narrows the
        // result when a Gemeinde filter applies; with neither, every zone of that epoch and branch
        // is returned.
        if (!Gemeinde.INVALID.isEqual(gemeinde)) {
            sql.append(" AND Hst.GemeindePs=");
            sql.append(gemeinde.getPs());
            if (ortsteil != null && !Ortsteil.INVALID.equals(ortsteil)) {
                sql.append(" AND Hst.OrtsteilPs=");
                sql.append(ortsteil.getPs());
            }
        } else if (!Haltestelle.INVALID.isEqual(haltestelle)) {
            // auf Haltestelle filtern.
            if (haltestelle.getNr() < 0)
                return new ArrayList<>();
            // Reached only for non-negative stop numbers; a negative number returns an empty list
            // without querying and without the INVALID entry the other paths add.
            sql.append(" AND Hst.HstNr=");
            sql.append(haltestelle.getNr());
        }

        // Descending by TarifzoneZst puts the zone with the latest timestamp first, which is the
        // one getPreisFor takes with get(0).
        StringBuilder query = sql.append(" Order BY Tarifzone.TarifzoneZst DESC");
        ESMDataReader rdr = syteriaFactory.open(query,msg);
        List<Tarifzone> list = new ArrayList<>();

        DbFehlerEnum error = rdr.getLetzterFehler();
        if (error == noError) {
            // Reads until read() reports anything other than noError; zones equal to one already
            // collected are skipped.
            while ((error = rdr.read()) == noError) {
                Tarifzone tarif = buildTarifFromReader(rdr, epoche);
                if (!list.contains(tarif))
                    list.add(tarif);
            }
            rdr.close();
            // When no zone matched, the list gets Tarifzone.INVALID and three count queries
            // collect context for the log: zones in the epoch, stops on the server and stop-zone
            // links in the epoch. Each count stays 0 if its query or read fails.
            if (list.isEmpty()) {
                // Zu dieser Haltestelle konnte keine TarifZone gefunden werden.
                list.add(Tarifzone.INVALID);

                //Anzahl der Tarifzonen ermitteln
                StringBuilder sqlTarifzonen = new StringBuilder("select Count(*) As Anz");
                sqlTarifzonen.append(" from Tarifzone WHERE Tarifzone.ZoneEpochePs = ").append(epoche.getZoneEpochePs());
                sqlTarifzonen.append(" AND Tarifzone.VDVServerID = '").append(epoche.getVdvServer()).append("'");
                ESMDataReader rdrTarifzonen = syteriaFactory.open(sqlTarifzonen,msg);
                int anzTarifzonen = 0;
                if (rdrTarifzonen.getLetzterFehler() == noError && rdrTarifzonen.read() == noError) {
                    anzTarifzonen = rdrTarifzonen.getInt("Anz");
                }
                rdrTarifzonen.close();
                //Anzahl der Haltestellen ermitteln
                StringBuilder sqlHst = new StringBuilder("select Count(*) As Anz");
                sqlHst.append(" from Hst WHERE Hst.VDVServerID = '").append(epoche.getVdvServer()).append("'");
                ESMDataReader rdrHst = syteriaFactory.open(sqlHst,msg);
                int anzHst = 0;
                if (rdrHst.getLetzterFehler() == noError && rdrHst.read() == noError) {
                    anzHst = rdrHst.getInt("Anz");
                }
                rdrHst.close();
                StringBuilder sqlHstZone = new StringBuilder("select Count(*) As Anz");
                sqlHstZone.append(" from HstZone WHERE HstZone.ZoneEpochePs = ").append(epoche.getZoneEpochePs());
                sqlHstZone.append(" AND HstZone.VDVServerID = '").append(epoche.getVdvServer()).append("'");
                ESMDataReader rdrHstZone = syteriaFactory.open(sqlHstZone,msg);
                int anzHstZone = 0;
                if (rdrHstZone.getLetzterFehler() == noError && rdrHstZone.read() == noError) {
                    anzHstZone = rdrHstZone.getInt("Anz");
                }
                rdrHstZone.close();
                // The stop can be null when the call came through an area filter, hence the null
                // check in the message.
                String meldung = "Es konnte keine Tarifzone für die Haltestelle mit der HaltestellenNummer " + (haltestelle != null ? haltestelle.getNr() : null) + " mit dem Tarifzweig " + tarifzweig + " in der ZoneEpoche "
                        + epoche.getZoneEpochePs() + " gefunden werden. Die Anzahl der vorhandenen Datensätze in der Datenbank beträgt: "
                        + anzHst + " Haltestellen, " + anzTarifzonen + " Tarifzonen und " + anzHstZone + " HstZonen " + " VDV-SERVER: " + epoche.getVdvServer();
                protokoll.write(Stufe.IMMER,getClass(),"getTarifzoneFor",Kenn.PROG, meldung, Typ.FEHLER,null);
            }
            return list;
        } else {
            // An open failure is logged with the error kind and exception message, and the caller
            // receives a list holding only Tarifzone.INVALID.
            protokoll.write(Stufe.IMMER,getClass(),"getTarifzoneFor",Kenn.PROG, "DB-Fehler beim auslesen der Tarifzone. (" + error
                    + "[" + rdr.getLetzteException().getMessage() + "])", Typ.FEHLER,null);
            list.add(Tarifzone.INVALID);
        }
        rdr.close();
        return list;
    }

    /**
     * Maps one reader row to a Tarifzone. The key is paired with the epoch's server, and the epoch
     * key comes from the argument rather than from the row.
     */
    private Tarifzone buildTarifFromReader(ESMDataReader rdr, ZoneEpoche epoche) {
        Tarifzone.Build build = new Tarifzone.Build();
        build.ps(rdr.getInt("TarifzonePs"), epoche.getVdvServer())
                .bezeichnung(rdr.getString("TarifzoneText"))
                .tarifzone(rdr.getInt("Tarifzone"))
                .zoneEpochePs(epoche.getZoneEpochePs());
        try {
            // A date parse failure is logged at LEVEL3 and the zone is still built, only without
            // the timestamp.
            build.zst(rdr.getDate("TarifzoneZst"));
        } catch (ParseException e) {
            protokoll.write(Stufe.LEVEL3,getClass(),"getTarifZTarifzoneFor",Kenn.PROG, "Fehler in getTarifZTarifzoneFor!",Typ.FEHLER,e);
        }
        return build.build();
    }


    /**
     * Resets msg, picks the price level, fetches the price builder and adds the first zone of each
     * list as from and to zone. Any exception, such as the one getPreis throws on a database
     * exception or an empty zone list, is logged with mTag and the collected messages, and
     * Preis.INVALID is returned.
     */
    public Preis getPreisFor(List<Tarifzone> vonZonen, List<Tarifzone> nachZonen, Fahrkarte f, Preisstufe preisstufeParam, FahrtArt FK, Integer preiswegeNr) {

        Preis p = Preis.INVALID;
        // Cleared so that the log entry on failure holds only the database messages of this call.
        msg.setLength(0);

        // A price level passed by the caller is used as is; only Preisstufe.INVALID triggers the
        // lookup through the helper with the zone lists and price path number.
        Preisstufe prStufeFeak = Preisstufe.INVALID.isEqual(preisstufeParam) ? zentrale.bestimmePreisstufe(vonZonen, nachZonen,preiswegeNr) : preisstufeParam;


        try {
            Preis.Build preisBuild = getPreis(prStufeFeak, f, FK);
            preisBuild.setVonTarifZone(vonZonen.get(0)).setNachTarifzone(nachZonen.get(0));
            p= preisBuild.build();
        } catch (Exception e) {
            SyteriaLogger.getLogger().e(mTag,msg.toString(),e);
        }
        return p;
    }

    /**Liefert die Preisstufe für die angegebenen Zonen.
     * Enthält eine Zonenliste mehrere Zonen und passt eine davon zur gefundenen Preisstufe,
     * so wird die Liste auf diese Zone reduziert.
     *
     * @param vonZonen
     * @param nachZonen
     * @param preiswegeNr
     * @return
     */
    public Preisstufe getPreisstufe(List<Tarifzone> vonZonen, List<Tarifzone> nachZonen, Integer preiswegeNr) {

        // Both lists must hold at least one zone: the server and the epoch key are taken from the
        // first from-zone.
        final String vdvServerId = vonZonen.get(0).getVdvServer();

        msg.setLength(0);

        Preisstufe pStufe = Preisstufe.INVALID;

        Iterator<Tarifzone> itrVonZonen = vonZonen.iterator();
        // The zone numbers are joined with a trailing " ," and the last character is cut off
        // later; for example zones 10 and 12 give "10 ,12 ," and then "10 ,12 ", which fits into
        // the IN lists.
        String vonZ = "";
        String nachZ = "";
        while (itrVonZonen.hasNext()) {
            vonZ += itrVonZonen.next().getTarifzone() + " ,";
        }
        Iterator<Tarifzone> itrNachZonen = nachZonen.iterator();
        while (itrNachZonen.hasNext()) {
            nachZ += itrNachZonen.next().getTarifzone() + " ,";
        }

        // Excludes level 'K' and matches the zone pair in either direction for the given price
        // path and server; ordering by PreisStufePrio makes the first row the one with the lowest
        // priority value.
        StringBuilder sb = new StringBuilder("SELECT * FROM viewTarifzone30");
        sb.append(" WHERE ZoneEpochePs=").append(vonZonen.get(0).getZoneEpochePs());
        sb.append(" AND NOT PreisStufeBez='K'");
        sb.append("  AND (ZoneVon IN (").append(vonZ.substring(0, vonZ.length() - 1)).append(") AND ZoneNach IN (").append(nachZ.substring(0, nachZ.length() - 1)).append(") OR ");
        sb.append(" ZoneVon IN (").append(nachZ.substring(0, nachZ.length() - 1)).append(") AND ZoneNach IN (").append(vonZ.substring(0, vonZ.length() - 1)).append("))");
        sb.append(" AND PreisWegNr=").append(preiswegeNr).append(" AND VdvServerId='").append(vdvServerId).append("' ORDER BY PreisStufePrio");

        ESMDataReader rdr = syteriaFactory.open(sb,msg);
        // Only the first row counts; without a row Preisstufe.INVALID is returned and the lists
        // stay as they were.
        if (rdr.read() == noError) {
            pStufe = new Preisstufe(rdr.getInt("PreisStufePs"), rdr.getString("PreisStufeBez"), rdr.getInt("PreisStufePrio"), vdvServerId);
            final StammdatenPersister stammdatenPersister = PersisterFactory.getInstance().getStammdatenPersister();
            // The matched row's zones are loaded by key so they can be compared with the caller's
            // zone objects.
            Tarifzone vonZone = stammdatenPersister.getTarifzoneById(rdr.getInt("ZoneVonPs"), vdvServerId);
            Tarifzone nachZone = stammdatenPersister.getTarifzoneById(rdr.getInt("ZoneNachPs"), vdvServerId);
            //wenn von mehreren vonZonen die passende bei der Preisstufe eingetragen ist so wird nur diese herangezogen
            if(vonZonen.size()>1) {
                // The row may match in reverse direction, so both of its zones are tried. A
                // from-list with several zones shrinks in place to the one it contains, and the
                // caller sees the changed list.
                if(vonZonen.contains(vonZone)){
                    vonZonen.clear();
                    vonZonen.add(vonZone);

                }else if(vonZonen.contains(nachZone)){
                    vonZonen.clear();
                    vonZonen.add(nachZone);
                }
            }
            // The same reduction for the to-list, also in place; a list with a single zone, or one
            // containing neither zone, is left untouched.
            if(nachZonen.size()>1){
                if(nachZonen.contains(vonZone)){
                    nachZonen.clear();
                    nachZonen.add(vonZone);
                }else if(nachZonen.contains(nachZone)){
                    nachZonen.clear();
                    nachZonen.add(nachZone);
                }
            }
        }
        rdr.close();
        return pStufe;
    }

    /* Holt alle gültigen Preiswege für Zonen von nach Tarifzone */
    public List<Preisweg> getPreiswegeListe(List<Tarifzone> vonZonen,  List<Tarifzone> nachZone) {
        // Unlike getPreisstufe, which compares zone numbers, this query matches zone keys (getPs)
        // against the Preis table, in either direction.
        List<Preisweg> preisWegeListe = new ArrayList<>();

        // Requires a non-empty from-list; its first zone decides the server.
        final String vdvServerId = vonZonen.get(0).getVdvServer();

        StringBuilder vonBuilder = new StringBuilder();
        StringBuilder nachBuilder = new StringBuilder();

        for (Tarifzone tarifZ : vonZonen) {
            vonBuilder.append(tarifZ.getPs());
            vonBuilder.append(" ,");
        }
        for (Tarifzone tarifZ : nachZone) {
            nachBuilder.append(tarifZ.getPs());
            nachBuilder.append(" ,");
        }

        StringBuilder sb = new StringBuilder("SELECT * FROM Preis");
        sb.append(" WHERE (TarifzonePsVon IN (").append(vonBuilder.substring(0, vonBuilder.length() - 1)).append(") AND TarifzonePsNach IN (").append(nachBuilder.substring(0, nachBuilder.length() - 1)).append(") OR ");
        sb.append(" TarifzonePsVon IN (").append(nachBuilder.substring(0, nachBuilder.length() - 1)).append(") AND TarifzonePsNach IN (").append(vonBuilder.substring(0, vonBuilder.length() - 1)).append("))");
        // Ordering by PreisWegNr returns the paths in number order; rows that build a Preisweg
        // equal to one already listed are skipped, and a failed query leaves the list empty.
        sb.append(" AND VdvServerId='").append(vdvServerId).append("' ORDER BY PreisWegNr");

        ESMDataReader rdr = syteriaFactory.open(sb,msg);

        while ((rdr.read() == noError)) {


            Preisweg preisWeg = new Preisweg(rdr.getInt("PreisWegNr"), rdr.getString("PreisWegText"), rdr.getString("PreisWegZonen"), rdr.getString("VdvServerId"));

            if (!preisWegeListe.contains(preisWeg))
                preisWegeListe.add(preisWeg);
        }
        rdr.close();

        return preisWegeListe;
    }

    /*Alle Zonen für Haltestelle mit angegebener Haltestellennummer */
    public List<Tarifzone> getTarifzoneForHstNr(int hstNr, ZoneEpoche currentlyValidZoneEpoche, String tarifzweig) {
        // A Haltestelle copied from INVALID with only the number replaced serves as the filter for
        // the five-argument lookup.
        final Haltestelle hst = new Haltestelle.Build(Haltestelle.INVALID).nr(hstNr).build();
        List<Tarifzone> liste = getTarifzoneFor(null, null, hst, currentlyValidZoneEpoche, tarifzweig);
        // A negative number makes the lookup return an empty list, so this adds Tarifzone.INVALID
        // and the caller gets at least one entry.
        if (liste.isEmpty())
            liste.add(Tarifzone.INVALID);

        return liste;
    }


    public List<Tarifzone> getTarifzoneFor(Gemeinde gemeinde, Ortsteil ortsteil, ZoneEpoche currentlyValidZoneEpoche, String tarifzweig) {
        // The null stop is only relevant to the log message when nothing matches.
        return getTarifzoneFor(gemeinde,ortsteil,null, currentlyValidZoneEpoche, tarifzweig);
    }




    /**
     * Erstellt aus der Preisstufe-PS eine Preisstufe.
     *
     * @param ps
     * @param vdvServerId
     * @return
     */
    public Preisstufe getPreisstufe(int ps, String vdvServerId) {
        // Reads the first matching row into a Preisstufe for the given server; with no row
        // Preisstufe.INVALID is returned.
        msg.setLength(0);
        Preisstufe preisStufe = Preisstufe.INVALID;

        String sql = "SELECT distinct PreisStufePs, PreisStufeBez, PreisStufePrio FROM PreisStufe WHERE PreisStufePs=" + ps + " AND VdvServerId='" + vdvServerId + "'";
        ESMDataReader rdr = syteriaFactory.open(sql,msg);
        if (rdr.read() == noError) {
            preisStufe = new Preisstufe(rdr.getInt("PreisStufePs"), rdr.getString("PreisStufeBez"), rdr.getInt("PreisStufePrio"), vdvServerId);
        }
        rdr.close();
        return preisStufe;
    }

    public Haltestelle getHaltestelleByNr(int haltestelleNr, String server){
        // Negative numbers return Haltestelle.INVALID without a query.
        if (haltestelleNr < 0)
            return Haltestelle.INVALID;

        return getHaltestelleByWhereClause("WHERE HstNr="+haltestelleNr+" AND VdvServerId='"+server+"'");
    }

    /**
     * The where clause is appended as given; the first row fills the builder, and without a row
     * the builder is built with nothing set.
     */
    private Haltestelle getHaltestelleByWhereClause(String whereclause) {
        Haltestelle.Build hltstlle = new Haltestelle.Build();

        String sql = "select HstPs, HstNr, HstKurz, HstBez,  GemeindePs, HstBreite, HstLaenge, OrtsteilPs, VdvServerId from Hst " + whereclause;
        ESMDataReader rdr = syteriaFactory.open(sql,msg);
        if (rdr.getLetzterFehler() == noError && rdr.read() == noError) {

            hltstlle.bezeichnung(rdr.getString("HstBez"));
            hltstlle.breite(rdr.getDouble("HstBreite"));
            hltstlle.gemeindePs(rdr.getInt("GemeindePs"));
            hltstlle.ps(rdr.getInt("HstPs"), rdr.getString("VdvServerId"));
            hltstlle.laenge(rdr.getDouble("HstLaenge"));
            hltstlle.nr(rdr.getInt("HstNr"));
            hltstlle.ortsteilPs(rdr.getInt("OrtsteilPs"));
        }
        rdr.close();

        return hltstlle.build();
    }




    /**
     * Returns the first stop of the Gemeinde, narrowed to the Ortsteil when one is given, on the
     * Gemeinde's server.
     */
    public Haltestelle getHstForOrt(Gemeinde gemeinde, Ortsteil ortsteil) {
        // Ortsuche
        StringBuilder sb = new StringBuilder(" WHERE GemeindePs=");
        sb.append(gemeinde.getPs());
        if (ortsteil != null && !Ortsteil.INVALID.equals(ortsteil)) {
            sb.append(" AND OrtsteilPs=").append(ortsteil.getPs());
        }
        sb.append(" AND VdvServerId='").append(gemeinde.getVdvServer()).append("'");
        return getHaltestelleByWhereClause(sb.toString());
    }

    // Für eine angegebene Tarifzone die erste Halte-Stelle liefern.
    // TarifzonenPS ==> HstPs
    public Haltestelle getHstForTatifzone(Tarifzone tzone) {

        final String vdvServerId = tzone.getVdvServer();

        Haltestelle.Build hltstlle = new Haltestelle.Build();

        // Several stops can share a zone and there is no ORDER BY, so the database decides which
        // row comes first.
        String sql = "Select Hst.HstPs, Hst.HstNr, Hst.HstKurz, Hst.HstBez, Hst.GemeindePs, Hst.HstBreite, Hst.HstLaenge, Hst.OrtsteilPs, Hst.VdvServerId from Hst "
                + "Inner Join HstZone ON HstZone.HstPs = Hst.HstPs AND HstZone.VdvServerId = Hst.VdvServerId WHERE TarifzonePs=" + tzone.getPs() + " AND HstZone.VdvServerId='" + vdvServerId + "'";
        ESMDataReader rdr = syteriaFactory.open(sql,msg);
        if (rdr.getLetzterFehler() == noError && rdr.read() == noError) {
            // es kann mehrere Haltestellen geben, verwendet wird die erste.
            hltstlle.bezeichnung(rdr.getString("HstBez"));
            hltstlle.breite(rdr.getDouble("HstBreite"));
            hltstlle.gemeindePs(rdr.getInt("GemeindePs"));
            hltstlle.ps(rdr.getInt("HstPs"), rdr.getString("VdvServerId"));
            hltstlle.laenge(rdr.getDouble("HstLaenge"));
            hltstlle.nr(rdr.getInt("HstNr"));
            hltstlle.ortsteilPs(rdr.getInt("OrtsteilPs"));

        }
        rdr.close();

        return hltstlle.build();
    }

    /**
     * Counts stop-zone links rather than distinct zones: a zone linked to three stops in the
     * Gemeinde counts three times. The current epoch is the first valid one for the Gemeinde's
     * server, and -1 is returned when the query or the read fails.
     */
    public int getTarifZoneAnzahl(Gemeinde gemeinde) {
        int anzahl;
        String sql = "select count(tarifzonePs) Anzahl from HstZone "
                + "inner join Hst on Hst.HstPs=HstZone.HstPs AND Hst.VdvServerId=HstZone.VdvServerId "
                + "where ZoneEpochePs=" + ((ZoneEpoche) PersisterFactory.getInstance().getStammdatenPersister().getCurrentlyValidZoneEpochen(gemeinde.getVdvServer()).get(0)).getZoneEpochePs()
                + " and GemeindePs=" + gemeinde.getPs()
                + " AND Hst.VdvServerId='" + gemeinde.getVdvServer() + "'";
        ESMDataReader rdr = syteriaFactory.open(sql,msg);

        //schauen beim Datenbank Operation kommt kein Fehler und lesen erfolgreich
        if (rdr.getLetzterFehler() == noError && rdr.read() == noError) {
            anzahl = rdr.getInt("Anzahl");
        } else {
            //default
            anzahl = -1;
        }

        rdr.close();
        return anzahl;
    }


    /**Abfragen welche Tarifzweige es für diese Preisstufe únd ZoneEpoche innerhalb des angegeben Servers gibt.
     * Wird kein Tarifzweig gefunden, so wird "L" geliefert.
     *
     * @param preisStufe
     * @param server
     * @param zepId
     * @return
     */
	public String hstzoneTarifzweig(Integer preisStufe, String server, Integer zepId) {

        // A local buffer that hides the inherited msg, so this query's messages do not touch the
        // shared one.
        StringBuilder msg = new StringBuilder();

		StringBuilder sqlTarifzweig = new StringBuilder(" SELECT DISTINCT HstZoneTarifZweig FROM HstZone ");
		sqlTarifzweig.append(" INNER JOIN Preis ON HstZone.TarifZonePs = Preis.TarifzonePsVon AND HstZone.VdvServerID = Preis.VdvServerId");
		sqlTarifzweig.append(" INNER JOIN PreisStufe ON Preis.PreisStufePs = Preisstufe.PreisStufePs AND PreisStufe.VdvServerID = Preis.VdvServerId");
		sqlTarifzweig.append(" WHERE Preis.PreisStufePs = ").append(preisStufe).append(" AND Preis.ZoneEpochePs = ").append(zepId);
		sqlTarifzweig.append(" AND  HstZone.VdvServerId = '").append(server).append("'");
		sqlTarifzweig.append(" AND PreisStufeBez != 'K'");
		sqlTarifzweig.append("ORDER BY HstZoneTarifZweig");

		ESMDataReader rdr = SyteriaFactory.getInstance().open(sqlTarifzweig,msg);

		String hstzoneTarifzweig;

		// The first branch in ascending order is taken; a failed query or an empty result falls
		// back to "L".
		if (rdr.getLetzterFehler() == noError && rdr.read() == noError) {
			// wenn mehrere Tarifzweige vorliegen, wird der erste aus
            // der sortierten Liste genommen
			hstzoneTarifzweig = rdr.getString("HstZoneTarifZweig");

		} else {
			hstzoneTarifzweig = "L";
		}
		
		rdr.close();

		return hstzoneTarifzweig;
	}

    //** Alle Tarifzonen für die in einem Gemeinde vor kommen */
    public List<Tarifzone> getTarifZoneListe(Gemeinde g, Integer ps) {

        // Uses the first currently valid epoch of the Gemeinde's server and takes the tariff
        // branch from hstzoneTarifzweig, with ps as the price level key.
        ZoneEpoche zEpoche = (ZoneEpoche) PersisterFactory.getInstance().getStammdatenPersister().getCurrentlyValidZoneEpochen(g.getVdvServer()).get(0);
        List<Tarifzone> liste = new ArrayList<>();

        StringBuilder sql;
        String tarifzweig = hstzoneTarifzweig(ps, g.getVdvServer(), zEpoche.getZoneEpochePs());

       sql = new StringBuilder("select DISTINCT Tarifzone.TarifzonePs, Tarifzone.TarifzoneText, Tarifzone.Tarifzone, Tarifzone.TarifzoneZst from HstZone ");
       sql.append("inner join Hst on Hst.HstPs=HstZone.HstPs AND Hst.VdvServerId=HstZone.VdvServerId ");
       sql.append("INNER Join Tarifzone on HstZone.TarifzonePs=Tarifzone.TarifzonePs AND HstZone.VdvServerId=Tarifzone.VdvServerId ");
       sql.append("where HstZone.ZoneEpochePs=").append(zEpoche.getZoneEpochePs());
        sql.append(" and GemeindePs=").append(g.getPs());
       sql.append(" and HstZone.HstZoneTarifzweig='").append(tarifzweig).append("'");
        sql.append(" AND Hst.VdvServerId='").append(g.getVdvServer()).append("'");
       sql.append(" ORDER BY Tarifzone.TarifzoneText");

        // On failure or with no rows the list is empty; unlike getTarifzoneFor, no INVALID entry
        // is added.
        ESMDataReader rdr = syteriaFactory.open(sql,msg);
        if (rdr.getLetzterFehler() == noError) {

            while ((rdr.read() == noError)) {
                Tarifzone tarif = buildTarifFromReader(rdr, zEpoche);
                liste.add(tarif);
            }
        }
        rdr.close();

        return liste;
    }

    //** Alle Tarifzone mit angegebenen Tarifzone */
    public List<Tarifzone> getTarifzoneByTarif(int tarifzone, ZoneEpoche epoche) {

        List<Tarifzone> liste = new ArrayList<>();

        msg.setLength(0);

        String sql = "select * from Tarifzone where Tarifzone=" + tarifzone + " AND ZoneEpochePs=" + epoche.getZoneEpochePs() + " AND VdvServerId='"+epoche.getVdvServer()+"'";

        ESMDataReader rdr = syteriaFactory.open(sql,msg);
        // Only the first row is read, so the list holds at most one real zone, or
        // Tarifzone.INVALID when nothing matched.
        if (rdr.getLetzterFehler() == noError && rdr.read() == noError) {
            Tarifzone tarifzoneTemp = buildTarifFromReader(rdr, epoche);
            liste.add(tarifzoneTemp);

        }
        rdr.close();
        if (liste.isEmpty()) {
            liste.add(Tarifzone.INVALID);
        }

        return liste;
    }

    //** Tarifzone mit angegebenen TarifZonePs */
    public Tarifzone getTarifzoneByPs(int tarifZonePs, ZoneEpoche epoche) {
        msg.setLength(0);

        Tarifzone tarifZone;

        // Filters by key and server only, not by epoch; the epoch only supplies the server and the
        // epoch key for the built zone.
        String sql = "select * from Tarifzone where TarifzonePs="+tarifZonePs+" AND VdvServerId='"+epoche.getVdvServer()+"'";

        ESMDataReader rdr = syteriaFactory.open(sql,msg);
        // The first matching row is returned; otherwise the reader is closed and Tarifzone.INVALID
        // is returned.
        if (rdr.getLetzterFehler() == noError && rdr.read() == noError) {
            tarifZone = buildTarifFromReader(rdr,epoche);
            rdr.close();

            return tarifZone;
        }
        rdr.close();

        return Tarifzone.INVALID;

    }
}
