package de.syteria.utils.datetime;

import java.util.Calendar;

/**
 * Verwaltet nur Uhrzeiten (ohne Datum). Das verhindert Instanzgleichheit zwischen Uhrzeiten wie "15:00" ungleich zu
 * einem Objekt, das zB Repräsentant der Uhrzeit für das Datum 22.12.2010 ist.
 */
public class EsmZeit {

	/**
	 * The raw text alone decides equals and hashCode, so "9:00" and "09:00" are not equal.
	 */
	private String zeit;
	private volatile int hour;
	private int minute;

	/**
	 * Marks the fields as not yet parsed. Parsing happens on the first getter call.
	 */
	private static final int INVALID_HOUR = -100;

	private boolean nextDay;

	private EsmZeit(String zeit) {
		this.zeit = zeit;
		hour = INVALID_HOUR;
	}

	/**
	 * @param zeit
	 *            Uhrzeit im Format HH:mm
	 */
	public static EsmZeit instanceOf(String zeit) {
		if (zeit == null)
			throw new NullPointerException("Parameter zeit darf nicht null sein!");
		return new EsmZeit(zeit);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		EsmZeit esmZeit = (EsmZeit) obj;
		if (!zeit.equals(esmZeit.zeit))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		return zeit.hashCode();
	}

	@Override
	public String toString() {
		return zeit;
	}

	public int getHour() {
		if (hour == INVALID_HOUR)
			parseZeit();
		return hour;
	}

	public int getMinute() {
		if (hour == INVALID_HOUR)
			parseZeit();
		return minute;
	}

	public boolean isNextDay() {
		if (hour == INVALID_HOUR)
			parseZeit();
		return nextDay;
	}

	/**
	 * Hours above 23 mean the following day, so "25:30" becomes 01:30 with nextDay set. Minutes
	 * outside 0..59 throw IllegalStateException, and text without ':' throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected synchronized void parseZeit() {
		if (hour >= 0)
			return;
		String[] split = zeit.split(":");
		int h = Integer.parseInt(split[0]);
		int m = Integer.parseInt(split[1]);
		if (m < 0 || m > 59)
			throw new IllegalStateException("Minute in der Uhrzeit muss zwischen 0 und 59 liegen!");

		minute = m;
		if (h > 23) {
			h -= 24;
			nextDay = true;
		} else {
			nextDay = false;
		}
		hour = h;

	}

	/**
	 * Setzt die Uhrzeit des übergebenen Calendar-Objektes auf die in diesem EsmZeit-Objekt enthaltene Zeit. Dabei
	 * werden Stunden, Minuten und Sekunden zuvor auf 0 gesetzt.
	 * 
	 * @param value
	 */
	public Calendar setTo(Calendar value) {
		Calendar ret = (Calendar) value.clone();
		ret.set(Calendar.HOUR_OF_DAY, 0);
		ret.set(Calendar.MINUTE, 0);
		ret.set(Calendar.SECOND, 0);
		ret.set(Calendar.MILLISECOND, 0);
		// The DST state is taken at midnight, before the time is added.
		boolean dstbefore = ret.getTimeZone().inDaylightTime(ret.getTime());

		if (isNextDay())
			ret.add(Calendar.DATE, 1);
		ret.add(Calendar.MINUTE, minute);
		ret.add(Calendar.HOUR_OF_DAY, hour);
		boolean dstafter = ret.getTimeZone().inDaylightTime(ret.getTime());
		// Adding hours counts elapsed time. On the spring switch, 03:00 would come out as 04:00,
		// so one hour is corrected.
		ret = diffZeitumstellung(ret, dstbefore, dstafter);

		return ret;
	}

	/**
	 * Starting summer time subtracts an hour, and ending it adds one.
	 */
	private Calendar diffZeitumstellung(Calendar ret, boolean dstbefore, boolean dstafter) {
		if (dstbefore != dstafter) {
			if (!dstbefore)
				// dst_Start
				ret.add(Calendar.HOUR_OF_DAY, -1);
			else
				ret.add(Calendar.HOUR_OF_DAY, 1);
		}
		return ret;
	}

	/**
	 * Addiert die in der Instanz enthaltene Uhrzeit zum übergebenen Calendar-Objekt. Sekunden und Millisekunden
	 * werden dabei auf 0 gesetzt.
	 * 
	 * @param value
	 */
	public Calendar addTo(Calendar value) {
		// Keeps the calendar's own hour and minute and adds this time to them.
		Calendar ret = (Calendar) value.clone();
		ret.set(Calendar.SECOND, 0);
		ret.set(Calendar.MILLISECOND, 0);
		boolean dstbefore = ret.getTimeZone().inDaylightTime(ret.getTime());
		if (isNextDay())
			ret.add(Calendar.DATE, 1);
		ret.add(Calendar.MINUTE, minute);
		ret.add(Calendar.HOUR_OF_DAY, hour);

		boolean dstafter = ret.getTimeZone().inDaylightTime(ret.getTime());
		return diffZeitumstellung(ret, dstbefore, dstafter);
	}

	/**
	 * Minutes carry into hours, and the hours may pass 23. Example: "23:45" plus "00:30" gives
	 * "24:15", which parses as 00:15 on the next day.
	 */
	public EsmZeit add(EsmZeit end) {
		int h = (getHour() + (isNextDay() ? 24 : 0) + end.getHour() + (end.isNextDay() ? 24 : 0));
		int m = (getMinute() + end.getMinute());

		for (; m >= 60; m -= 60)
			h++;
		return EsmZeit.instanceOf(String.format("%02d:%02d", h, m));
	}
}
