/*
 * Lists error kinds for configuration, requests, files, database, XML and service checks; its only
 * number is the ordinal.
 */
package de.syteria.utils.enums;

/**
 * Values come from ordinal(), so inserting or reordering constants shifts every later number;
 * Exception is first, so 0 means Exception, not ok_keinFehler.
 */
public enum FehlerEnum {
    /** Eine Exception ist aufgetreten*/
    Exception,
    /** Fehlerhaft konfiguriert*/
    FehlerConfig,

    BadRequest,
    DetailTimeout,
    AntwortFehler,
    FehlerAbrechnung,
    SenderUnbekannt,
    UpdateDeaktiviert,
    KeinUpdate,
    VerzeichnisUnbekannt,
    DateiUnbekannt,
    FehlerDateiZst,
    FehlerDB,
    DatenUnvollstaendig,

    SocketFehler, NO_Service,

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
    ZielGesperrt,
    ZielUnbekannt,
    ZeitFehler,
    AboUnbekannt,
    HostDienstGesperrt,
    HostDienstUnbekannt,
    DienstNichtAktiv,
    FehlerDienstKlasse,
    FehlerDienstStatus,

    GatewayTimeout,
    XmlOderDbFehler,
    ok_keinFehler,
    SendRequestVoid,
    BadGateway,
    FehlerXML;

    /** Ordinalwert des Enums*/ public int getValue(){return ordinal();}
}
