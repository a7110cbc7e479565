/*
 * Adapts two kinds of booking to one interface from which ticket print records (FKDruck) are
 * built: a guest booking backed by an FW/FG pair, and a line booking backed by a Tag, start and
 * end stops with their tariff zone lists, and a Linie. Callers get an instance from one of the two
 * getInstance overloads. They then read stop numbers, zone names and flags, attach a ticket
 * through setFahrkarte or updateFahrkarte, and finally call buildFkDruck with the price and route.
 * The guest variant takes most values from FW and FG and passes ticket updates to the
 * FahrtwunschPersister. The line variant keeps its ticket in a field of its own and takes the next
 * sequence number from the FKDruck persister.
 */
package de.syteria.utils.esmobjects;

import de.syteria.utils.db.FKDruckPersister;
import de.syteria.utils.db.FahrtwunschPersister;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.enums.FahrkartenArt;
import de.syteria.utils.enums.FahrtArt;
import de.syteria.utils.init.GeraeteId;

import java.util.Calendar;
import java.util.List;

/**
 * K&auml;pselt den Transfer der Daten einer Fahrtbuchung bzw. Linienbuchung in
 * die {@link FKDruck}-Objekte
 */
public abstract class DruckData {
    /**
     * Fixed at construction; the line-booking variant always passes FAHRKARTE, and the guest
     * variant passes whatever art its caller gives.
     */
    private final FahrkartenArt fahrkartenArt;
    /**
     * Optional override of the destination stop; only the guest variant reads it, in getAnHstNr,
     * and null means the stop number from the FW is used.
     */
    protected Haltestelle anHst;

    /**
     * Package-private, so outside code creates instances only through the getInstance factories.
     */
    DruckData(FahrkartenArt fahrkartenArt) {
        this.fahrkartenArt = fahrkartenArt;
    }

    /**
     * Bei der Buchung einer Fahrt wird diese Methode aufgerufen.
     *
     * @param fw FW = Fahrtwunsch, also eine Gastbuchung
     * @param fg FG = Fahrkartengestellung, also das Ergebnis
     * @param art Fahrkartenart
     */
    public static DruckData getInstance(FW fw, FG fg, FahrkartenArt art) {
        // Both arguments are stored by reference; equality of the result depends on the FG and the
        // art, not on the FW.
        return new DruckDataAst(fw, fg, art);
    }

    /**
     * Bei der Buchung einer Linie wird diese Methode aufgerufen.
     *
     * @param ab  Buchungstag
     * @param von HSt der ersten Rep
     * @param nach HSt der letzten Rep
     * @param abTarifzone Liste der Tarifzones mit Berechtigung an der ersten Rep
     * @param nachTarifzone Liste der Tarifzonen mit Berechtigung an der letzten Rep
     * @param linie Linie
     * @param tarifZweig FahrtArt DEMO oder REG
     */
    public static DruckData getInstance(Tag ab,
                                        Haltestelle von,
                                        List<Tarifzone> abTarifzone,
                                        Haltestelle nach,
                                        List<Tarifzone> nachTarifzone,
                                        Linie linie,
                                        FahrtArt tarifZweig) {
        // Start and end stop, both zone lists and the tariff branch are stored as given; the
        // ticket stays null until setFahrkarte or updateFahrkarte is called.
        return new DruckDataAus(ab, von, abTarifzone, nach, nachTarifzone, linie, tarifZweig);
    }

    /**
     * Getter für die FahrkartenArt
     *
     * @return FahrkartenArt
     */
    public FahrkartenArt getFahrkartenArt() {
        return fahrkartenArt;
    }

    /**
     * Setter für das Fahrtziel einer Fahrtbuchung.<br>
     * Ist die HSt gesetzt, ersetzt sie die Ankunftshaltestelle des Fahrtwunsches.
     */
    public void setAnHst(Haltestelle anHst) {
        this.anHst = anHst;
    }

    /**
     * Attaches the chosen ticket with its amount and tariff zones; what happens to these values
     * depends on the variant.
     */
    public abstract void updateFahrkarte(Fahrkarte fk,
                                         double preis,
                                         List<Tarifzone> tarifzone,
                                         FahrtwunschPersister fwPersister);

