/*
 * Rewrites times in a test telegram relative to a base time and, when an order number is set, also
 * rewrites the AuftragID and BuchungsID attributes. Each replace call builds a fresh chain of
 * replacers. The Zst attribute and the BestaetigenBis, Einstiegszeit and Ausstiegszeit values
 * share one DateTimeReplacor in the VDV time format.
 */
package de.syteria.utils.xml;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.error.ESMFehler;
import de.lordatec.stringmanipulation.DateTimeReplacor;
import de.lordatec.stringmanipulation.ReplaceFunction;
import de.lordatec.stringmanipulation.ReplacementBusiness;
import de.lordatec.telegrammmanipulation.XmlAttributeReplacor;
import de.lordatec.telegrammmanipulation.XmlTagValueReplacor;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility Klasse zum Ersetzen von Zeiten in Testtelegrammen.
 * Die Zeiten werden ausgehend von der Basiszeit neu berechnet,
 * optional werden AuftragID und BuchungsID ersetzt.
 * 
 */
public class EsmTelegrammZeitReplacor {
	
	/**
	 * Gives each distinct source string its own number, counting up from the start value, and
	 * repeats that number when the same source comes again. For example, start 500 with sources a,
	 * b, a gives 500, 501, 500.
	 */
	private class IntegerValueIncrementor implements ReplaceFunction {
		private Map<String, Integer> sourceToValueMap = new HashMap<String, Integer>();
		private int nextValue;
		
		public IntegerValueIncrementor(final int startValue){
			this.nextValue = startValue;
		}

		@Override
		public String replace(final String source) {
			if(sourceToValueMap.containsKey(source))
				return String.valueOf(sourceToValueMap.get(source));
			sourceToValueMap.put(source, nextValue);
			final String result = String.valueOf(nextValue++);
			return result;
		}
	}

	private Date basisZeit;
	/**
	 * -1 means no order number, so AuftragID and BuchungsID are left as they are.
	 */
	private int auftragPs = -1;

	public EsmTelegrammZeitReplacor(final Date basisZeit) {
		this.basisZeit = basisZeit;
	}
	
	public EsmTelegrammZeitReplacor(final int auftragPs, final Date basisZeit){
		this(basisZeit);
		this.auftragPs = auftragPs;
	}

	/**
	 * Ersetzt die Zeiten in dem übergebenen Telegramm
	 * @param telegramm : Telegramm als Text
	 * @return Text mit Zeitheuberechnungen
	 */
	public String replace(final String telegramm){
		final String[] teile = telegramm.split("\r\n\r\n", -1);
		final DateFormat format = ESMFormat.getVdvZeitFormat(); 
		final DateTimeReplacor dtR = new DateTimeReplacor(format, basisZeit);
		final XmlAttributeReplacor zstReplacor = new XmlAttributeReplacor("Zst", dtR);
		final XmlTagValueReplacor bestaetigenBisReplacor = new XmlTagValueReplacor("BestaetigenBis", dtR);
		final XmlTagValueReplacor einstiegszeitReplacor = new XmlTagValueReplacor("Einstiegszeit", dtR);
		final XmlTagValueReplacor ausstiegszeitReplacor = new XmlTagValueReplacor("Ausstiegszeit", dtR);
		
		final ReplacementBusiness rb = new ReplacementBusiness(zstReplacor);
		rb.add(bestaetigenBisReplacor);
		rb.add(einstiegszeitReplacor);
		rb.add(ausstiegszeitReplacor);
		if(auftragPs >= 0){
			rb.add(new XmlAttributeReplacor("AuftragID", new ReplaceFunction() {
				@Override
				public String replace(final String source) {
					return String.valueOf(auftragPs);
				}
			}));
			// BuchungsIDs are numbered from auftragPs * 100, so order 7 gives 700, 701 and so on.
			// A new incrementor is created on every replace call, so numbering starts over each
			// time.
			rb.add(new XmlAttributeReplacor("BuchungsID", new IntegerValueIncrementor(auftragPs * 100)));
		}
		
		String rc;
		// A blank line (CRLF CRLF) separates a header from the XML. Only the part after it is
		// rewritten, stripped of its XML encoding and trimmed, then joined back to the unchanged
		// header.
		if(telegramm.contains("\r\n\r\n")){ // XML-Anteil vorhanden
			final String esmAnteil = rb.replace(teile[1]);
			final String esmXmlEncoded = ESMFehler.removeXmlEncoding(esmAnteil).trim();
			rc = teile[0] + "\r\n\r\n" + esmXmlEncoded;
		}
		else{
			rc = rb.replace(teile[0]);
		}
		
		
		return rc;
	}
	
}
