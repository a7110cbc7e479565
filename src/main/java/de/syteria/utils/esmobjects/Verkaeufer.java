/*
 * Mutable bean for a seller with name, first name, number, pin, musterLogin value, authorization
 * times and server id, filled through plain setters. Identity is narrowed to verkaeuferPs and
 * vdvServerID: equals and hashCode ignore every other field.
 */
package de.syteria.utils.esmobjects;

import de.syteria.utils.datetime.ESMFormat;

import java.util.Calendar;
import java.util.Objects;

public class Verkaeufer
{
	private Calendar verkaeuferAuthAnm;
	/**
	 * Starts at ESMFormat.defaultMinTime() rather than null, while verkaeuferAuthAnm starts as
	 * null; reading Abm yields a Calendar even if it was never set.
	 */
	private Calendar verkaeuferAuthAbm = ESMFormat.defaultMinTime();
	private String verkaeuferName;
	private String verkaeuferVorname;
	private int verkaeuferMusterLogin;
	private int verkaeuferNummer;
	private int verkaeuferPin;
	private int verkaeuferPs;
	private String vdvServerID;
	
	private int verkaeuferAuthAPs;
	
	public int getVerkaeuferAuthAPs()
	{
		return verkaeuferAuthAPs;
	}
	public void setVerkaeuferAuthAPs(int verkaeuferAuthAPs)
	{
		this.verkaeuferAuthAPs = verkaeuferAuthAPs;
	}
	public int getVerkaeuferPs()
	{
		return verkaeuferPs;
	}
	public void setVerkaeuferPs(int verkaeuferPs)
	{
		this.verkaeuferPs = verkaeuferPs;
	}
	public int getVerkaeuferNummer()
	{
		return verkaeuferNummer;
	}
	public void setVerkaeuferNummer(int verkaeuferNummer)
	{
		this.verkaeuferNummer = verkaeuferNummer;
	}
	public String getVerkaeuferName()
	{
		return verkaeuferName;
	}
	public void setVerkaeuferName(String verkaeuferName)
	{
		this.verkaeuferName = verkaeuferName;
	}
	public String getVerkaeuferVorname()
	{
		return verkaeuferVorname;
	}
	public void setVerkaeuferVorname(String verkaeuferVorname)
	{
		this.verkaeuferVorname = verkaeuferVorname;
	}
	public Calendar getVerkaeuferAuthAnm()
	{
		return verkaeuferAuthAnm;
	}
	public void setVerkaeuferAuthAnm(Calendar verkaeuferAuthAnm)
	{
		this.verkaeuferAuthAnm = verkaeuferAuthAnm;
	}
	public Calendar getVerkaeuferAuthAbm()
	{
		return verkaeuferAuthAbm;
	}
	public void setVerkaeuferAuthAbm(Calendar verkaeuferAuthAbm)
	{
		this.verkaeuferAuthAbm = verkaeuferAuthAbm;
	}
	public int getVerkaeuferMusterLogin()
	{
		return verkaeuferMusterLogin;
	}
	public void setVerkaeuferMusterLogin(int verkaeuferMusterLogin)
	{
		this.verkaeuferMusterLogin = verkaeuferMusterLogin;
	}
	public String getVdvServerID()
	{
		return vdvServerID;
	}
	public void setVdvServerID(String vdvServerID)
	{
		this.vdvServerID = vdvServerID;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Verkaeufer verkaeufer = (Verkaeufer) o;
		// Two sellers with the same ps and server id are equal even if names, pins or times
		// differ; Objects.equals treats two null server ids as equal.
		return verkaeuferPs == verkaeufer.verkaeuferPs && Objects.equals(vdvServerID, verkaeufer.vdvServerID);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same two fields that equals compares; changing ps or server id of an object
		// already held in a hash-based set or map leaves it filed under its old hash.
		return Objects.hash(verkaeuferPs, vdvServerID);
	}

	public int getVerkaeuferPin()
	{
		return verkaeuferPin;
	}

	public void setVerkaeuferPin(int verkaeuferPin)
	{
		this.verkaeuferPin = verkaeuferPin;
	}
}