    /**
     * Fahrart REG oder DEMO
     * @return FahrtArt
     */
    public abstract FahrtArt getTarifZweig();

    /**
     * Abfahrthaltestelle
     * @return int
     */
    public abstract int getAbHstNr();

    /**
     * Prüft, ob Preis geändert werden darf
     *
     * @return boolean
     */
    public abstract boolean isChangeable();

    /**
     * Fahrziel
     * @return int
     */
    public abstract int getAnHstNr();

    /**
     * Einstiegstarifzone
     * @return String
     */
    public abstract String getTarifzoneBezVon();

    /**
     * Fahrgast-Angabe des Fahrtwunsches
     * @return String
     */
    public abstract String getFwGast();

    /**
     * Name der BoardingStop
     * @return String
     */
    public abstract String getHpktBezVon();

    /**
     * Ausstiegstarifzone
     * @return String
     */
    public abstract String getTarifzoneBezNach();

    /**
     * Liefert die dazugehörige {@link FKDruck}-Liste. Da in jeder
     * Fahrkartengestellung mehrere Druckdaten enthalten sein können,
     * ist der Rückgabe eine Liste
     */
    public abstract List<FKDruck> getFkDruck(FKDruckPersister fkPersister);

    /**
     * AuftragFahrt-Position im Tag
     * @return int
     */
    public abstract int getAuftragPs();

    /**
     * Anzahl der Personen
     * @return int
     */
    public abstract int getPersAnz();

    /**
     * Preisstufe-Position
     * @return int
     */
    public abstract int getPreisstufePs();

    /**
     * Prüft, ob die Fahrkarte des Objektes gedruckt werden soll
     * @return boolean
     */
    public abstract boolean isFahrkartePrintable();

    /**
     * Prüft, ob das Objekt einen Zuschlag beinhaltet
     * @return boolean
     */
    public abstract boolean isZuschlagPrintable();

    /**
     * Sammelt eindeutige Daten in einem String
     * @return String
     */
    public abstract String protIdent();

    /**
     * Assembles one FKDruck from the booking data plus the price, route, validity text, seller
     * number and device id passed in; zst becomes the record's timestamp.
     */
    public abstract FKDruck buildFkDruck(Calendar zst,
                                         Tarifzone tarifzone,
                                         Preisweg preisweg,
                                         Preis preis,
                                         String gueltigkeit,
                                         int verkaeuferNr,
                                         GeraeteId geraeteId);

    /**
     * Setter and getter pairs for the ticket and the surcharge; the guest variant keeps both
     * inside its FG, and the line variant rejects a surcharge.
     */
    public abstract void setFahrkarte(Fahrkarte fk);

    public abstract Fahrkarte getFahrkarte();

    public abstract void setZuschlag(Fahrkarte zuschlag);

    public abstract Fahrkarte getZuschlag();

    /**
     * Daten eines Gastwunsches liefern.
     */
    private static class DruckDataAst extends DruckData {
        /**
         * Not final, so setFw can replace it; equals and hashCode ignore it.
         */
        private FW fw;
        /**
         * Replaced by a rebuilt FG whenever setFahrkarte or setZuschlag is called, so the instance
         * changes after each of these calls.
         */
        private FG fahrkartenDaten;

        private DruckDataAst(FW fw, FG fahrkartenDaten, FahrkartenArt art) {
            super(art);
            this.fw = fw;
            this.fahrkartenDaten = fahrkartenDaten;
        }

        /**
         * Two guest entries are equal when their FG objects are equal and their FahrkartenArt is
         * the same, even if they wrap different FW objects.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DruckDataAst that = (DruckDataAst)o;
            if (fahrkartenDaten != null ? !fahrkartenDaten.equals(that.fahrkartenDaten) : that.fahrkartenDaten != null)
                return false;
            return getFahrkartenArt() == that.getFahrkartenArt();
        }

        /**
         * Uses the same two fields as equals, combined with the usual 31 multiplier; because
         * setFahrkarte and setZuschlag replace the FG, the hash can change, so an entry should not
         * be changed while it is a key in a hash-based collection.
         */
        @Override
        public int hashCode() {
            int result = fahrkartenDaten != null ? fahrkartenDaten.hashCode() : 0;
            result = 31*result + (getFahrkartenArt()!=null?getFahrkartenArt().hashCode():0);
            return result;
        }

