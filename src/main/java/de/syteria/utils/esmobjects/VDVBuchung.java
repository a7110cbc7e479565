/*
 * Holds one booking: the constructor stores the passenger and boarding data, and the separate
 * Ausstieg method adds the alighting data in an inner object. Until Ausstieg has been called,
 * getZiel, getZielZst, getZielZaehler, getAbbringerText, Info(2) and toString throw
 * NullPointerException because that object is null. The deprecated accessors only delegate to the
 * current getters.
 */
package de.syteria.utils.esmobjects;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class VDVBuchung
{
	private String fahrgast;
	private List<String> fg;
	private String start;
	private Calendar startZst;
	private int startZaehler;
	private String nachricht; // Info[0]
	private String zubringerText; // Info[1]
	private String buchungsart;
	private String fgtel;
	
	private Ausstieg ausstieg;
	
	List<AstFahrkarte> fgs = new ArrayList<AstFahrkarte>();
	/**
	 * Alighting data, filled only by the Ausstieg method; it stays null until that method runs.
	 */
	private class Ausstieg
	{
		public String abbringerText; // Info[2]
		public String ziel;
		public Calendar zielZst;
		public int zielZaehler;
	}
	
	public VDVBuchung(String fahrgast, List<String> fg, String start, Calendar startZst, int startZaehler, String nachricht, String zubringerText, String buchungsart, String fgtel)
	{
		super();
		// fg and startZst are stored as given, without copying, so later changes by the caller
		// show through.
		this.fahrgast = fahrgast;
		this.fg = fg;
		this.start = start;
		this.startZst = startZst;
		this.startZaehler = startZaehler;
		this.nachricht = nachricht;
		this.zubringerText = zubringerText;
		this.buchungsart = buchungsart;
		this.fgtel = fgtel;
	}





	public void Ausstieg(String ziel, Calendar zielZst, int zielZaehler, String abbringerText)
	{
		// Each call replaces any earlier alighting data with a fresh object.
		this.ausstieg = new Ausstieg();
		this.ausstieg.ziel=ziel;
		this.ausstieg.zielZst=zielZst;
		this.ausstieg.zielZaehler=zielZaehler;
		this.ausstieg.abbringerText = abbringerText;
	}
	

	/**
	 * @return der Fahrgast-Name
	 */
	public String getFahrgast()
	{
		return getFahrgastName();
	}
	
	/**
	 * @return der Fahrgast-Name
	 */
	public String getFahrgastName()
	{
		return fahrgast;
	}
	
	@Deprecated
	public String FGName()
	{
		return getFahrgastName();
	}
	
	public List<String> getFg()
	{
		// Returns a copy so callers cannot change the stored list; fg must not be null, as the
		// ArrayList copy constructor throws on null.
		return new ArrayList<String>(fg);
	}
	
	@Deprecated
	public String StartKurs()
	{
		return getStart();
	}
	
	public String getStart()
	{
		return start;
	}
	
	public Calendar getStartZst()
	{
		return startZst;
	}
	
	@Deprecated
	public Calendar StartZeit()
	{
		return getStartZst();
	}
	
	public int getStartZaehler()
	{
		return startZaehler;
	}
	
	@Deprecated
	public String Info(int idx)
	{
		// Maps the old Info indices to the three text fields: 0 nachricht, 1 zubringerText, 2
		// abbringerText; any other index yields an empty string.
		switch(idx)
		{
		case 0:
			return getNachricht();
		case 1:
			return getZubringerText();
		case 2:
			return getAbbringerText();
		}
		return "";

	}

	public String getNachricht()
	{
		return nachricht;
	}
	
	public String getZubringerText()
	{
		return zubringerText;
	}
	
	public String getAbbringerText()
	{
		return ausstieg.abbringerText;
	}

	@Deprecated
	public String BuchArt()
	{
		return getBuchungsart();
	}
	
	public String getBuchungsart()
	{
		return buchungsart;
	}

	@Deprecated
	public String Telefon()
	{
		return getFgtel();
	}

	public String getFgtel()
	{
		return fgtel;
	}
	
	public String getZiel()
	{
		return ausstieg.ziel;
	}

	@Deprecated
	public Calendar ZielZeit()
	{
		return getZielZst();
	}

	public Calendar getZielZst()
	{
		return ausstieg.zielZst;
	}
	
	public int getZielZaehler()
	{
		return ausstieg.zielZaehler;
	}
	
	@Override
	public String toString()
	{
		return this.getClass().getSimpleName()+": Gast= "+fahrgast+"; Einstieg: "+start+"; Ausstieg: "+ausstieg.ziel;
	}
}
