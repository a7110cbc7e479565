/*
 * Numbers weekdays like Calendar, Sunday 1 to Saturday 7, plus KEINER, SF, FT and UNDEFINED.
 */
package de.syteria.utils.enums;

import java.util.Calendar;

public enum Wochentag {
    KEINER(0),
    SO(1),MO(2),DI(3),MI(4),DO(5),FR(6),SA(7),SF(8),FT(9),UNDEFINED(100);

    private final int index;

    Wochentag(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns the constant with the given index, or UNDEFINED for any other, e.g. 10.
     */
    public Wochentag getFor(int i) {
        for (Wochentag day : Wochentag.values()) {
            if (day.index==i) return day;
        }
        return UNDEFINED;
    }

    @Override
    public String toString(){
        return this.name()+"("+index+")";
    }

    /**
     * A name matching no constant, or null, gives KEINER.
     */
    public static Wochentag parse(String day){
        try {
            return Wochentag.valueOf(day);
        } catch (Exception e) {
            return KEINER;
        }
    }

    public boolean is(Calendar cal){
        return index== cal.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Does not wrap: SA(7) goes to SF(8), while FT(9) and UNDEFINED go to UNDEFINED.
     */
    public Wochentag increment(){
        return getFor(index+1);
    }
}
