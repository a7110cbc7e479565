/*
 * Writes one FKDruck element per FKDruck object into the serializer inherited from
 * SyteriaAbstractXmlBuilder, with all ticket data as attributes. addDataObject can be called
 * repeatedly to append elements, and getXml and toString read what has reached the inherited
 * writer. Most attributes are always written, while the price is converted to whole cents. The
 * price-path and seller attributes appear only when they carry a value.
 */
package de.syteria.utils.xml;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.esmobjects.FKDruck;

import java.io.IOException;
import java.math.BigDecimal;

import org.xmlpull.v1.XmlSerializer;

/**
 * Erzeugt FKDruck-Tags aus FKDruck-Objekten
 */
public class FkDruckXmlBuilder extends SyteriaAbstractXmlBuilder<FKDruck> {

	// FKDruck
	private static final String TAG_FKDRUCK = "FKDruck";
	
	/**
	 * These values are the attribute names in the output XML, and they are case-sensitive.
	 * Changing one changes what readers of FKDruck see.
	 */
	private static final String ATTR_FKDRUCK_APS = "ID";
	private static final String ATTR_FKDRUCK_GERAET = "Dev";
	private static final String ATTR_FKDRUCK_ZST = "Zst";
	private static final String ATTR_FKDRUCK_LDFNR = "Nr";
	private static final String ATTR_FKDRUCK_FWPS = "FW";
	private static final String ATTR_FKDRUCK_FGLFDNR = "FG";
	private static final String ATTR_FKDRUCK_PREISSTUFE_PS = "Stufe";
	private static final String ATTR_FKDRUCK_PREISSTUFE_BEZ = "StufeBez";
	private static final String ATTR_FKDRUCK_FAHRKARTE_PS = "FK";
	private static final String ATTR_FKDRUCK_ZUSCHLAG = "Zuschlag";
	private static final String ATTR_FKDRUCK_FAHRKARTE_ART = "Bez";
	private static final String ATTR_FKDRUCK_FAHRKARTE_ZUSATZ = "Zusatz";
	private static final String ATTR_FKDRUCK_FAHRKARTE_KURZ = "Kurz";
	private static final String ATTR_FKDRUCK_FAHRKARTE_SONDER = "Sonder";
	private static final String ATTR_FKDRUCK_GUELTIGKEIT = "Gueltig";
	private static final String ATTR_FKDRUCK_FAHRKARTE_PREIS = "Preis";
	private static final String ATTR_FKDRUCK_RICHTUNG = "Ri";
	private static final String ATTR_FKDRUCK_TARIFZONE_PS_VON = "TZVon";
	private static final String ATTR_FKDRUCK_TARIFZONE_PS_NACH = "TZNach";
	private static final String ATTR_FKDRUCK_TARIFZONE_TEXT_VON = "TZTextVon";
	private static final String ATTR_FKDRUCK_TARIFZONE_TEXT_NACH = "TZTextNach";
	private static final String ATTR_FKDRUCK_VERKAEUFERNUMMER = "Verkaeufer";
	private static final String ATTR_FKDRUCK_PREIS_WEG_NR = "PreisWegNr";
	private static final String ATTR_FKDRUCK_PREIS_WEG_TEXT = "PreisWegText";
	private static final String ATTR_FKDRUCK_PREIS_WEG_ZONEN = "PreisWegZonen";
	
	public FkDruckXmlBuilder(XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		super(serializer);
	}

