/*
 * Parses and orders version strings made of an optional prefix of letters, dashes or underscores,
 * then three dot-separated number groups and, for a pre-release, a "beta" or "debug" ending. The
 * constructor cuts off any text from " (" on, records the beta flag and rejects strings that fail
 * the pattern. Equality, hashing and ordering all use the digits-and-dots form from toNumberString
 * plus the beta flag, so the three agree.
 */
package de.syteria.utils.update;

import java.util.Locale;

public class TerminalVersion implements Comparable<TerminalVersion>
{
	private String versionString;
	private boolean isBetaVersion = false;
	/**
	 * Sentinel built by the private constructor; its empty text fails the pattern, so isValid
	 * returns false for it.
	 */
	public static final TerminalVersion INVALID = new TerminalVersion();
	static
	{
		INVALID.versionString = "";
	}

	private TerminalVersion()
	{
	}
	

	public TerminalVersion(String versionText)
	{
		if (versionText == null)
			throw new NullPointerException("Constructor arg must not be null!");
		// Example: "V-21.03.15beta (build 7)" becomes "V-21.03.15beta", which is then flagged
		// beta.
		if (versionText.contains(" ("))
		{
			versionText = versionText.substring(0, versionText.indexOf(" ("));
		}
		this.versionString = versionText;
		isBetaVersion = isBeta(versionText);
		if (!checkVersion(versionText))
			throw new IllegalArgumentException("Der übergebene Versionsstring " + versionText + " ist ungültig!");
	}

	private static boolean isBeta(String versionString)
	{
		return versionString.toLowerCase(Locale.getDefault()).endsWith("beta")
				|| versionString.toLowerCase(Locale.getDefault()).endsWith("debug");
	}

	public static boolean checkVersion(String versionString)
	{
		if (versionString == null)
			return false;
		boolean isBeta = isBeta(versionString);
		return checkVersion(versionString, isBeta);
	}

	private static boolean checkVersion(String versionString, boolean isBeta)
	{
		// Two digits, two digits, then two or three digits; a beta string may carry any trailing
		// text, while a release string must end there.
		String regPattern = "^[a-zA-Z\\-_]*\\d{2}\\.\\d{2}\\.\\d{2,3}?" + (isBeta ? ".*" : "") + "$";
		return versionString.matches(regPattern);
	}

	@Override
	public int compareTo(TerminalVersion aktuelleVersion)
	{
	     int diff = compareVersion(toNumberString(), removeLetters(aktuelleVersion.toNumberString()));
	     // For equal numbers a beta sorts before its release, so 21.03.15beta compares less than
	     // 21.03.15.
	     if (diff == 0)
	     {
	    	 if (!aktuelleVersion.isBetaVersion && isBetaVersion)
	    		 diff = -1;
	    	 else if (aktuelleVersion.isBetaVersion && !isBetaVersion)
	    		 diff = 1;
	     }
	     return diff;
	}
	
	/**
	 * Compares group by group as integers, so leading zeros don't count and a missing group counts
	 * as 0. Example: "21.03.15" against "21.3.2" ties on 21 and 3, then 15 > 2 gives +1; "21.03"
	 * against "21.03.1" gives -1.
	 */
	static int compareVersion(String str1, String str2) 
	{
		int vnum1 = 0, vnum2 = 0;
       for (int i = 0, j = 0; (i < str1.length() || j < str2.length());)
       {
          vnum1 = 0;
          while (i < str1.length() && str1.charAt(i) != '.') 
          {
             vnum1 = vnum1 * 10 + (str1.charAt(i) - '0');
             i++;
          }
          i++;
          vnum2 = 0;
          while (j < str2.length() && str2.charAt(j) != '.') 
          {
             vnum2 = vnum2 * 10 + (str2.charAt(j) - '0');
             j++;
          }
          j++;
          if (vnum1 > vnum2)
             return +1;
          if (vnum2 > vnum1)
              return -1;
       }
       return 0;
    }
	
	public String toNumberString()
	{
		String preFormatted = removeLetters(versionString);
		// Removing the letters of an ending that follows a dot leaves a final dot, e.g.
		// "21.03.15.beta" becomes "21.03.15."; dropping it keeps the group count right.
		if (preFormatted.endsWith("."))
			return preFormatted.substring(0, preFormatted.length() - 1);
		return preFormatted;
	}

	private static String removeLetters(String versionString)
	{
		return versionString.replaceAll("[^\\d.]", "");
	}
	

	@Override
	public int hashCode()
	{
		return (versionString != null ? toNumberString().hashCode() : 0) * 31 + (isBetaVersion ? 1 : 0);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof TerminalVersion))
			return false;

		TerminalVersion that = (TerminalVersion) o;

		return !(isBetaVersion != that.isBetaVersion)
				&& (versionString != null ? toNumberString().equals(that.toNumberString())
						: that.versionString == null);
	}

	public String toString()
	{
		return versionString;
	}

	public boolean isValid()
	{
		return checkVersion(versionString, isBetaVersion);
	}

	public boolean isBetaVersion()
	{
		return isBetaVersion;
	}
}
