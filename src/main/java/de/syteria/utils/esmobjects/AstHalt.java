/*
 * Represents a stop point that is either a named stop or an address, with coordinates, a fare zone
 * and a validity flag. A nested AstHaltestelle carries ID and name, and haltIsHst tracks which
 * kind the halt is. A non-blank name marks a stop, while setting an address that has a place
 * switches to address mode and copies the address number and text into the nested object.
 */
package de.syteria.utils.esmobjects;

public class AstHalt
{

    private final AstHaltestelle astHaltestelle;
    private AstAdresse adresse;
    private double haltLaenge;
    private double haltBreite;
    private boolean haltIsHst;
    private String haltTarifzone;
    private boolean gueltig;

    /**
     * Reached only through the public constructor; the initial true is replaced at once by the
     * check on haltBez, so a null or blank name gives an address-type halt.
     */
    private AstHalt(int haltID, String haltBez, double haltLaenge, double haltBreite, String haltTarifzone)
    {
        this.haltIsHst = true;

        this.astHaltestelle = new AstHaltestelle();
        this.astHaltestelle.setHaltID(haltID);
        this.astHaltestelle.setHaltBez(haltBez);
        this.haltLaenge = haltLaenge;
        this.haltBreite = haltBreite;
        this.haltTarifzone = haltTarifzone;
        this.checkHaltestelleOrAdresse();

    }

    public AstHalt(int haltID, String haltBez, double haltLaenge, double haltBreite, String haltTarifzone, boolean gueltig)
    {
        this(haltID, haltBez, haltLaenge, haltBreite, haltTarifzone);
        this.gueltig = gueltig;
    }

    // Ein Halt gilt als Haltestelle, solange eine Bezeichnung gesetzt ist
    private void checkHaltestelleOrAdresse()
    {
        haltIsHst = (astHaltestelle.getHaltBez() != null && !astHaltestelle.getHaltBez().trim().isEmpty());
    }

    public boolean isGueltig()
    {
        return gueltig;
    }

    public AstHaltestelle getAstHaltestelle()
    {
        return astHaltestelle;
    }

    /**
     * Re-runs the check, so a non-blank name turns an address-mode halt back into a stop even
     * while an address is still set.
     */
    public void setHaltBez(String haltBez)
    {
        astHaltestelle.setHaltBez(haltBez);
        this.checkHaltestelleOrAdresse();
    }

    public double getHaltLaenge()
    {
        return haltLaenge;
    }

    public void setHaltLaenge(double haltLaenge)
    {
        this.haltLaenge = haltLaenge;
    }

    public double getHaltBreite()
    {
        return haltBreite;
    }

    public void setHaltBreite(double haltBreite)
    {
        this.haltBreite = haltBreite;
    }

    public boolean isHaltIsHst()
    {
        return haltIsHst;
    }

    public String getHaltTarifzone()
    {
        return haltTarifzone;
    }

    public void setHaltTarifzone(String haltTarifzone)
    {
        this.haltTarifzone = haltTarifzone;
    }

    /**
     * Example: a stop named "Markt" at 9.5 and 51.3 gives "Markt [9.5,51.3]"; with neither stop
     * mode nor an address it gives "IsHst=false [...]".
     */
    @Override
    public String toString()
    {
        String tmp = "";
        if (haltIsHst && astHaltestelle != null)
            tmp = astHaltestelle.getHaltBez();
        else if (adresse != null)
            tmp = adresse.toString();
        else
            tmp = "IsHst=" + haltIsHst;

        return tmp + " [" + haltLaenge + "," + haltBreite + "]";
    }

    public AstAdresse getAdresse()
    {
        return adresse;
    }

    /**
     * Only a non-null address with a non-empty place switches modes, and such an address must have
     * a non-null place. An address with an empty place is stored, but ID, name and kind stay
     * unchanged.
     */
    public void setAdresse(AstAdresse adresse)
    {
        this.adresse = adresse;
        if (adresse != null && !adresse.getOrt().isEmpty())
        {
            this.haltIsHst = false;
            this.astHaltestelle.setHaltID(adresse.getAdressePs());
            this.astHaltestelle.setHaltBez(adresse.toString());
        }
    }

}
