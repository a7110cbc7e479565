/*
 * Wraps request text as an unchanging CharSequence, and a null input becomes "". The CharSequence
 * methods, equals and hashCode pass straight to the stored string. The helpers read the request
 * type from the first tag and the User-Agent value by regex, returning null or "???" when they
 * find nothing.
 */
package de.syteria.utils.http;

import de.syteria.utils.enums.AnfrageTyp;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.SyteriaLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RequestObject implements CharSequence
	{
	/**
	 * Never null, because the constructor replaces null with "".
	 */
	private final String requestString;

	/**
	 * @param requestCS	Inhalt des Requests; null ergibt einen leeren Request
	 */
	public RequestObject(CharSequence requestCS)
		{
		if (requestCS == null)
			{
			requestString = "";
			}
		else
			{
			requestString = requestCS.toString();
			}
		}

	@Override
	public int length()
		{
		return requestString.length();
		}

	@Override
	public char charAt(int index)
		{
		return requestString.charAt(index);
		}

	@Override
	public CharSequence subSequence(int start, int end)
		{
		return requestString.subSequence(start, end);
		}

	@Override
	public int hashCode()
		{
		return requestString.hashCode();
		}

	@Override
	public boolean equals(Object obj)
		{
		if (this == obj) return true;
		// Only another RequestObject can be equal, even when a String holds the same characters.
		if (!(obj instanceof RequestObject)) return false;
		RequestObject other = (RequestObject) obj;
		return requestString.equals(other.requestString);
		}

	@Override
	public String toString()
		{
		return requestString;
		}

	public AnfrageTyp getAnfrageTyp()
		{
		// The name is the run of letters right after the first "<" found. For example, "<Abc
		// x=\"1\">" gives Abc. If that name is not an AnfrageTyp constant, valueOf throws, and the
		// error is logged before null is returned.
		Pattern p = Pattern.compile("<([a-zA-Z]*).*>");
		Matcher m = p.matcher(this.requestString);
		if (m.find())
			{
			try
				{
				return AnfrageTyp.valueOf(m.group(1));
				}
			catch (Exception e)
				{
				SyteriaLogger.getLogger().e(	 SyteriaFactory.getInstance().TAG() + "_" + this.getClass().getSimpleName(), 
						"Konnte AnfrageTyp für Request nicht bestimmten!\n"+this.requestString,
						e);
				return null;
				}
			}
		return null;
		}
	public String getUserAgent()
		{
		// The group holds everything after the colon up to the end of the line, including any
		// leading space.
		Pattern p = Pattern.compile("User-Agent:(.*)");
		Matcher m = p.matcher(this.requestString);
		if (m.find())
			{
			try
				{
				return m.group(1);
				}
			catch (Exception e)
				{
				SyteriaLogger.getLogger().e(	 SyteriaFactory.getInstance().TAG() + "_" + this.getClass().getSimpleName(), 
						"Konnte UserAgent für Request nicht bestimmten!\n"+this.requestString,
						e);
				return "???";
				}
			}
		return "???";
		}

	/**
	 * Liefert "" statt einer Exception, wenn der Index hinter dem Ende liegt.
	 */
	public String substring(int aByteCount)
		{
		// Negative counts still throw, because only indices past the end are handled here.
		if(aByteCount >= this.requestString.length())
			return "";
		return this.requestString.substring(aByteCount);
		}

	/**
	 * Has no guard, so indices out of range throw StringIndexOutOfBoundsException.
	 */
	public String substring(int start, int end)
		{
		return this.requestString.substring(start, end);
		}

	}
