/*
 * Ties each display kind to one sign character; getFor reverses getSign by linear search, and
 * toString shows both, e.g. "BEDARF_MIT_EINSTEIGER (+)".
 */
package de.syteria.utils.enums;

public enum AusfAnzeige {
    FESTE_HST(' '),
    BEDARF_KEINE_BEDIENUNG ('?'),
    BEDARF_MIT_EINSTEIGER('+'),
    BEDARF_MIT_EIN_und_AUSSTEIGER('±'),
    BEDARF_MIT_AUSSTEIGER('*'),
    BEDARF_HST_SCHON_VORHANDEN('U');

    private char sign;

    private AusfAnzeige(char sign) {
        this.sign = sign;
    }

    public char getSign() {
        return sign;
    }

    /**
     * A character without a constant, such as 'x', throws IllegalArgumentException; the match is
     * case-sensitive, so 'u' does not find 'U'.
     */
    public static AusfAnzeige getFor(char anz){
        for (AusfAnzeige a : values()) {
            if (a.sign==anz) return a;
        }
        throw new IllegalArgumentException("Keine AnzeigeArt für '"+anz+"' gefunden!");
    }

    @Override
    public String toString(){
        return super.toString()+" ("+sign+")";
    }
}
