/*
 * Tests XmlAttributeReplacor and XmlTagValueReplacor with a marking function, so the expected text
 * shows exactly which values were handed over and that every other character stays in place.
 */
package de.lordatec.stringmanipulation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import de.lordatec.telegrammmanipulation.XmlAttributeReplacor;
import de.lordatec.telegrammmanipulation.XmlTagValueReplacor;

public class XmlAttributeReplacorTest {

	/** Marks each value it gets, so the test sees exactly what was handed over. */
	private static final ReplaceFunction MARK = new ReplaceFunction() {
		@Override
		public String replace(String origin) {
			// The appended "$1" checks that the replacement is inserted literally rather than read
			// as a group reference.
			return "[" + origin + "]$1";
		}
	};

	@Test
	public void replacesEveryValueOfTheNamedAttributeOnly() {
		XmlAttributeReplacor replacor = new XmlAttributeReplacor("Zst", MARK);
		// AbZst has no white space right before the name, and Zst="7" in element text follows ">",
		// so neither matches. The empty value '' is passed as "" and keeps its single quotes.
		assertEquals("<A Zst=\"[+5]$1\" AbZst=\"+1\"/><B x=\"1\" Zst='[]$1'>Zst=\"7\"</B>",
				replacor.replace("<A Zst=\"+5\" AbZst=\"+1\"/><B x=\"1\" Zst=''>Zst=\"7\"</B>"));
	}

	@Test
	public void leavesTextWithoutTheAttributeUnchanged() {
		String xml = "<A Ergebnis=\"ok\">Zst</A>";
		assertEquals(xml, new XmlAttributeReplacor("Zst", MARK).replace(xml));
	}

	@Test
	public void tagValueReplacorReplacesTextOfTheNamedElementsOnly() {
		XmlTagValueReplacor replacor = new XmlTagValueReplacor("Einstiegszeit", MARK);
		// The element with an attribute matches too, while EinstiegszeitX does not, since the name
		// must be followed by white space or ">".
		assertEquals("<F><Einstiegszeit>[+6]$1</Einstiegszeit><Einstiegszeit a=\"1\">[]$1</Einstiegszeit>"
				+ "<EinstiegszeitX>+7</EinstiegszeitX><Ausstiegszeit>+8</Ausstiegszeit></F>",
				replacor.replace("<F><Einstiegszeit>+6</Einstiegszeit><Einstiegszeit a=\"1\"></Einstiegszeit>"
						+ "<EinstiegszeitX>+7</EinstiegszeitX><Ausstiegszeit>+8</Ausstiegszeit></F>"));
	}
}
