/*
 * Holds one passenger booking: its ID, a boarding and an alighting stop, a list of tickets, and
 * contact data. Passenger, message, booking type and phone have no setters and stay as
 * constructed, while stops, tickets and line text can change. An owning ASTAuftrag overwrites the
 * line text whenever it has one remembered.
 */
package de.syteria.utils.esmobjects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ASTBuchung 
{
	private int buchungsID;
	private AstEinstieg einstieg;
	private AstAusstieg ausstieg;
	private List<AstFahrkarte> fahrkarten;
	private String fahrgast;
	private int buchArt;
	private String nachricht;
	private String telefon;
	private String linienText=null;
		
	/**
	 * Starts with an empty ticket list; buchArt stays 0 and telefon null.
	 */
	public ASTBuchung(int buchungsID, String fahrgast, String nachricht)
	{
		this.buchungsID = buchungsID;
		this.fahrgast = fahrgast;
		this.nachricht = nachricht;
		this.fahrkarten = new ArrayList<>();
	}
	
	public ASTBuchung(int buchungsID, int buchArt, String fahrgast, String nachricht, String telefon)
	{
		this(buchungsID, fahrgast, nachricht);
		this.buchArt = buchArt;
		this.telefon = telefon;
	}

        /**
         * Uses the stops' own toString, which reads their halt, so a stop that is set needs a
         * non-null halt; a missing stop prints as null.
         */
        @Override
	public String toString()
	{
		return "Gast " + fahrgast + "Einstieg=" + einstieg + "; Ausstieg=" + ausstieg;
	}
	
	//Getters Setters
	public int getBuchungsID()
	{
		return buchungsID;
	}
	public void setBuchungsID(int buchungsID) 
	{
		this.buchungsID = buchungsID;
	}
	public AstEinstieg getEinstieg()
	{
		return einstieg;
	}

	public void setEinstieg(AstEinstieg einstieg)
	{
		this.einstieg = einstieg;
	}

	public AstAusstieg getAusstieg()
	{
		return ausstieg;
	}

	public void setAusstieg(AstAusstieg ausstieg)
	{
		this.ausstieg = ausstieg;
	}

	public String getFahrgast()
	{
		return fahrgast;
	}
		
	public String getNachricht()
	{
		return nachricht;
	}
	
	public String getTelefon()
	{
		return telefon;
	}
	
	public boolean addFahrkarte(AstFahrkarte e)
        {
            return fahrkarten.add(e);
        }

	public boolean addAllFahrkarte(Collection<? extends AstFahrkarte> c)
        {
            return fahrkarten.addAll(c);
        }

        public void clearFahrkarten()
        {
            fahrkarten.clear();
        }

	public AstFahrkarte getFahrkarte(int index)
        {
            return fahrkarten.get(index);
        }

	/**
	 * Returns the live list, so changes made through it change this booking's tickets.
	 */
	public List<AstFahrkarte> getFahrkarten()
        {
            return fahrkarten;
        }

	public Iterator<AstFahrkarte> iteratorFahrkarte()
        {
            return fahrkarten.iterator();
        }

	public int sizeFahrkarte()
        {
            return fahrkarten.size();
        }

	public int getBuchArt() {
		return buchArt;
	}
	public String getLinienText()
    {
        return linienText;
    }

    public void setLinienText(String linienText)
    {
        this.linienText=linienText;
    }
	
}
