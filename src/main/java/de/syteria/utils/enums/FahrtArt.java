/*
 * Lists one-letter trip kinds; OE is written and parsed as "Ö".
 */
package de.syteria.utils.enums;

/** Arten der Fahrt*/
public enum FahrtArt {
    A,
    L,
    F,
    Z,
    /** wird als "Ö" dargestellt*/
    OE,
    B;


    public static FahrtArt getZweigFor(String s) {
        // Other strings go to valueOf, which throws for unknown letters.
        if(s.equals("Ö")) return OE;
        else return valueOf(s);
    }

    @Override
    public String toString(){
        if (this==OE) return "Ö";
        else return super.toString();
    }
}