        /**
         * Falls back to the default Object text when no FG is present.
         */
        @Override
        public String toString() {
            if (fahrkartenDaten != null) {
                return fahrkartenDaten.getClass().getSimpleName() + ": Buchung="+ fahrkartenDaten.getFwPs() + ", lfdNr="+ fahrkartenDaten.getLfdNr();
            }
            return super.toString();
        }

        @Override
        public void updateFahrkarte(Fahrkarte fk,
                                    double preis,
                                    List<Tarifzone> tarifzone,
                                    FahrtwunschPersister fwPersister) {
            // Only the first zone of the list is handed on, so the list must hold at least one
            // element.
            fwPersister.updateFahrkarte(fahrkartenDaten, super.getFahrkartenArt(), fk, preis, tarifzone.get(0));
        }

        @Override
        public FahrtArt getTarifZweig() { return fw.getFahrtArt(); }

        @Override
        public int getAbHstNr() {
            return fw.getAbHstNr();
        }

        @Override
        public int getAuftragPs() { return fw.getAuftragPs(); }

        @Override
        public boolean isChangeable() { return fahrkartenDaten.isChangeable(); }

        /**
         * Example: with anHst unset and an FW destination of 17, the result is 17; after setAnHst
         * with a stop numbered 20, it is 20.
         */
        @Override
        public int getAnHstNr() {
            if (anHst == null) {
                return fw.getAnHstNr();
            }
            return anHst.getNr();
        }

        @Override
        public String getTarifzoneBezVon() {
            return fahrkartenDaten.getTarifzoneBezVon();
        }

        @Override
        public String getFwGast() {
            return fw.getFwGast();
        }

        @Override
        public String getHpktBezVon() { return fw.getHpktBezVon(); }

        @Override
        public String getTarifzoneBezNach() {
            return fahrkartenDaten.getTarifzoneBezNach();
        }

        @Override
        public List<FKDruck> getFkDruck(FKDruckPersister fkPersister) {
            return fkPersister.getForFG(fahrkartenDaten);
        }

        @Override
        public Fahrkarte getFahrkarte() {
            return fahrkartenDaten.getFahrkarte();
        }

        @Override
        public Fahrkarte getZuschlag() {
            return fahrkartenDaten.getZuschlag();
        }

        @Override
        public int getPreisstufePs() {
            return fahrkartenDaten.getPreisstufePs();
        }

        @Override
        public boolean isFahrkartePrintable() {
            return fahrkartenDaten.isFahrkartePrintable();
        }

        @Override
        public boolean isZuschlagPrintable() {
            return fahrkartenDaten.isZuschlagPrintable();
        }

        /**
         * Combines the FW position and the FG sequence number into one string that identifies this
         * booking.
         */
        @Override
        public String protIdent() {
            return "FWPs="+fw.getFwPs()+", FGLfdNr="+fahrkartenDaten.getLfdNr();
        }

        /**
         * The APS field is always 0, the order position and booking position come from the FW, and
         * the person count comes from the FG rather than from the FW.
         */
        @Override
        public FKDruck buildFkDruck(Calendar zst,
                                    Tarifzone von,
                                    Preisweg preisweg,
                                    Preis preis,
                                    String gueltigkeit,
                                    int verkaeuferNr,
                                    GeraeteId geraeteId) {
            FKDruck.FKDruckBuilder builder = new FKDruck.FKDruckBuilder()
                    .setAps(0)
                    .setGeraeteId(geraeteId)
                    .setZst(zst)
                    .setAuftragPs(fw.getAuftragPs(), fw.getVdvServer())
                    .setFwPs(fw.getFwPs())
                    .setFgLfdNr(fahrkartenDaten.getLfdNr())
                    .setPersAnzahl(fahrkartenDaten.getPersAnz())
                    .setPreisstufePs(preis.getPreisstufe().getPreisstufePs())
                    .setPreisstufeBez(preis.getPreisstufe().getBezeichnung())
                    .setRichtung(fw.getLinie())
                    .setFahrkarte(preis.getFahrkarte())
                    .setGueltigkeit(gueltigkeit)
                    .setFahrkartePreis(preis.getTarifPreis())
                    .setTarifzoneNach(von)
                    .setPreisWegNr(preisweg.getPreisWegNr())
                    .setPreisWegText(preisweg.getPreisWegText())
                    .setPreisWegZonen(preisweg.getPreisWegZonen())
                    .setVerkaeuferNummer(verkaeuferNr);
            // A negative start stop number means there is no start stop, so the name of the
            // price's start tariff zone is printed instead of the stop name.
            if (fw.getAbHstNr() < 0) {
                // ohne Abfahrthaltestelle: Bezeichnung der Tarifzone verwenden
                builder.setHalteStelleVon(preis.getVonTarifZone(), preis.getVonTarifZone().getBezeichnung());
            } else {
                builder.setHalteStelleVon(preis.getVonTarifZone(), fw.getHpktBezVon());
            }
            return builder.build();
        }

