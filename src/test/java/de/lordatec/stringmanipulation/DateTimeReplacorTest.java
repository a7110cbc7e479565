/*
 * Tests DateTimeReplacor: the first parsed time is moved to the base time, and each later time
 * keeps its distance to that first time, so a whole recorded sequence shifts as one block.
 */
package de.lordatec.stringmanipulation;

import static org.junit.Assert.assertEquals;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;

public class DateTimeReplacorTest {

	private DateFormat format;
	private DateTimeReplacor replacor;

	@Before
	public void setUp() throws ParseException {
		format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		replacor = new DateTimeReplacor(format, format.parse("2024-03-10T14:00:00"));
	}

	@Test
	public void firstValueMovesToBaseAndLaterValuesKeepTheirDistance() {
		assertEquals("2024-03-10T14:00:00", replacor.replace("2010-01-05T10:00:00"));
		// 10:30 lies 30 minutes after the first value 10:00, so it maps to 14:30.
		assertEquals("2024-03-10T14:30:00", replacor.replace("2010-01-05T10:30:00"));
		assertEquals("2024-03-10T13:45:00", replacor.replace("2010-01-05T09:45:00"));
		// One day after the first value, so it maps to the 11th at 14:00.
		assertEquals("2024-03-11T14:00:00", replacor.replace("2010-01-06T10:00:00"));
	}

	@Test(expected = RuntimeException.class)
	public void rejectsUnparseableValue() {
		// An unparseable text is expected to surface as a RuntimeException.
		replacor.replace("kein Datum");
	}
}
