/*
 * Lists message box styles: Fehler, Exclamation, Info and Question.
 */
package de.syteria.utils.enums;

public enum MsgBoxStyle {
    Fehler,
    Exclamation,
    Info,Question;
}
