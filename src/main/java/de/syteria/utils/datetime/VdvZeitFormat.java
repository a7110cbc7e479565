package de.syteria.utils.datetime;

import de.syteria.utils.init.ESMInit;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes the VDV offset "+01:00", converting it to and from the "+0100" that pattern Z
 * uses. Parsing is strict.
 */
public class VdvZeitFormat extends DateFormat implements Cloneable {
	private static final long serialVersionUID = 9033076784142248366L;
	private final SimpleDateFormat df;
	private final Locale locale;

	public VdvZeitFormat() {
		this(ESMInit.LOCALE);
	}

	/**
	 * Erzeugt einen neuen Zeitformatierer im VDV-ZeitFormat (yyyy-MM-dd'T'HH:mm:ssZZZZ).
	 * 
	 * @param l
	 */
	public VdvZeitFormat(Locale l) {
		df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", l);
		df.setLenient(false);
		locale = l;
	}

	@Override
	public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
		// The date is formatted into its own buffer, so the check sees only this date and the
		// result is appended to toAppendTo.
		int start = toAppendTo.length();
		StringBuffer formatted = replaceOffsetString(df.format(date, new StringBuffer(), fieldPosition));
		if (fieldPosition.getEndIndex() > 0) {
			fieldPosition.setBeginIndex(fieldPosition.getBeginIndex() + start);
			fieldPosition.setEndIndex(fieldPosition.getEndIndex() + start);
		}
		return toAppendTo.append(formatted);

	}

	@Override
	public synchronized Date parse(String source, ParsePosition pos) {
		return df.parse(makeSimpleDateFormatCompatible(source), pos);
	}

	// entfernt den Doppelpunkt im Offset, damit SimpleDateFormat ihn lesen kann
	private String makeSimpleDateFormatCompatible(String source) {
		// The search starts at index 20, past the time colons, so only the offset colon is
		// removed: "...30+01:00" becomes "...30+0100".
		int idx = source.indexOf(":", 20);
		if (idx >= 0) {
			source = source.substring(0, idx) + source.substring(idx + 1);
		}
		return source;
	}

	private StringBuffer replaceOffsetString(StringBuffer unicodeStr) {
		StringBuffer res = new StringBuffer(unicodeStr);
    // GMT für die Prüfung ignorieren, sowohl mit Leerzeichen als auch ohne
		String teststring = res.toString().replace("GMT ", "").replace("GMT", "");
		// 19 characters of date and time plus a 4-digit offset. The colon goes after the offset
		// hour, at index 22.
		if (teststring.matches(".{19}[+-]\\d{4}$")) {
			return res.insert(22, ":");
		} else {
			return res;
		}
	}

	@Override
	public VdvZeitFormat clone() {
		// A new inner formatter, so the clone and the original never share df.
		VdvZeitFormat vzf = new VdvZeitFormat(locale);
		vzf.setTimeZone(df.getTimeZone());
		return vzf;
	}

	@Override
	public void setTimeZone(TimeZone zone) {
		df.setTimeZone(zone);
	}

	@Override
	public TimeZone getTimeZone() {
		return df.getTimeZone();
	}

}
