/*
 * Tests CalendarReplacor, which reads a signed whole number, adds it to a fixed base time in the
 * given Calendar field (milliseconds when no field is given) and formats the result. The base is
 * 2024-03-10 12:00 UTC, and the format prints milliseconds in UTC, so every expected value can be
 * read off directly.
 */
package de.lordatec.stringmanipulation;

import static org.junit.Assert.assertEquals;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;

public class CalendarReplacorTest {

	private Calendar time;
	private DateFormat format;

	@Before
	public void setUp() {
		TimeZone utc = TimeZone.getTimeZone("UTC");
		time = Calendar.getInstance(utc);
		// clear() zeroes the milliseconds that set() leaves untouched, so outputs end in .000.
		time.clear();
		time.set(2024, Calendar.MARCH, 10, 12, 0, 0);
		format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		format.setTimeZone(utc);
	}

	@Test
	public void addsSignedOffsetInGivenField() {
		CalendarReplacor replacor = new CalendarReplacor(time, format, Calendar.MINUTE);
		assertEquals("2024-03-10T12:05:00.000", replacor.replace("+5"));
		// -10 minutes from 12:00 gives 11:50.
		assertEquals("2024-03-10T11:50:00.000", replacor.replace("-10"));
		assertEquals("2024-03-10T12:00:00.000", replacor.replace("0"));
		// The base time is not moved by earlier calls.
		assertEquals("2024-03-10T12:05:00.000", replacor.replace("+5"));
	}

	@Test
	public void addsMillisecondsWithoutField() {
		CalendarReplacor replacor = new CalendarReplacor(time, format);
		// 1500 ms from 12:00:00.000 gives 12:00:01.500.
		assertEquals("2024-03-10T12:00:01.500", replacor.replace("+1500"));
	}

	@Test(expected = NumberFormatException.class)
	public void rejectsNonNumericInput() {
		new CalendarReplacor(time, format).replace("abc");
	}
}
