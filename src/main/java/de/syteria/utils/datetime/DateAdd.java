/*
 * Returns a shifted copy of a calendar, leaving the argument unchanged, by mapping the unit to its
 * Calendar field. Calendar.add carries into larger fields, so adding 25 hours at 23:00 gives 00:00
 * two days later.
 */
package de.syteria.utils.datetime;

import java.util.Calendar;

public class DateAdd {
	
	public static final Calendar dateAdd(DateInterval partPlural, int number, Calendar myDateTime) {
		Calendar dt = (Calendar) myDateTime.clone();
		dt.setTime(myDateTime.getTime());
		int dtf = Calendar.DATE;
		switch (partPlural) {
		case DAY:
			break;
		case HOUR:
			dtf = Calendar.HOUR_OF_DAY;
			break;
		case MINUTE:
			dtf = Calendar.MINUTE;
			break;
		case MONTH:
			dtf = Calendar.MONTH;
			break;
		case SECOND:
			dtf = Calendar.SECOND;
			break;
		case YEAR:
			dtf = Calendar.YEAR;
			break;
		default:
			break;
		}
		dt.add(dtf, number);
		return dt;
	}
}
