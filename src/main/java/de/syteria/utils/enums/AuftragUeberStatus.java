/*
 * Maps overall order status codes to long texts; MINUS converts through its "-" symbol, and every
 * other constant through its name.
 */
package de.syteria.utils.enums;

public enum AuftragUeberStatus {
    MINUS("-"),
    G("Geräte-OK"),
    DU("in Durchführung"),
    A("abgeholt"),
    X("bereitgestellt"),
    DA("Details ausstehend");

    String text;

    AuftragUeberStatus(String text) {
        this.text = text;
    }

    /**
     * Unlike AuftragStatus, the input is not trimmed, so "G " throws IllegalArgumentException.
     */
    public static AuftragUeberStatus getStatusFor(String string) {
        if (string.equals(MINUS.text)) return MINUS;
        return valueOf(string);
    }

    public String getTextLang(){
        return text;
    }

    @Override
    public String toString(){
        if (equals(MINUS)) return getTextLang();
        else return super.toString();
    }
}
