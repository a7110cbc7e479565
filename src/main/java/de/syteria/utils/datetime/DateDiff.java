/*
 * Measures the distance between two instants from their millisecond values and splits it into
 * days, hours, minutes and seconds held in an immutable TimeSpan. The split version calls the
 * unit-based Calendar overload four times and subtracts the larger units from the smaller totals;
 * the Date overload does the same unit division for plain Date values.
 */
package de.syteria.utils.datetime;

import de.syteria.utils.esmobjects.Builder;

import java.util.Calendar;
import java.util.Date;

public final class DateDiff {
	/**
	 * Only dateDiff builds these, so all four parts share one sign and each part below days stays
	 * under its unit size.
	 */
	public static class TimeSpan {
		private int sec;
		private int minutes;
		private int hours;
		private int days;

		private TimeSpan(Build b) {
			this.sec = b.sec;
			this.minutes = b.minutes;
			this.hours = b.hours;
			this.days = b.days;
		}

		public int getSec() {
			return sec;
		}

		public int getMinutes() {
			return minutes;
		}

		public int getHours() {
			return hours;
		}

		public int getDays() {
			return days;
		}

		public double asSeconds() {
			double ergebnis = sec;
			if (minutes != 0)
				ergebnis += minutes * 60d;
			if (hours != 0)
				ergebnis += hours * 60d * 60d;
			if (days != 0)
				ergebnis += days * 60d * 60d * 24d;
			return ergebnis;
		}

		/**
		 * Days count as 24 hours and minutes and seconds become fractions, e.g. 1 day, 2 hours, 30
		 * minutes gives 24 + 2 + 0.5 = 26.5.
		 */
		public double asHours() {
			double ergebnis = hours;
			if (days != 0)
				ergebnis += days * 24d;
			if (minutes != 0)
				ergebnis += (double) minutes / 60d;
			if (sec != 0)
				ergebnis += (double) sec / 60d / 60d;
			return ergebnis;
		}
		
		/**
		 * Skips zero days, hours and minutes but always ends with seconds, e.g. 1, 0, 5, 3 gives
		 * "1 Tage, 5 Minuten und 3 Sekunden", and all zero gives "0 Sekunden".
		 */
		public String toString(){
			StringBuilder ergebnis = new StringBuilder();
			if (days != 0){
				ergebnis.append(days);
				ergebnis.append(" Tage");
			}			
			if (hours != 0){
				if(ergebnis.length() > 0) ergebnis.append(", ");
				ergebnis.append(hours);
				ergebnis.append(" Stunden");
			}
			if (minutes != 0){
				if(ergebnis.length() > 0) ergebnis.append(", ");
				ergebnis.append(minutes);
				ergebnis.append(" Minuten");
			}
			if (ergebnis.length() > 0) ergebnis.append(" und ");
			ergebnis.append(sec);
			ergebnis.append(" Sekunden");
			return ergebnis.toString();
		}

		// Builder-Implementation
		private static class Build implements Builder<DateDiff.TimeSpan> {

			private int sec;
			private int minutes;
			private int hours;
			private int days;

			public Build setSec(int sec) {
				this.sec = sec;
				return this;
			}

			public Build setMinutes(int minutes) {
				this.minutes = minutes;
				return this;
			}

			public Build setHours(int hours) {
				this.hours = hours;
				return this;
			}

			public Build setDays(int days) {
				this.days = days;
				return this;
			}

			@Override
			public TimeSpan build() {
				return new TimeSpan(this);
			}
		}
	}

	/**
	 * Each call gives the whole difference in one unit, truncated toward zero, and the larger
	 * units are then subtracted out; e.g. 90061000 ms gives 90061 s, 1501 min, 25 h, 1 d, which
	 * reduces to 1 d, 1 h, 1 min, 1 s.
	 */
	public static TimeSpan dateDiff(Calendar d1, Calendar d2) {
		int sec = (int) dateDiff(DateInterval.SECOND, d1, d2);
		int minutes = (int) dateDiff(DateInterval.MINUTE, d1, d2);
		int hours = (int) dateDiff(DateInterval.HOUR, d1, d2);
		int days = (int) dateDiff(DateInterval.DAY, d1, d2);
		if (days != 0) {
			hours -= days * 24;
			minutes -= days * 24 * 60;
			sec -= days * 60 * 60 * 24;
		}
		if (hours != 0) {
			minutes -= hours * 60;
			sec -= hours * 60 * 60;
		}
		if (minutes != 0) {
			sec -= minutes * 60;
		}
		return new TimeSpan.Build().setSec(sec).setMinutes(minutes).setHours(hours).setDays(days).build();
	}

	/**
	 * Returns d2 minus d1, so the result is negative when d2 is earlier; units without a case,
	 * such as MONTH and YEAR, return milliseconds.
	 */
	public static long dateDiff(DateInterval partPlural, Calendar d1, Calendar d2) {
		long dateDifference = d2.getTimeInMillis() - d1.getTimeInMillis();
		long ergebnis = 0;

		switch (partPlural) {
		case DAY:
			ergebnis = dateDifference / 86400000;
			break;
		case HOUR:
			ergebnis = dateDifference / 3600000;
			break;
		case MINUTE:
			ergebnis = dateDifference / 60000;
			break;
		case SECOND:
			ergebnis = dateDifference / 1000;
			break;
		default:
			ergebnis = dateDifference;
			break;
		}
		return ergebnis;
	}

	public static long dateDiff(DateInterval partPlural, Date d1, Date d2) {
		long dateDifference = d2.getTime() - d1.getTime();
		long ergebnis = 0;

		switch (partPlural) {
		case DAY:
			ergebnis = dateDifference / 86400000;
			break;
		case HOUR:
			ergebnis = dateDifference / 3600000;
			break;
		case MINUTE:
			ergebnis = dateDifference / 60000;
			break;
		case SECOND:
			ergebnis = dateDifference / 1000;
			break;
		default:
			ergebnis = dateDifference;
			break;
		}
		return ergebnis;
	}

}
