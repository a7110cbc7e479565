/*
 * Moves parsed dates so the first one parsed lands on a given base date, and each later one keeps
 * its distance from that first one.
 */
package de.lordatec.stringmanipulation;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class DateTimeReplacor implements ReplaceFunction {

	DateFormat df;

	Date replacementBase;

	Date baseTime = null;

	public DateTimeReplacor(DateFormat valueOf, Date replacementBase) {
		this.df = valueOf;
		this.replacementBase = replacementBase;
	}

	@Override
	public String replace(String origin) {
		try {
			Date startOrigin = df.parse(origin);
			// The first successful parse fixes the reference for the life of this instance, so
			// results depend on call order; e.g. first "10:00" with base 15:00 gives 15:00, then
			// "10:30" gives 15:30.
			if (baseTime == null) {
				baseTime = startOrigin;
			}
			long offset = baseTime.getTime() - startOrigin.getTime();
			Date replace = new Date(replacementBase.getTime() - offset);
			return df.format(replace);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

}