        /**
         * Copies the current FG through its builder with the new surcharge, so the FG object held
         * before the call is left unchanged.
         */
        public void setZuschlag(Fahrkarte zuschlag) {
            this.fahrkartenDaten = new FG.Build(fahrkartenDaten).setZuschlag(zuschlag).build();
        }

        /**
         * Same copy-and-replace approach as setZuschlag, but for the ticket.
         */
        public void setFahrkarte(Fahrkarte fahrkarte) {
            this.fahrkartenDaten = new FG.Build(fahrkartenDaten).setFahrkarte(fahrkarte).build();
        }

        public int getPersAnz() {
            return fahrkartenDaten.getPersAnz();
        }

        /**
         * Replaces the FW used for stops, passenger text and order position; the FG is kept.
         */
        public void setFw(FW fw) {
            this.fw = fw;
        }
    }

    /**
     * Daten einer Linienbuchung liefern.
     */

    private static class DruckDataAus extends DruckData {
        /**
         * Start stop of the line; its number and name serve as departure data.
         */
        private final Haltestelle hst;
        private final Tag tag;
        private final List<Tarifzone> vonTarifzone;
        private final Haltestelle nachHaltestelle;
        /**
         * Not final because updateFahrkarte replaces it with the zones passed in.
         */
        private List<Tarifzone> nachTarifzone;
        private final Linie linie;
        private Fahrkarte fahrkarte;
        private final FahrtArt tarifZweig;

        private DruckDataAus(Tag ab,
                             Haltestelle von,
                             List<Tarifzone> abTarifzone,
                             Haltestelle nach,
                             List<Tarifzone> nachTarifzone,
                             Linie linie,
                             FahrtArt tarifZweig) {
            // A line booking always prints a normal ticket, never a surcharge.
            super(FahrkartenArt.FAHRKARTE);
            this.hst = von;
            this.tag = ab;
            this.vonTarifzone = abTarifzone;
            this.nachHaltestelle = nach;
            this.nachTarifzone = nachTarifzone;
            this.tarifZweig = tarifZweig;
            this.linie = linie;
        }

        /**
         * Only keeps the ticket and zone list on this object; the amount and the persister are not
         * used, and the new zone list becomes the source for getTarifzoneBezNach.
         */
        public void updateFahrkarte(Fahrkarte fahrkarte,
                                    double betrag,
                                    List<Tarifzone> tarifzones,
                                    FahrtwunschPersister persister) {
            this.fahrkarte = fahrkarte;
            this.nachTarifzone = tarifzones;

        }

        public FahrtArt getTarifZweig() { return tarifZweig; }

        public int getAbHstNr() {
            return hst.getNr();
        }

        /**
         * The trip position of the Tag serves as the order position; buildFkDruck stores it
         * negated.
         */
        public int getAuftragPs() { return tag.getFahrtPs(); }

        /**
         * A line booking always allows its price to be changed.
         */
        public boolean isChangeable() { return true; }

        public int getAnHstNr() {
            return nachHaltestelle.getNr();
        }

        /**
         * The first zone in the list supplies the name, so an empty list fails here.
         */
        public String getTarifzoneBezVon() {
            return vonTarifzone.get(0).getBezeichnung();
        }

