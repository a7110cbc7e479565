/*
 * Turns a text holding a signed whole number into a formatted date by adding that number, in one
 * Calendar field, to a fixed base time; the field defaults to milliseconds.
 */
package de.lordatec.stringmanipulation;

import java.text.DateFormat;
import java.util.Calendar;

public class CalendarReplacor implements ReplaceFunction {

	private Calendar time;
	private DateFormat dateformat;
	private int field;

	public CalendarReplacor(Calendar time, DateFormat dateformat) {
		this(time, dateformat, Calendar.MILLISECOND);
	}

	public CalendarReplacor(Calendar time, DateFormat dateformat, int field) {
		super();
		this.time = time;
		this.dateformat = dateformat;
		this.field = field;
	}

	public String replace(String origin) {
		// A fresh Calendar is used so the base time is never shifted and each call starts from it;
		// e.g. base 10:00, field MINUTE, origin "+5" gives 10:05.
		Calendar clone = Calendar.getInstance();
		clone.setTime(time.getTime());
		int offset;
		// A leading plus is removed before parsing; text that is not a whole number in int range
		// throws NumberFormatException.
		if (origin.startsWith("+")) {
			offset = Integer.parseInt(origin.substring(1));
		} else {
			offset = Integer.parseInt(origin);
		}
		clone.add(field, offset);
		return dateformat.format(clone.getTime());
	}

}
