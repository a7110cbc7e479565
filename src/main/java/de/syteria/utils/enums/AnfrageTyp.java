package de.syteria.utils.enums;

public enum AnfrageTyp {
    DatenAbrufenAnfrage,
    AboAnfrage,
    VermFZListe,
    VermFZ,
    VermStatus,
    AbrRueck,
    /** Zone Epoche Anfrage senden*/
    ZoneEpocheInfo,
    /** TarifEpoche Anfrage senden*/
    TarifEpocheInfo,
    /** Haltestellen liste beim Server abholen*/
    HstInfo,
    /** Config Info vom Server abholen*/
    ConfigInfo,
    VermOK,
    FKDruckInfo,
    /** Fahrplandaten anfordern.*/
    FahrplanInfo,
    OediRueck,
    OediQuittung,
    VermListe,
    /** Detail Daten der Vermessungsauftrag*/
    VermDetail,
    ASTAboVerwalten,
    ProtokollDaten,
    GPSHaltFolge,
    GPSTrackFolge,
    TerminalConfig,
    /** Verkäufer Authorisation*/
    VerkaeuferAuth,
    UNBEKANNT;


    /**
     * Only ASTAboVerwalten yields a path string. Every other constant yields its own name, so
     * renaming a constant changes the string it produces.
     */
    @Override
    public String toString(){
        if (this==ASTAboVerwalten)
            return "/ast/aboverwalten.xml";
        else return name();
    }

}
