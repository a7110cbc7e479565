package de.syteria.utils.enums;

/** Arten der Verbindung */
public enum ConnectionType {
    /**
     * Declaration order fixes each connection kind's ordinal.
     */
    INTERNET,
    SERVICE,
    GPS,
    PRINTER;
}