        @Override
        public String getFwGast() { return ""; }

        @Override
        public String getHpktBezVon() { return hst.getBezeichnung(); }

        @Override
        public String getTarifzoneBezNach() {
            // Reads the list passed to the constructor until updateFahrkarte replaces it.
            return nachTarifzone.get(0).getBezeichnung();
        }

        @Override
        public List<FKDruck> getFkDruck(FKDruckPersister fkPersister) {
            return null;
        }

        @Override
        public int getPreisstufePs() {
            return 0;
        }

        /**
         * A line booking always counts one person, which matches the count set in buildFkDruck.
         */
        @Override
        public int getPersAnz() {
            return 1;
        }

        @Override
        public boolean isFahrkartePrintable() {
            return false;
        }

        @Override
        public boolean isZuschlagPrintable() {
            return false;
        }

        @Override
        public String protIdent() {
            return null;
        }

        /**
         * Unlike the guest variant, the start zone comes from this object's own zone list, not
         * from the price, and the Linie number fills the direction field.
         */
        public FKDruck buildFkDruck(Calendar zst,
                                    Tarifzone von,
                                    Preisweg preisweg,
                                    Preis preis,
                                    String gueltigkeit,
                                    int verkaeuferNr,
                                    GeraeteId geraeteId) {
            // Fetches the current highest sequence number for this server, trip and day through
            // the shared persister factory at every call.
            Integer fgLfdNR = PersisterFactory.getInstance().getFKDruckPersister()
                    .getFgLfdNR(tag.getVdvServer(), tag.getFahrtPs(), tag.getTagDatum());

            // Order and booking positions are stored negated; for example, a trip position of 42
            // is written as -42, and a stored sequence number of 3 gives this record 4.
            FKDruck.FKDruckBuilder builder = new FKDruck.FKDruckBuilder()
                    .setAps(0)
                    .setGeraeteId(geraeteId)
                    .setZst(zst)
                    .setAuftragPs(-1*tag.getFahrtPs(), tag.getVdvServer())
                    .setFwPs(-1*tag.getFahrtPs())
                    .setFgLfdNr(fgLfdNR+1)
                    .setPersAnzahl(1)
                    .setPreisstufePs(preis.getPreisstufe().getPreisstufePs())
                    .setPreisstufeBez(preis.getPreisstufe().getBezeichnung())
                    .setRichtung(linie.getNr())
                    .setFahrkarte(preis.getFahrkarte())
                    .setGueltigkeit(gueltigkeit)
                    .setFahrkartePreis(preis.getTarifPreis())
                    .setTarifzoneNach(von)
                    .setPreisWegNr(preisweg.getPreisWegNr())
                    .setPreisWegText(preisweg.getPreisWegText())
                    .setPreisWegZonen(preisweg.getPreisWegZonen())
                    .setVerkaeuferNummer(verkaeuferNr);
            // The same no-start-stop rule as in the guest variant: a negative stop number prints
            // the name of the first start zone.
            if (getAbHstNr() < 0) {
                // ohne Abfahrthaltestelle: Bezeichnung der Tarifzone verwenden
                builder.setHalteStelleVon(vonTarifzone.get(0), vonTarifzone.get(0).getBezeichnung());
            } else {
                builder.setHalteStelleVon(vonTarifzone.get(0), getHpktBezVon());
            }
            return builder.build();
        }

        /**
         * Any call fails with UnsupportedOperationException, so callers must not set a surcharge
         * on a line booking.
         */
        public void setZuschlag(Fahrkarte zuschlag) {
            // nicht relevant, da in Ödibus nicht Def.
            throw new UnsupportedOperationException("Zuschlag kann in Ödibus nicht gesetzt werden!");
        }

        /**
         * Plain field assignment; no FG copy is made, unlike in the guest variant.
         */
        public void setFahrkarte(Fahrkarte fahrkarte) { this.fahrkarte = fahrkarte; }

        public Fahrkarte getFahrkarte() { return fahrkarte; }

        /**
         * Always returns the INVALID marker rather than null, since no surcharge can be stored.
         */
        public Fahrkarte getZuschlag() { return Fahrkarte.INVALID; }

    }
}
