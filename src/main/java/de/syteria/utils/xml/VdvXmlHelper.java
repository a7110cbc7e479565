/*
 * Reads a VDV Bestaetigung reply and returns its contents through the caller's mutable holders.
 * The holders are first reset to defaults, then a pull parser from SyteriaFactory walks the
 * document. Bestaetigung attributes fill zst, ergebnis and fehlernummer, and the text of a
 * Fehlertext element fills fehlertext. Parse or read failures set an error number, are logged, and
 * are reported through ESMFehler together with the given vorgangnummern.
 */
package de.syteria.utils.xml;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.HttpXmlErgebnisEnum;
import de.syteria.utils.enums.SocketFehler;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.vbhelper.ByRefInteger;
import de.syteria.utils.vbhelper.ByRefString;

import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VdvXmlHelper {

	private final ESMProtokoll protokoll = SyteriaFactory.getInstance().getProtokoll();
	/**
	 * The instance keeps one parser for all calls, and setInput resets it for each text.
	 */
	private final XmlPullParser xpp = SyteriaFactory.getInstance().getXmlPullParser();
	
	public SocketFehler xmlLeseVDVBestaetigung(final String text, Calendar zst, ByRefInteger ergebnis, ByRefInteger fehlernummer, ByRefString fehlertext, StringBuilder vorgangnummern) {

		SocketFehler rc = SocketFehler.ok_keinFehler;

		// These defaults stay in place when no Bestaetigung tag appears: minimum time, notok, 0
		// and empty text. The return value is still ok_keinFehler in that case.
		zst.setTime(ESMFormat.defaultMinTime().getTime());
		ergebnis.setValue(HttpXmlErgebnisEnum.notok.getIndex());
		fehlernummer.setValue(0);
		fehlertext.setValue("");
		int eventType;

		try {

			xpp.setInput(new StringReader(text));

			// Set to 1 after Bestaetigung and 2 after Fehlertext. Only state 2 is acted on: the
			// next text event becomes fehlertext and the state drops back to 0.
			int PositionName = 0;

			while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {

				if (eventType == XmlPullParser.START_TAG) {

					final String tagname = xpp.getName();
					if (tagname.equals("Bestaetigung")) {

						if (xpp.getAttributeCount() > 0) {
							final String zstString = xpp.getAttributeValue(null, "Zst");
							// A Zst or Fehlernummer value that fails to parse is ignored, and the
							// default stays.
							if (zstString != null) {
								try {
									final Calendar zstNeu = ESMFormat.parse(zstString);
									zst.setTime(zstNeu.getTime());
								} catch (final Exception e) {
								}
							}

							final String ergebnisString = xpp.getAttributeValue(null, "Ergebnis");
							// Only an exact, case-sensitive match of the enum name ok sets the ok
							// index. Any other value leaves notok.
							if (ergebnisString != null && ergebnisString.equals(HttpXmlErgebnisEnum.ok.name())) {
								ergebnis.setValue(HttpXmlErgebnisEnum.ok.getIndex());
							}

							final String fehlernummerString = xpp.getAttributeValue(null, "Fehlernummer");
							if (fehlernummerString != null) {
								try {
									fehlernummer.setValue(Integer.parseInt(fehlernummerString));
								} catch (final Exception e) {
								}
							}
						}
						PositionName = 1;
					}
					
					if (tagname.equals("Fehlertext")) {
						
						PositionName = 2;
						
					}

				} else if (eventType == XmlPullParser.TEXT) {
					
					if (PositionName == 2){
						fehlertext.setValue(xpp.getText());
						// Fehlertext gelesen, weiter bis Dokumentende
						PositionName = 0;
					}
				}

			}

		} catch (final XmlPullParserException e) {

			// XML errors give number 103 and XMLFehler, I/O errors give 500 and Exception, and in
			// both cases the exception message becomes fehlertext.
			fehlernummer.setValue(103);
			fehlertext.setValue(e.getMessage());
			rc = SocketFehler.XMLFehler;

			protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(),
					"xmlLeseVDVBestaetigung", ESMProtokoll.Kenn.PROG,
					"Exception in ESMService.xmlLeseVDVBestaetigung:", ESMProtokoll.Typ.FEHLER, e);

		} catch (final IOException e) {

			fehlernummer.setValue(500);

			fehlertext.setValue(e.getMessage());
			rc = SocketFehler.Exception;

			protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(),
					"xmlLeseVDVBestaetigung", ESMProtokoll.Kenn.PROG,
					"Exception in ESMService.xmlLeseVDVBestaetigung:", ESMProtokoll.Typ.FEHLER, e);
		}

		// Only exceptions change rc, so a well-formed reply whose Ergebnis is not ok is not
		// written here.
		if (rc != SocketFehler.ok_keinFehler) {

			ESMFehler.write("ESMService", "xmlLeseVDVBestaetigung",
					"ErgebnisNotOk", fehlernummer + ": "
							+ fehlertext.getValue(), fehlertext.getValue(),
							fehlernummer.getValue(), vorgangnummern);
		}

		return rc;
	}

}
