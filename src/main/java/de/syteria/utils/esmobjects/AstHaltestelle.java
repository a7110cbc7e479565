/*
 * Mutable ID and name pair for a stop, written by AstHalt; after setAdresse the ID is the negative
 * address number and the name is the address text.
 */
package de.syteria.utils.esmobjects;

public class AstHaltestelle
{

    private int haltID;
    private String haltBez;

    public int getHaltID()
    {
        return haltID;
    }

    public void setHaltID(int haltID)
    {
        this.haltID = haltID;
    }

    public String getHaltBez()
    {
        return haltBez;
    }

    public void setHaltBez(String haltBez)
    {
        this.haltBez = haltBez;
    }

    @Override
    public String toString()
    {
        return haltID + ": " + haltBez;
    }

}
