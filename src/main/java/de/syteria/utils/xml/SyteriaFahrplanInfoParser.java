/*
 * Reads a FahrplanInfo XML response as a forward-only cursor. The constructor moves to the
 * Bestaetigung element. The caller then alternates nextTag, which returns the data class for the
 * current element or null, with the matching get method, which builds that object from the current
 * tag. Wrapper tags are skipped along the way and, all but Fahrten, reported to the listener as
 * property change events named after the tag. Getters that must read past their element's children
 * leave the cursor on the following tag and set isAlreadyNext, so the next nextTag reports that
 * tag's class without moving.
 */
package de.syteria.utils.xml;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.FahrtArt;
import de.syteria.utils.esmobjects.AusFahrt;
import de.syteria.utils.esmobjects.AusGueltig;
import de.syteria.utils.esmobjects.AusKursverlauf;
import de.syteria.utils.esmobjects.AusSFFTag;
import de.syteria.utils.esmobjects.Bitfeld;
import de.syteria.utils.esmobjects.Epoche;
import de.syteria.utils.esmobjects.HLinie;
import de.syteria.utils.esmobjects.Haltepunkt;
import de.syteria.utils.esmobjects.Haltestelle;
import de.syteria.utils.esmobjects.Linie;
import de.syteria.utils.xml.elements.Bestaetigung;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class SyteriaFahrplanInfoParser
{
	private SyteriaXmlParser parser;
	private final Bestaetigung bestaetigung;
	private XmlReadTag currentTag;
	private Class<?> currentElementClass = null;
	/**
	 * True when a getter has already read ahead and the cursor rests on the next element.
	 */
	private boolean isAlreadyNext = false;
	private PropertyChangeListener listener = null;
	private XmlReadTag lastTag;

	public SyteriaFahrplanInfoParser(String xml) throws XmlPullParserException, IOException
	{
		parser = new SyteriaXmlParser(xml);
		currentTag = parser.nextTag("Bestaetigung");
		bestaetigung = parser.getBestaetigung();
		if (bestaetigung != null)
			currentElementClass = Bestaetigung.class;
	}

	public Bestaetigung getBestaetigung()
	{
		return bestaetigung;
	}

	public Class<?> nextTag() throws IOException, XmlPullParserException
	{
		// A read-ahead is used only once; if it found no known element, the cursor moves on
		// anyway.
		if (isAlreadyNext)
		{
			isAlreadyNext = false;
			if (currentElementClass != null)
				return currentElementClass;
		}
		currentTag = parser.nextTag();
		setElementFromTagOrNext();
		return currentElementClass;
	}

	public void setListener(PropertyChangeListener l)
	{
		listener = l;
	}

	private void setElementFromTagOrNext() throws IOException, XmlPullParserException
	{
		// Wrapper tags carry no data object of their own, and several in a row are skipped
		// together.
		while (currentTag.getTagName().equals("FahrplanInfo")
				|| currentTag.getTagName().equals("SFFTage")
				||currentTag.getTagName().equals("Fahrten")
				|| currentTag.getTagName().equals("Haltestellen"))
		{
			if (listener!=null && !currentTag.getTagName().equals("Fahrten"))
			{
			    listener.propertyChange(new PropertyChangeEvent(this, currentTag.getTagName(), false, true));
			}
			currentTag = parser.nextTag();
		}

		// Only one Gueltigkeiten wrapper is skipped, and only after the loop above.
		if (currentTag.getTagName().equals("Gueltigkeiten"))
		{
			if (listener != null)
				listener.propertyChange(new PropertyChangeEvent(this, currentTag.getTagName(), false, true));
			currentTag = parser.nextTag();
		}

		// Any other tag name gives null, which the caller then gets from nextTag.
		if (currentTag.getTagName().equals("Gueltig"))
		{
			currentElementClass = AusGueltig.class;
		}
		else if (currentTag.getTagName().equals("SFFT"))
		{
			currentElementClass = AusSFFTag.class;
		}
		else if (currentTag.getTagName().equals("Hst"))
		{
			currentElementClass = Haltestelle.class;
		}
		else if (currentTag.getTagName().equals("FahrplanEpoche"))
		{
			currentElementClass = Epoche.class;
		}
		else if (currentTag.getTagName().equals("HLinie"))
		{
			currentElementClass = HLinie.class;
		}
		else if (currentTag.getTagName().equals("Linie"))
		{
			currentElementClass = Linie.class;
		}
		else if (currentTag.getTagName().equals("Fahrt"))
		{
			currentElementClass = AusFahrt.class;
		}
		else if (currentTag.getTagName().equals("LinieKurs"))
		{
			currentElementClass = AusKursverlauf.class;
		}
		else if (currentTag.getTagName().equals("Kurs"))
		{
			currentElementClass = AusKursverlauf.KursElement.class;
		}
		else
			currentElementClass = null;
	}

	public AusGueltig getGueltig(String vdvServer) throws ParseException
	{
		AusGueltig gueltig = null;
		if (currentTag.getTagName().equals("Gueltig"))
		{
			Bitfeld bitfeld = null;
			// Attributes are taken before moving on, because the next step replaces currentTag.
			Map<String, String> attributes = currentTag.getAttributes();
			try
			{
				currentTag = parser.nextTag();
				if (currentTag.getTagName().equals("Bitfeld"))
				{
					Map<String, String> bitfeldAttribs = currentTag.getAttributes();
					bitfeld = new Bitfeld.Build().setBitfeldNr(Integer.parseInt(bitfeldAttribs.get("Nr")))
						.setAnfang(ESMFormat.parse(bitfeldAttribs.get("Von")))
						.setEnde(ESMFormat.parse(bitfeldAttribs.get("Bis")))
						.setBitfeldText(parser.tagValue())
						.setVdvServer(vdvServer)
						.build();
				}
				else if (currentTag.getTagName().equals("Gueltig"))
				{
					// The element had no Bitfeld child and the cursor now sits on the next
					// Gueltig; currentElementClass is still AusGueltig, so the next nextTag
					// returns it without moving.
					isAlreadyNext = true;
				}
			}
			catch (XmlPullParserException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			gueltig = new AusGueltig.Build().setGueltigPs(
					Integer.parseInt(attributes.get("ID")))
					.setGueltigText(attributes.get("Text"))
					.setBitfeld(bitfeld)
					.setVdvServer(vdvServer)
					.build();
		}
		return gueltig;
	}

	public AusSFFTag getSFFT() throws ParseException
	{
		if (currentTag.getTagName().equals("SFFT"))
		{
			Map<String, String> attributes = currentTag.getAttributes();
			// valueOf throws for an Art value that is not an Art constant.
			return new AusSFFTag.Build().setBundeslandPs(
					Integer.parseInt(attributes.get("Land")))
					.setSfftVon(ESMFormat.parse(attributes.get("Von")))
					.setSftBis(ESMFormat.parse(attributes.get("Bis")))
					.setArt(AusSFFTag.Art.valueOf(attributes.get("Art")))
					.setBez(attributes.get("Bez"))
					.build();
		}
		return null;
	}


	public Haltestelle getHaltestelle(String vdvServer) throws IOException, XmlPullParserException
	{
		Haltestelle haltestelle = null;
		Haltestelle.Build haltestelleBuilder = null;
		if (currentTag.getTagName().equals("Hst"))
		{
			// parseHst reads the Hst element itself; the loop then adds each following Hpkt to the
			// builder as a Haltepunkt.
			haltestelleBuilder = SyteriaHstInfoParser.parseHst(parser, vdvServer);
			currentTag = parser.nextTag();
			while (currentTag.getTagName().equals("Hpkt"))
			{
				haltestelleBuilder.addHaltepunkt(parseHpkt());
				lastTag = currentTag;
				currentTag = parser.nextTag();
			}
			// The first tag after the Hpkt run is classified here and kept for the next nextTag
			// through isAlreadyNext.
			setElementFromTagOrNext();
		}
		// Set even when the current tag was not Hst.
		isAlreadyNext = true;
		if (haltestelleBuilder != null)
			haltestelle = haltestelleBuilder.build();
		return haltestelle;
	}
	
	/**
	 * Reads only the attributes of the current Hpkt tag and does not move the cursor.
	 */
	private Haltepunkt parseHpkt()
	{
		Map<String, String> attributes = currentTag.getAttributes();
		return new Haltepunkt.Build().setHpktPs(Integer.parseInt(attributes.get("ID"))).setBezeichnung(
				attributes.get("Bez")).build();
	}

	/**
	 * Returns the builder unfinished, leaving build to the caller.
	 */
	public HLinie.Build getHLinie(String vdvServer)
	{
		HLinie.Build hlinie = null;
		if (currentTag.getTagName().equals("HLinie"))
		{
			Map<String, String> attributes = currentTag.getAttributes();
			hlinie = new HLinie.Build().setHliniePs(Integer.parseInt(attributes.get("ID")))
					.setHlinieNr(attributes.get("Nr"))
					.setBezeichnung(attributes.get("Bez"))
					.setVdvServer(vdvServer);
		}
		return hlinie;
	}

	public Epoche getEpoche(String vdvServer) throws ParseException
	{
		Epoche epoche = null;
		if (currentTag.getTagName().equals("FahrplanEpoche"))
		{
			epoche = SyteriaTarifEpocheInfoParser.parseEpoche(currentTag, vdvServer).build();
			// After an epoch the element class is cleared, so getCurrentElementClass reports null
			// until the next nextTag.
			currentElementClass = null;
		}
		return epoche;
	}

	public Linie getLinie(String vdvServer)
	{
		Linie linie = null;
		if (currentTag.getTagName().equals("Linie"))
		{
			Map<String, String> attributes = currentTag.getAttributes();
			linie = new Linie.Build().setLiniePs(Integer.parseInt(attributes.get("ID")))
					.setNr(attributes.get("Nr"))
					.setVdvServer(vdvServer)
					.build();
		}
		return linie;
	}

	/**
	 * linie must not be null when the cursor is on a Fahrt, since its vdvServer and LiniePs are
	 * copied into the AusFahrt.
	 */
	public AusFahrt getFahrt(Linie linie) throws ParseException
	{
		AusFahrt fahrt = null;
		if (currentTag.getTagName().equals("Fahrt"))
		{
			Map<String, String> attribs = currentTag.getAttributes();
			fahrt = new AusFahrt.Build().setFahrtPs(
					Integer.parseInt(attribs.get("ID")))
					.setAbZeit(attribs.get("Ab"))
					.setFahrtArt(FahrtArt.getZweigFor(attribs.get("Art")))
					.setGueltigPs(Integer.parseInt(attribs.get("Gueltig")))
					.setAnm(Integer.parseInt(attribs.get("Anm")))
					.setAnmAbs(Integer.parseInt(attribs.get("Abs")))
					.setBezeichnung(attribs.get("Bez"))
					.setVdvServer(linie.getVdvServer())
					.setLiniePs(linie.getLiniePs())
					.build();
		}
		return fahrt;
	}

	public Class<?> getCurrentElementClass()
	{
		return currentElementClass;
	}

	public AusKursverlauf getKursVerlauf(String vdvServer) throws IOException,
			XmlPullParserException, ParseException
	{
		AusKursverlauf.Build kursverlaufBuilder = null;
		AusKursverlauf kursverlauf = null;
		if (currentTag.getTagName().equals("LinieKurs"))
		{
			kursverlaufBuilder = new AusKursverlauf.Build();
			currentTag = parser.nextTag();
			// matches on a plain name is an exact comparison, so only Kurs tags are collected.
			while (currentTag.getTagName().matches("Kurs"))
			{
				Map<String, String> attribs = currentTag.getAttributes();
				// Each Kurs attribute is read by its letter: K, L and H as integers, Z through
				// ESMFormat.parse and B through XmlIntToBool.
				AusKursverlauf.KursElement kursElement = new AusKursverlauf.KursElementBuild()
				.setKorridorPs(Integer.parseInt(attribs.get("K")))
				.setEa(AusKursverlauf.EA.getValueOf(attribs.get("EA")))
				.setZeit(ESMFormat.parse(attribs.get("Z")))
				.setLaengeInM(Integer.parseInt(attribs.get("L")))
				.setHaltepunktPs(Integer.parseInt(attribs.get("H")))
				.setBedarfshalt(parser.XmlIntToBool(attribs.get("B")))
				.setVdvServer(vdvServer)
				.build();
				kursverlaufBuilder.add(kursElement);
				currentTag = parser.nextTag();
			}
			// As in getHaltestelle, the tag that ends the Kurs run is classified and kept for the
			// next nextTag.
			isAlreadyNext = true;
			setElementFromTagOrNext();
		}
		if (kursverlaufBuilder != null)
			kursverlauf = kursverlaufBuilder.build();
		return kursverlauf;
	}
}
