/*
 * Maps order status codes to long German texts; three symbol statuses convert through their symbol
 * rather than their name, so toString and getStatusFor round-trip.
 */
package de.syteria.utils.enums;

public enum AuftragStatus {
    DI("disponiert"),
    DU("durchgeführt"),
    X("in Durchführung"),
    V("Vorschau"),
    VX("Vorschau, in Durchführung"),
    VD("Vorschau, durchgeführt"),
    L("gelöscht"),
    M("Manuelle Rückmeldung"),
    QUESTIONMARK("?"),
    PLUS("+"),
    BLANC(" "),
    AB("An Server bereitgestellt!"),
    AR("automatische Rückmeldung (mit Längenberechnung)"),
    AT("Abrechnung in Arbeit (temporär)");

    private String text;

    AuftragStatus(String text) {
        this.text = text;
    }

    /**
     * Symbols are compared untrimmed first, since trimming " " would lose BLANC; other input is
     * trimmed, so "DU " gives DU, while an unknown code throws IllegalArgumentException.
     */
    public static AuftragStatus getStatusFor(String string){
        if (string.equals(PLUS.text)) return PLUS;
        else if (string.equals(BLANC.text)) return BLANC;
        else if (string.equals(QUESTIONMARK.text)) return QUESTIONMARK;
        else return valueOf(string.trim());
    }


    public String getTextLang(){
        return text;
    }


    @Override
    public String toString(){
        if (equals(PLUS)) return getTextLang();
            else if (equals(BLANC)) return getTextLang();
            else if (equals(QUESTIONMARK)) return getTextLang();
            else return super.toString();
    }
}
