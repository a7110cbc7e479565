/*
 * Ties each kind to one sign character, with getFor reversing getSign and toString printing both,
 * e.g. "PLUS (+)".
 */
package de.syteria.utils.enums;

public enum AusfUArt{
    Z('Z'),
    PLUS('+'),
    B('B'),
    BLANC(' ');

    private char sign;

    private AusfUArt(char sign) {
        this.sign = sign;
    }

    public char getSign() {
        return sign;
    }

    /**
     * An unmatched character, including lowercase 'z', throws IllegalArgumentException.
     */
    public static AusfUArt getFor(char anz){
        for (AusfUArt a : values()) {
            if (a.sign==anz) return a;
        }
        throw new IllegalArgumentException("Keine AusfUArt für '"+anz+"' gefunden!");
    }

    @Override
    public String toString(){
        return super.toString()+" ("+sign+")";
    }
}
