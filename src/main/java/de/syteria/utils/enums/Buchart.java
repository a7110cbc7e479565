/*
 * Converts booking kinds between int constants and the one-letter codes written to SQL; getBuchart
 * reads a letter and toSqlString writes one back. NEU and NichtDefiniert both write "", which
 * reads back as NichtDefiniert, so NEU does not survive a round trip.
 */
package de.syteria.utils.enums;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class Buchart {

    /**
     * Source-only marker for int parameters that should hold one of these constants; it is gone at
     * runtime.
     */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    public @interface BuchartConst {}

    /** Telefon ('F')*/
    @BuchartConst  public static final int TELEFON_WIN=0;

    /** Telefon über Internet ('P')*/
    @BuchartConst  public static final int TELEFON_Internet=1;

    /** Dauerbucher ('D')*/
    @BuchartConst  public static final int DAUERBUCHER=2;

    /** I-NET Fahrkarte ('I')*/
    @BuchartConst  public static final int INTERNETBUCHER=3;

    @BuchartConst  public static final int NEU=4;

    /** noch nicht definiert */
    @BuchartConst  public static final int NichtDefiniert=5;


    /**
     * Only the first character counts, so "Dx" gives DAUERBUCHER (2).
     */
    public static int getBuchart(String string){
        if (string==null||string.isEmpty()) return NichtDefiniert;
        else return getBuchart(string.charAt(0));
    }

    public static int getBuchart(char buchArv){
        // Upper-casing makes 'i' and 'I' both return INTERNETBUCHER; no letter yields NEU.
        char c = Character.toUpperCase(buchArv);
        switch (c) {
            case 'I':
                return INTERNETBUCHER;
            case 'D':
                return DAUERBUCHER;
            case 'F':
                return TELEFON_WIN;
            case 'P':
                return TELEFON_Internet;
            default:
                return NichtDefiniert;
        }
    }

    /**
     * Ints outside 0 to 5, such as 7, throw IllegalArgumentException.
     */
    public static String toSqlString(@BuchartConst int buchId) {
        String result;
        switch (buchId){
            case NEU: result =""; break;
            case NichtDefiniert: result =""; break;
            case DAUERBUCHER: result ="D"; break;
            case INTERNETBUCHER: result ="I"; break;
            case TELEFON_Internet: result ="P"; break;
            case TELEFON_WIN: result ="F";break;
            default: throw new IllegalArgumentException("Buchart Nr "+buchId+" ist nicht definiert!");
        }
        return result;
    }
}
