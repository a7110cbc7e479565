/*
 * Lists error kinds for configuration, database, XML, sender, target and service checks; the
 * constants carry no code, so the ordinal is their only number.
 */
package de.syteria.utils.enums;

public enum VDVCommonFehlerEnum {
    /** Kein Fehler ist aufgetreten*/
    ok_keinFehler,
    /** Eine Exception ist aufgetreten*/
    Exception,
    /** Fehlerhaft konfiguriert*/
    FehlerConfig,

    FehlerDBConnStr,
    FehlerDBConn,
    FehlerDBOpen,
    FehlerDBNoEntry,
    FehlerDBBadEntry,
    FehlerDBRead,
    FehlerDBBefehl,
    FehlerXMLSchema,
    FehlerXMLSender,
    FehlerXMLAbo,

    FehlerAnfrageVoid,


    SenderGesperrt,
    SenderUnbekannt,
    ZielGesperrt,
    ZielUnbekannt,
    ZeitFehler,
    AboUnbekannt,
    HostDienstGesperrt,
    HostDienstUnbekannt,
    DienstNichtAktiv,
    FehlerDienstKlasse,
    FehlerDienstStatus,
    /**
     * Appending after GatewayTimeout keeps existing ordinals; inserting earlier shifts them.
     */
    BadRequest, GatewayTimeout;
}
