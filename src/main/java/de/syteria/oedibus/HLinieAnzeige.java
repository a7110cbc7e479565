/*
 * Pairs a line number with a VDV server ID and a list of HLinie entries; equality and hash use the
 * number alone.
 */
package de.syteria.oedibus;

import de.syteria.utils.esmobjects.HLinie;

import java.util.ArrayList;
import java.util.List;

public class HLinieAnzeige
{
    public final static HLinieAnzeige INVALID = new HLinieAnzeige("UNGÜLTIG", HLinie.INVALID, "");
    private final String HLinieNummer;
    private final String vdvServerId;
    /**
     * Package-visible and mutable; getHlinien hands out this same list, which starts with the one
     * HLinie passed to the constructor.
     */
    List<HLinie> hlinien;

    public HLinieAnzeige(String HLinieNummer, HLinie HLinie, String vdvServerId)
    {
        this.HLinieNummer = HLinieNummer;
        this.vdvServerId = vdvServerId;

        hlinien = new ArrayList<>();
        hlinien.add(HLinie);
    }

    public String getHLinieNummer()
    {
        return HLinieNummer;
    }

    public String getVdvServerId()
    {
        return vdvServerId;
    }

    public List<HLinie> getHlinien()
    {
        return hlinien;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        HLinieAnzeige that = (HLinieAnzeige) o;
        // Two entries with the same number but different server IDs or lines count as equal, so a
        // HashSet keeps only one of them.
        return HLinieNummer.equals(that.HLinieNummer);
    }

    @Override
    public int hashCode()
    {
        return HLinieNummer.hashCode();
    }
}
