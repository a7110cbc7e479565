/*
 * Lists three states, Lokal, Serverseitig and Fehlerhaft, with no attached data.
 */
package de.syteria.utils.enums;

public enum FKStatus {
    Lokal,
    Serverseitig,
    Fehlerhaft;
}
