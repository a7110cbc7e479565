/*
 * Formats calendars and dates into fixed text patterns, parses several such patterns back into
 * calendars, and builds calendars in the Europe/Berlin zone. Formatting methods fetch a per-thread
 * formatter from ThreadLocal fields, so each thread works on its own formatter. parse picks a
 * branch by the shape of the string: HH:mm, all digits, a plain date, a string with T, or a
 * date-time. now() supplies the current time, preferring the time from SyteriaFactory, and parse
 * and CalendarAt build on it.
 */
package de.syteria.utils.datetime;

import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class ESMFormat {
	/**
	 * Every formatter and calendar here uses this zone, so text is read and written as Berlin wall
	 * time, including summer time.
	 */
	private static final TimeZone germanTZ = TimeZone.getTimeZone("Europe/Berlin");
	// min und max Kalenderzeit
	private static Calendar defaultMinTime;
	private static Calendar defaultMaxTime;
	private static ThreadLocal<DateFormat> vdvdatumFormat;

	private static ThreadLocal<DateFormat> datumDeutschFormat;

	private static ThreadLocal<DateFormat> zeitOnlyFormat;

	private static ThreadLocal<DateFormat> datumZeitOhneSek;

	// statische Members
	static {
		// Static initializers run in text order, so this block runs before the ThreadLocal fields
		// at the end of the class are set and must not use them.
		defaultMinTime = new GregorianCalendar(germanTZ, ESMInit.LOCALE);

		// The six-field set leaves milliseconds alone, so they are cleared first to give exactly
		// midnight.
		defaultMinTime.set(Calendar.MILLISECOND, 0);
		// 1.1.1980
		defaultMinTime.set(1980, 0, 1, 0, 0, 0);

		defaultMaxTime = new GregorianCalendar(germanTZ, ESMInit.LOCALE);
		defaultMaxTime.set(Calendar.MILLISECOND, 0);
		defaultMaxTime.set(2100, Calendar.DECEMBER, 31, 0, 0, 0);

		// SimpleDateFormat keeps mutable state while parsing and formatting, so each pattern gets
		// a per-thread instance instead of one shared object.
		vdvdatumFormat = new SyteriaDateFormat("yyyy-MM-dd");
		datumDeutschFormat = new SyteriaDateFormat("dd.MM.yyyy");
		zeitOnlyFormat = new SyteriaDateFormat("HH:mm");
		datumZeitOhneSek = new SyteriaDateFormat("dd.MM.yy HH:mm");
	}

	public static String vdvDatum(Calendar myDate) {
		DateFormat f = vdvdatumFormat.get();
		return f.format(myDate.getTime());
	}

	public static String zeitOnly(Calendar myDate) {
		DateFormat f = zeitOnlyFormat.get();
		return f.format(myDate.getTime());
	}

	public static String esmDatumZeitNoSeconds(Calendar cal) {
		DateFormat f = datumZeitOhneSek.get();
		return f.format(cal.getTime());
	}

	/**
	 * Returns a clone so callers can change the result without altering the shared minimum.
	 */
	public static synchronized Calendar defaultMinTime() {
		return (Calendar) defaultMinTime.clone();
	}

	public synchronized static DateFormat getZeitOnlyFormat() {
		DateFormat output = new SimpleDateFormat("HH:mm");
		output.setTimeZone(germanTZ);
		return output;
	}

	public synchronized static DateFormat getWeekdayandZeitOnlyFormart() {
		DateFormat output = new SimpleDateFormat("EE HH:mm");
		output.setTimeZone(germanTZ);
		return output;
	}

	public synchronized static DateFormat getVdvZeitFormat() {
		DateFormat f = new VdvZeitFormat(ESMInit.LOCALE);
		f.setTimeZone(germanTZ);
		return f;
	}

	/**
	 * Gibt ein Kalenderobjekt in VDV-Zeitformat (yyyy-MM-dd'T'HH:mm:ss+01:00)
	 * Format zurück.
	 * 
	 * @param calendar
	 */
	public static String vdvZeit(Calendar calendar) {
		return vdvZeit(calendar.getTime());
	}

	/**
	 * Gibt ein Datum in VDV-Zeitformat (yyyy-MM-dd'T'HH:mm:ss+01:00)
	 * Format zurück.
	 * 
	 * @param date
	 */
	public static String vdvZeit(Date date) {
		// Output carries the offset with a colon, in the form yyyy-MM-ddTHH:mm:ss+01:00 during
		// Berlin winter time.
		DateFormat df = vdvZeitFormat.get();
		return df.format(date);

	}

	public static String esmZeit(Date date) {
		DateFormat df = esmZeitFormat.get();
		return df.format(date);
	}

	public static String esmZeitDe(Calendar calendar) {
		return esmZeitDe(calendar.getTime());
	}

	public static String esmZeitDe(Date date) {
		DateFormat df = esmZeitDeFormat.get();
		return df.format(date);
	}

	public static String esmDatumDe(Calendar calendar) {
		DateFormat df = datumDeutschFormat.get();
		return df.format(calendar.getTime());
	}

	@Deprecated
	public static Calendar stringToCalendar(String datumString) throws ParseException {
		return parse(datumString);
	}

	/**
	 * Nimmt einen String und parsed ihn entsprechend zu einem Calendar Objekt. Erlaubt
	 * sind reine Uhrzeiten (HH:mm), Millisekunden, Datumsangaben (dd.MM.yy(yy), yyyy-MM-dd),
	 * ESM-Zeitformate und VDV-Zeitformate.
	 * 
	 * @param datumString
	 *            der String mit Datum
	 * @return das Calendar Objekt
	 * @throws ParseException
	 */
	public synchronized static Calendar parse(String datumString) throws ParseException {
		// The exact HH:mm shape is checked first, because such a time has no date part and is
		// anchored on the minimum date instead.
		if (datumString.length() == 5 && datumString.matches("\\d{2}:\\d{2}")) {
			return parseNurUhrzeit(datumString);
		}
		Date date = stringToDate(datumString);
		if (date == null) {
			return null;
		}
		// now() supplies the Berlin zone and locale; setTime then replaces its instant with the
		// parsed one.
		Calendar c = ESMFormat.now();
		c.set(Calendar.MILLISECOND, 0);
		c.setTime(date);
		// zweistellige Jahresangaben ins 21. Jahrhundert legen
		if (c.get(Calendar.YEAR) < 100) {
			c.set(Calendar.YEAR, c.get(Calendar.YEAR) + 2000);
		}
		return c;
	}

	private static Date stringToDate(String datumString) throws ParseException {
		// All-digit strings are taken as epoch milliseconds and checked before the date patterns,
		// so an eight-digit string such as 12345678 is a millisecond count, not a date.
		if (datumString.matches("\\d*")) {
			long millis = Long.parseLong(datumString);
			return new Date(millis);
		} else if (datumString.matches("^\\d{1,2}\\.\\d{1,2}\\.(\\d{2}|\\d{4})$")
		    || datumString.matches("^(\\d{2}|\\d{4})-\\d{1,2}-\\d{1,2}$")) {
			DateFormat df = null;
			// A dash means year first and selects yyyy-MM-dd; dots select dd.MM.yyyy.
			if (datumString.contains("-")) {
				df = vdvdatumFormat.get();
			} else {
				df = datumDeutschFormat.get();
			}
			return df.parse(datumString);
		} else {
			// Anything else is a date-time: a T marks the VDV form, otherwise the space-separated
			// ESM form.
			if (datumString.contains("T")) {
				return parseVDVZeitformat(datumString);
			}
			return parseEsmFormat(datumString);
		}

	}

	/**
	 * Reads HH:mm in Berlin time and adds that hour and minute to the minimum date at 00:00, so
	 * 07:30 gives 1.1.1980 07:30.
	 */
	private static Calendar parseNurUhrzeit(String datumString) throws ParseException {
		DateFormat df = zeitOnlyFormat.get();
		Calendar jetzt = now();
		jetzt.setTime(df.parse(datumString));
		Calendar datum = defaultMinTime();

		datum.add(Calendar.HOUR_OF_DAY, jetzt.get(Calendar.HOUR_OF_DAY));
		datum.add(Calendar.MINUTE, jetzt.get(Calendar.MINUTE));
		return datum;
	}

	private static Date parseEsmFormat(String datumString) throws ParseException {
		DateFormat df = null;
		if (datumString.contains("-")) {
			df = esmZeitFormat.get();
		} else {
			df = esmZeitDeFormat.get();
		}
		return df.parse(datumString);
	}

	private static Date parseVDVZeitformat(String datumString) throws ParseException {
		DateFormat df = null;
		// Index 18 is the last seconds digit of yyyy-MM-ddTHH:mm:ss, so a sign after it means an
		// offset follows; with an offset the string must be exactly 25 characters, as in
		// yyyy-MM-ddTHH:mm:ss+01:00.
		if (datumString.substring(18).contains("+") || datumString.substring(18).contains("-")) {
			df = vdvZeitFormat.get();
			if (datumString.length() != 25) {
				throw new ParseException("T deutet auf VdvFormat hin, aber Stingl\u00e4nge stimmt nicht in: "
				    + datumString, datumString.length() > 25 ? 25 : datumString.length());
			}
		} else {
			// Without an offset the time is read as Berlin wall time.
			df = vdvZeitFormatOhneOffset.get();
		}
		return df.parse(datumString);
	}

	/**
	 * @return ein GregorianCalendar Objekt in TimeZone "Europe/Berlin". Liefert die
	 *         SyteriaFactory eine Uhrzeit, so wird diese gesetzt.
	 */
	public static Calendar now() {
		// Uses the time supplied by SyteriaFactory when there is one, otherwise the current system
		// time.
		Calendar now = new GregorianCalendar(TimeZone.getTimeZone("Europe/Berlin"), ESMInit.LOCALE);
		SyteriaFactory af = SyteriaFactory.getInstance();// af is null -> singleton
		                                             // not yet initiated
		Date jetzt = null;
		if (af != null) {
			jetzt = af.getNow();
		}
		if (jetzt != null) {
			now.setTime(jetzt);
		}
		return now;
	}

	/**
	 * Formatiert das Calendar-Objekt laut Format als SQL-Zeitstring in Hochkommas.
	 * @param cal
	 * @param format
	 */
	public synchronized static String datum2SQL(Calendar cal, DatumFormat format) {
		return datum2SQL(cal, format, true);
	}
	/**
	 * Formatiert das Calendar-Objekt laut Format als SQL-Zeitstring, auf Wunsch in Hochkommas.
	 * @param cal
	 * @param format
	 * @param withAppostrophe
	 */
	public synchronized static String datum2SQL(Calendar cal, DatumFormat format, boolean withAppostrophe) {
		// Works on a clone so the caller's calendar keeps its fields.
		Calendar c = (Calendar) cal.clone();
		switch (format) {
		// Datum cuts to midnight and Datum24 to 23:59:59 of the same day, so the two bound a whole
		// day.
		case Datum:
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			break;
		case Datum24:
			c.set(Calendar.HOUR_OF_DAY, 23);
			c.set(Calendar.MINUTE, 59);
			c.set(Calendar.SECOND, 59);
			c.set(Calendar.MILLISECOND, 0);
			break;
		// Zeit keeps the time but fixes the date, so 14:05 becomes 1899-12-30 14:05:00.
		case Zeit:
			// absichtlich, damit das sich ergebende Datum 'verschwindet' ...
			c.set(1899, 11, 30);
			break;
		case DatumZeit:
		default:
			break;
		}
		// Every case is formatted as yyyy-MM-dd HH:mm:ss and only the quoting differs.
		if (withAppostrophe) {
			return "'" + esmZeit(c) + "'";
		} else {
			return esmZeit(c);
		}
	}

	/**
	 * Bei uns der 31.12.2100 um 0:00:00.000
	 */
	public static Calendar defaultMaxTime() {
		return (Calendar) defaultMaxTime.clone();
	}

	/**
	 * month is zero-based as in Calendar, so 0 is January; milliseconds are cleared because the
	 * six-field set leaves them.
	 */
	public static Calendar CalendarAt(int year, int month, int day, int hourOfDay, int minute, int second) {
		Calendar cal = now();
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(year, month, day, hourOfDay, minute, second);
		return cal;
	}

	/**
	 * Das angegebene Datum um 0:00:00.000.
	 */
	public static Calendar CalendarAt(int year, int month, int day) {
		Calendar cal = now();
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(year, month, day, 0, 0, 0);
		return cal;
	}

	/**
	 * Converts H:mm or H:mm:ss text to seconds, e.g. 01:30:15 gives 3600 + 1800 + 15 = 5415; fewer
	 * than two parts give 0, parts after the third are ignored, and non-numeric parts throw
	 * NumberFormatException.
	 */
	public static double time2Sec(String time) {
		double ergebnis;
		String[] parts = time.split(":");

		if (parts.length < 2)
			return 0;
		int hours = Integer.parseInt(parts[0]);
		int minutes = Integer.parseInt(parts[1]);
		ergebnis = hours * 3600 + minutes * 60;

		if (parts.length > 2) {
			int sec = Integer.parseInt(parts[2]);
			ergebnis += sec;
		}
		return ergebnis;
	}

	public static String esmZeit(Calendar calendar) {
		DateFormat df = esmZeitFormat.get();
		return df.format(calendar.getTime());
	}

	/**
	 * Built through VdvZeitFormat, which adds the colon to the offset when formatting and removes
	 * it before parsing.
	 */
	private static ThreadLocal<DateFormat> vdvZeitFormat = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			DateFormat f = new VdvZeitFormat(ESMInit.LOCALE);
			f.setTimeZone(germanTZ);
			return f;
		}
	};

	private static ThreadLocal<DateFormat> vdvZeitFormatOhneOffset = new SyteriaDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Shared by esmZeit and datum2SQL for output and by parseEsmFormat for dash-separated input.
	 */
	private static ThreadLocal<DateFormat> esmZeitFormat = new SyteriaDateFormat("yyyy-MM-dd HH:mm:ss");

	private static ThreadLocal<DateFormat> esmZeitDeFormat = new SyteriaDateFormat("dd.MM.yyyy HH:mm:ss");

}
