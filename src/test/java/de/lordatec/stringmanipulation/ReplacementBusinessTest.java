/*
 * Tests ReplacementBusiness, which applies a set of ReplaceFunctions to one text. The first test
 * checks that a function added twice counts once. The second moves the times of a sample telegram
 * with one shared CalendarReplacor in MINUTE steps from 12:00.
 */
package de.lordatec.stringmanipulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

import de.lordatec.telegrammmanipulation.XmlAttributeReplacor;
import de.lordatec.telegrammmanipulation.XmlTagValueReplacor;

public class ReplacementBusinessTest {

	/**
	 * Builds a function that replaces every occurrence of from with to.
	 */
	private static ReplaceFunction replacing(final String from, final String to) {
		return new ReplaceFunction() {
			@Override
			public String replace(String origin) {
				return origin.replace(from, to);
			}
		};
	}

	@Test
	public void appliesEveryFunctionOnce() {
		ReplaceFunction aTo1 = replacing("a", "1");
		ReplacementBusiness rb = new ReplacementBusiness(aTo1);
		rb.add(replacing("b", "2"));
		// The same instance is already present, so add returns false.
		assertFalse(rb.add(aTo1));
		// "a" becomes "1" and "b" becomes "2", giving "12c12"; with aTo1 applied twice the result
		// would be the same, so only the return value above shows the duplicate.
		assertEquals("12c12", rb.replace("abcab"));
	}

	@Test
	public void movesTimesOfATelegram() {
		TimeZone utc = TimeZone.getTimeZone("UTC");
		Calendar base = Calendar.getInstance(utc);
		base.clear();
		base.set(2024, Calendar.MARCH, 10, 12, 0, 0);
		DateFormat format = new SimpleDateFormat("HH:mm");
		format.setTimeZone(utc);
		// One instance serves all three replacors; the test expects that earlier calls do not
		// shift the base.
		CalendarReplacor minutes = new CalendarReplacor(base, format, Calendar.MINUTE);

		ReplacementBusiness rb = new ReplacementBusiness(new XmlAttributeReplacor("Zst", minutes));
		rb.add(new XmlTagValueReplacor("Einstiegszeit", minutes));
		rb.add(new XmlTagValueReplacor("Ausstiegszeit", minutes));

		String telegramm = "<ASTAuftrag AuftragID=\"1111\" Zst=\"+6\">\r\n"
				+ "  <Einstiegszeit>+10</Einstiegszeit>\r\n"
				+ "  <Ausstiegszeit>+25</Ausstiegszeit>\r\n"
				+ "  <Preis>+5</Preis>\r\n"
				+ "</ASTAuftrag>";
		// +6, +10 and +25 minutes from 12:00 give 12:06, 12:10 and 12:25; Preis has no replacor,
		// so "+5" stays.
		assertEquals("<ASTAuftrag AuftragID=\"1111\" Zst=\"12:06\">\r\n"
				+ "  <Einstiegszeit>12:10</Einstiegszeit>\r\n"
				+ "  <Ausstiegszeit>12:25</Ausstiegszeit>\r\n"
				+ "  <Preis>+5</Preis>\r\n"
				+ "</ASTAuftrag>", rb.replace(telegramm));
	}
}
