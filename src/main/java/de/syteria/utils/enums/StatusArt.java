/*
 * Lists four status selections: ANZEIGE, AUFTRAGSTATUS, AUFUEBERSTATUS and both together.
 */
package de.syteria.utils.enums;

public enum StatusArt {
    ANZEIGE,
    AUFTRAGSTATUS,
    AUFUEBERSTATUS,
    STATUSUNDUEBERSTATUS;
}