	@Override
	public void addDataObject(FKDruck fkDruck)
			throws IllegalArgumentException, IllegalStateException, IOException {
		// XmlSerializer only accepts attributes between startTag and any content or endTag. The
		// call order here is the attribute order in the output.
		serializer.startTag(ns, TAG_FKDRUCK);
		serializer.attribute(ns, ATTR_FKDRUCK_APS, String.valueOf(fkDruck.getAutoIcrementPK()));
		serializer.attribute(ns, ATTR_FKDRUCK_GERAET, fkDruck.getFahrzeugKennung());
		serializer.attribute(ns, ATTR_FKDRUCK_ZST, ESMFormat.vdvZeit(fkDruck.getZst()));
		serializer.attribute(ns, ATTR_FKDRUCK_LDFNR, String.valueOf(fkDruck.getLfdNr()));
		serializer.attribute(ns, ATTR_FKDRUCK_FWPS, String.valueOf(fkDruck.getFwPs()));
		serializer.attribute(ns, ATTR_FKDRUCK_FGLFDNR, String.valueOf(fkDruck.getFgLfdNr()));
		serializer.attribute(ns, ATTR_FKDRUCK_PREISSTUFE_PS, String.valueOf(fkDruck.getPreisstufePs()));
		serializer.attribute(ns, ATTR_FKDRUCK_PREISSTUFE_BEZ, fkDruck.getPreisstufeBez());
		serializer.attribute(ns, ATTR_FKDRUCK_FAHRKARTE_PS, String.valueOf(fkDruck.getFahrkartePs()));
		// booleanToXmlInt from the base class turns the surcharge flag into an integer for the
		// attribute.
		serializer.attribute(ns, ATTR_FKDRUCK_ZUSCHLAG, String.valueOf(booleanToXmlInt(fkDruck.isZuschlag())));
		serializer.attribute(ns, ATTR_FKDRUCK_FAHRKARTE_ART, fkDruck.getFahrkarteArt());
		serializer.attribute(ns, ATTR_FKDRUCK_FAHRKARTE_ZUSATZ, fkDruck.getFahrkarteZusatz());
		serializer.attribute(ns, ATTR_FKDRUCK_FAHRKARTE_KURZ, fkDruck.getFahrkarteKurz());
		serializer.attribute(ns, ATTR_FKDRUCK_FAHRKARTE_SONDER, fkDruck.getFahrkarteSonder());
		serializer.attribute(ns, ATTR_FKDRUCK_GUELTIGKEIT, fkDruck.getGueltigkeit());
		double preis = fkDruck.getFahrkartePreis();
		// BigDecimal.valueOf uses the double's shortest decimal form, so 1.15 becomes 1.15 * 100 =
		// 115.00, and intValue gives 115. Plain double arithmetic gives 114.99999999999999, which
		// truncates to 114. intValue still drops any remaining fraction, so 1.155 gives 115.
		BigDecimal preisInCent = BigDecimal.valueOf(preis).multiply(BigDecimal.valueOf(100.0));
		int preisInCentInt = preisInCent.intValue();
		serializer.attribute(ns, ATTR_FKDRUCK_FAHRKARTE_PREIS, String.valueOf(preisInCentInt));
		serializer.attribute(ns, ATTR_FKDRUCK_RICHTUNG, fkDruck.getLinie());
		serializer.attribute(ns, ATTR_FKDRUCK_TARIFZONE_PS_VON, String.valueOf(fkDruck.getTarifzonePsVon()));
		serializer.attribute(ns, ATTR_FKDRUCK_TARIFZONE_PS_NACH, String.valueOf(fkDruck.getTarifzonePsNach()));
		serializer.attribute(ns, ATTR_FKDRUCK_TARIFZONE_TEXT_VON, fkDruck.getHaltepunktBezeichnungVon());
		serializer.attribute(ns, ATTR_FKDRUCK_TARIFZONE_TEXT_NACH, fkDruck.getTarifzoneTextNach());
		int preisWegNr = fkDruck.getPreisWegNr();
		// Values of 1 and below, including 0, produce no PreisWegNr attribute.
		if(preisWegNr > 1){
			serializer.attribute(ns, ATTR_FKDRUCK_PREIS_WEG_NR, String.valueOf(preisWegNr));
		}
		String preisWegText = fkDruck.getPreisWegText();
		// Null or empty texts are left out instead of being written as empty attributes.
		if(preisWegText != null && !preisWegText.isEmpty()){
			serializer.attribute(ns, ATTR_FKDRUCK_PREIS_WEG_TEXT, preisWegText);
		}
		String preisWegZonen = fkDruck.getPreisWegZonen();
		if(preisWegZonen != null && !preisWegZonen.isEmpty()){
			serializer.attribute(ns, ATTR_FKDRUCK_PREIS_WEG_ZONEN, preisWegZonen);
		}
		// A seller number of 0 or below leaves out the Verkaeufer attribute.
		if(fkDruck.getVerkaeuferNummer() > 0){
			serializer.attribute(ns, ATTR_FKDRUCK_VERKAEUFERNUMMER, String.valueOf(fkDruck.getVerkaeuferNummer()));
		}
		
		serializer.endTag(ns, TAG_FKDRUCK);
	}


	@Override
	public String getXml() throws IllegalArgumentException, IllegalStateException, IOException {
		return super.getXml();
	}


	@Override
	public String toString() {
		// The flush pushes buffered serializer output into the writer before it is read. If the
		// flush fails, the error is only printed and the text written so far is returned.
		try {
			serializer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return writer.toString();

	}
	
}
