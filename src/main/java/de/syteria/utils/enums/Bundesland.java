/*
 * Maps German federal states to ids 1 to 16 and to full names, with ALLE (0) and INVALID (-1)
 * beside them; lookups go by id, by short or full name, or by a device id prefix.
 */
package de.syteria.utils.enums;

import de.syteria.utils.init.GeraeteId;

public enum Bundesland {
    INVALID(-1,"Ungültig"),
    ALLE(0,"Alle Bundesländer"),
    BW(1,"Baden-Württemberg"),
    BY(2,"Bayern"),
    BE(3,"Berlin"),
    BB(4,"Brandenburg"),
    HB(5,"Bremen"),
    HH(6,"Hamburg"),
    HE(7,"Hessen"),
    MV(8,"Mecklenburg-Vorpommern"),
    NDS(9,"Niedersachsen"),
    NRW(10,"Nordrhein-Westfalen"),
    RP(11,"Rheinland-Pfalz"),
    SL(12,"Saarland"),
    SN(13,"Sachsen"),
    ST(14,"Sachsen-Anhalt"),
    SH(15,"Schleswig-Holstein"),
    TH(16,"Thüringen");


    public final int id;
    public final String bez;


    Bundesland(int id, String bez) {
        this.id = id;
        this.bez = bez;
    }

    public static Bundesland getBy(int id){
        // The range check rejects -1, so INVALID cannot be found by id; 0 returns ALLE.
        if (id<0||id>16) throw new IllegalArgumentException("Bundesländer mit id zwischen 1 und "+
                "16, nicht "+id);
        for (Bundesland bl : values()) {
            if (id == bl.id) return bl;
        }
        throw new IllegalArgumentException("Bundesländer mit id zwischen 1 und "+
                "16, nicht "+id);
    }


    public static Bundesland getBy(String bundeslandBez){
        for (Bundesland bl : values()) {
            // Matching is exact and case-sensitive: "BY" and "Bayern" give BY, while "by" throws.
            if (bundeslandBez.equals(bl.name())||bundeslandBez.equals(bl.bez)) return bl;
        }
        throw new IllegalArgumentException("Kein Bundesländer mit Bezeichnung "+bundeslandBez);
    }

    public static Bundesland getBy(GeraeteId geraeteId) {
        // Takes the first three characters and drops hyphens, so a string form starting "BY-"
        // yields "BY" while "NRW" stays whole.
        return Bundesland.getBy(geraeteId.toString().substring(0,3).replace("-",""));
    }

    @Override
    public String toString(){
        return this.name()+" ("+id+")";
    }
}
