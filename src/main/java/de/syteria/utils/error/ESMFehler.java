/*
 * Builds and reads a small XML error record: an ESMFehler root holding Fehler elements with Zeit,
 * Nr, Anwendung, Klasse and Methode attributes and AdminText, AnwenderText and Enum children. The
 * write and createXML variants all funnel into the seven-argument createXML. It copies the first
 * Fehler of the text already in the caller's StringBuilder ahead of a new Fehler, then replaces
 * the builder's content with the result, so the builder carries the error chain from call to call.
 * The return methods and getFehlerAttributes parse that text back with an XmlPullParser from
 * SyteriaFactory, and each extracts one piece. Most failures are logged to the shared protocol
 * rather than thrown.
 */
package de.syteria.utils.error;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.enums.FehlerEnum;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.log.ESMProtokoll.Kenn;
import de.syteria.utils.log.ESMProtokoll.Stufe;
import de.syteria.utils.log.ESMProtokoll.Typ;
import de.syteria.utils.vbhelper.ByRefInteger;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds only static members apart from getFehlerAttributes2, which is reached through a throwaway
 * instance created in getFehlerAttributes.
 */
public class ESMFehler
{
	// Konstanten für XML-Tags Attributnamen usw.
	private static final String myXmlTag_Admin = "AdminText";
	private static final String myXmlTag_Anwender = "AnwenderText";
	private static final String myXmlTag_Enum = "Enum";

	/**
	 * These are attribute names on each Fehler element, while the child tag names above also serve
	 * as map keys in returnFehlerStack, so one map carries both attributes and child texts.
	 */
	private static final String myXmlAttr_Nr = "Nr";
	/**
	 * Used as the element name of each error entry, not as an attribute: it names the start and
	 * end tags when writing and is the match target when parsing.
	 */
	private static final String myXmlAttr_Stack = "Fehler";
	private static final String myXmlAttr_Zeit = "Zeit";
	private static final String myXmlAttr_Anwendung = "Anwendung";
	private static final String myXmlAttr_Klasse = "Klasse";
	private static final String myXmlAttr_Methode = "Methode";

	/**
	 * Fetched once when the class loads, so SyteriaFactory must be ready before ESMFehler is first
	 * used.
	 */
	private static final ESMProtokoll _protokoll = SyteriaFactory.getInstance().getProtokoll();

	/**
	 * The enum text is DbFehlerEnum.Exception's name and the detail text is the exception's
	 * localized message; starting from an empty stack, the result holds just this one Fehler
	 * entry.
	 */
	public static String write(String p_klasse, String p_methode, Exception e, String useranzeige, int p_nr)
	{
		return write(p_klasse, p_methode, DbFehlerEnum.Exception.name(), e.getLocalizedMessage(), useranzeige, p_nr);
	}

	/**
	 * Starts with an empty builder, so createXML finds no previous error and produces a document
	 * with a single Fehler, returned as text.
	 */
	public static String write(String p_klasse, String p_methode, String p_enumtext, String p_detailtext, String p_userText, Integer p_nr)
	{
		StringBuilder output = new StringBuilder();
		createXML(p_klasse, p_methode, p_enumtext, p_detailtext, p_userText, p_nr, output);
		return output.toString();
	}

	/**
	 * The builder is both input and output: its current text, if any, is read as the previous
	 * error and afterwards replaced by the new document. Each stage has its own try block, so a
	 * failure in one step still lets later steps run, and a step whose text cannot be written
	 * restarts the document with placeholder text.
	 */
	public static void createXML(String p_klasse, String p_methode, String p_enumtext, String p_detailtext, String p_userText, Integer p_nr,
				StringBuilder vorfehlerStack)
	{
		SyteriaLogger logger = SyteriaLogger.getLogger();
		final String TAG = SyteriaFactory.getInstance().TAG() + "_ESMFehler";
		// Taken once so the normal path and every restart path stamp the same time.
		Calendar zeit = Calendar.getInstance();
		XmlSerializer xmlSerializer = SyteriaFactory.getInstance().getXmlSerializer();
		StringWriter stringWriter = new StringWriter();
		try
		{
			xmlSerializer.setOutput(stringWriter);
			xmlSerializer.startDocument("UTF-8", null);
			xmlSerializer.startTag(null, "ESMFehler");
		}
		catch (IOException e)
		{
			// A failure here is only logged; writing continues on the same serializer.
			logger.e(TAG, e.toString());
			_protokoll.write(Stufe.IMMER, ESMFehler.class, "createXML", Kenn.PROG, "Fehler beim Start des Dokuments.", e);
		}
		try
		{
			// ersten Fehler aus vorfehlerStack herausparsen
			if (vorfehlerStack.length() > 0)
			{
				// The map holds the first Fehler's attributes plus its three child texts. Only
				// that first entry is carried over, so the result holds at most two Fehler
				// elements: the copied earlier one, followed by the new one.
				Map<String, String> attr = returnFehlerStack(vorfehlerStack);
				if (attr.size() != 0)
				{
					// The copied entry is rewritten through schreibeFehlerTag and closed here,
					// before the new entry opens.
					schreibeFehlerTag(xmlSerializer, attr.get(myXmlAttr_Zeit), attr.get(myXmlAttr_Nr), attr.get(myXmlAttr_Anwendung),
								attr.get(myXmlAttr_Klasse), attr.get(myXmlAttr_Methode));
					writeElementString(xmlSerializer, myXmlTag_Admin, attr.get(myXmlTag_Admin));
					writeElementString(xmlSerializer, myXmlTag_Anwender, attr.get(myXmlTag_Anwender));
					writeElementString(xmlSerializer, myXmlTag_Enum, attr.get(myXmlTag_Enum));
					// erzeugen des schließenden XML-Tags
					xmlSerializer.endTag(null, myXmlAttr_Stack);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while copying the earlier entry throws away the partial output and
			// starts over on a new writer, so the earlier entry is dropped but the new one is
			// still written.
			xmlSerializer = SyteriaFactory.getInstance().getXmlSerializer();
			stringWriter = new StringWriter();
			try
			{
				xmlSerializer.setOutput(stringWriter);
				xmlSerializer.startDocument(null, null);
				xmlSerializer.startTag(null, "ESMFehler");
			}
			catch (IOException ex)
			{
				logger.e(TAG, ex.toString());
				_protokoll.write(Stufe.IMMER, ESMFehler.class, "createXML", Kenn.PROG, "Fehler beim Schreiben ESMFehler.", ex);
			}
		}
		try
		{
			// Opens the new Fehler element with a timestamp from ESMFormat.esmZeitDe; its closing
			// tag is written only at the end, after the three children.
			schreibeFehlerTag(xmlSerializer, ESMFormat.esmZeitDe(zeit), p_nr.toString(), "Anwendung", p_klasse, p_methode);
		}
		catch (Exception e)
		{
			logger.e(TAG, e.toString());
			_protokoll.write(Stufe.IMMER, ESMFehler.class, "createXML", Kenn.PROG, "Fehler bei schreibeFehlerTag.", e);
		}
		try
		{
			// writeElementString wraps serializer errors in RuntimeException, which is how a
			// failed admin text reaches this catch.
			writeElementString(xmlSerializer, myXmlTag_Admin, p_detailtext);
		}
		catch (Exception e)
		{
			// Restarts with a fresh document and a placeholder admin text so the output stays
			// well-formed; any copied earlier entry is lost on this path.
			xmlSerializer = SyteriaFactory.getInstance().getXmlSerializer();
			stringWriter = new StringWriter();
			try
			{
				xmlSerializer.setOutput(stringWriter);
				xmlSerializer.startDocument(null, null);
				xmlSerializer.startTag(null, "ESMFehler");
				schreibeFehlerTag(xmlSerializer, ESMFormat.esmZeitDe(zeit), p_nr.toString(), "Anwendung", p_klasse, p_methode);
				writeElementString(xmlSerializer, myXmlTag_Admin, "Fehler aufgrund nicht darstellbarer Zeichen!");
			}
			catch (Exception ex)
			{
				logger.e(TAG, ex.toString());
				_protokoll.write(Stufe.IMMER, ESMFehler.class, "createXML", Kenn.PROG, "Fehler beim Fehlerhandling adminText.", ex);
			}
		}
		try
		{
			writeElementString(xmlSerializer, myXmlTag_Anwender, p_userText);
		}
		catch (Exception e)
		{
			// Restarting here rewrites both the admin and the user text as placeholders, because
			// the admin text already written lived in the discarded writer.
			xmlSerializer = SyteriaFactory.getInstance().getXmlSerializer();
			stringWriter = new StringWriter();
			try
			{
				xmlSerializer.setOutput(stringWriter);
				xmlSerializer.startDocument(null, null);
				xmlSerializer.startTag(null, "ESMFehler");
				schreibeFehlerTag(xmlSerializer, ESMFormat.esmZeitDe(zeit), p_nr.toString(), "Anwendung", p_klasse, p_methode);
				writeElementString(xmlSerializer, myXmlTag_Admin, "Fehler aufgrund nicht darstellbarer Zeichen!");
				writeElementString(xmlSerializer, myXmlTag_Anwender, "Fehler Binärdaten!");
			}
			catch (Exception ex)
			{
				logger.e(TAG, ex.toString());
				_protokoll.write(Stufe.IMMER, ESMFehler.class, "createXML", Kenn.PROG, "Fehler beim Fehlerhandling anwenderText.", ex);
			}
		}
		try
		{
			// The enum text goes last, then the Fehler and ESMFehler elements are closed. Only
			// IOException is caught here, so a RuntimeException from writing the enum text leaves
			// createXML before the caller's builder is updated.
			writeElementString(xmlSerializer, myXmlTag_Enum, p_enumtext);
			xmlSerializer.endTag(null, "Fehler");
			xmlSerializer.endTag(null, "ESMFehler");
			xmlSerializer.endDocument();
		}
		catch (IOException e)
		{
			logger.e(TAG, e.toString());
			_protokoll.write(Stufe.IMMER, ESMFehler.class, "createXML", Kenn.PROG, "Fehler beim Beenden des Dokuments", e);
		}
		// Stripping the declaration makes the stored text start at the ESMFehler element; the
		// builder is cleared before appending so it holds only the new document.
		String output = removeXmlEncoding(stringWriter.toString());
		vorfehlerStack.setLength(0);
		vorfehlerStack.append(output);
	}

	/**
	 * Reads only the first Fehler element of the given text into one map: its attributes plus the
	 * AdminText, AnwenderText and Enum contents keyed by tag name. Returns null when the text has
	 * no Fehler element or the parser fails before reaching one.
	 */
	private static Map<String, String> returnFehlerStack(StringBuilder fehlerXml)
	{
		XmlPullParser xmlPullParser = SyteriaFactory.getInstance().getXmlPullParser();
		Map<String, String> attr = null;
		Boolean firstError = false;
		try
		{
			xmlPullParser.setInput(new StringReader(fehlerXml.toString()));
			int eventType;
			do
			{
				eventType = xmlPullParser.next();
				if (eventType == XmlPullParser.END_DOCUMENT)
				{
					// Dokumentenende
					break;
				}
				// Once the first Fehler has closed, later events are still read up to the document
				// end but ignored.
				if (!firstError)
				{
					switch (eventType)
					{
						case XmlPullParser.START_TAG:
							if (xmlPullParser.getName().equals(myXmlAttr_Stack))
							{
								attr = getAttributes(xmlPullParser);
							}
							else if (xmlPullParser.getName().equals(myXmlTag_Admin))
							{
								// nextText consumes the element's text together with its end tag.
								attr.put(myXmlTag_Admin, xmlPullParser.nextText());
							}
							else if (xmlPullParser.getName().equals(myXmlTag_Anwender))
							{
								attr.put(myXmlTag_Anwender, xmlPullParser.nextText());
							}
							else if (xmlPullParser.getName().equals(myXmlTag_Enum))
							{
								attr.put(myXmlTag_Enum, xmlPullParser.nextText());
							}
							break;
						case XmlPullParser.END_TAG:
							// erstes Fehler Tag schließt
							if (xmlPullParser.getName().equals(myXmlAttr_Stack))
							{
								firstError = true;
								break;
							}
							break;
						default:
							break;
					}
				}

			}
			while (true);
		}
		catch (XmlPullParserException e)
		{
			_protokoll.write(Stufe.IMMER, ESMFehler.class, "returnFehlerStack", Kenn.PROG, "Fehler in returnFehlerStack!", Typ.FEHLER, e);
		}
		catch (IOException e)
		{
			_protokoll.write(Stufe.IMMER, ESMFehler.class, "returnFehlerStack", Kenn.PROG, "Fehler in returnFehlerStack!", Typ.FEHLER, e);
		}
		finally
		{
			if (xmlPullParser != null)
			{
				try
				{
					// Clearing the input drops the reader from the parser in both the success and
					// the error case.
					xmlPullParser.setInput(null);
				}
				catch (XmlPullParserException e)
				{
					_protokoll.write(Stufe.IMMER, ESMFehler.class, "returnFehlerStack", Kenn.PROG, "Fehler in returnFehlerStack!", Typ.FEHLER, e);
				}
			}
		}
		return attr;
	}

	/**
	 * Opens a Fehler element with its five attributes and leaves it open, so the caller must write
	 * the children and the matching end tag. The flush pushes pending output into the writer.
	 */
	private static void schreibeFehlerTag(XmlSerializer xml, String zeit, String stNr, String anwendung, String klasse, String methode) throws Exception
	{

		xml.startTag(null, "Fehler");
		xml.attribute(null, myXmlAttr_Zeit, zeit);
		xml.attribute(null, myXmlAttr_Nr, stNr.toString());
		xml.attribute(null, myXmlAttr_Anwendung, "DIEanwendung");
		xml.attribute(null, myXmlAttr_Klasse, klasse);
		xml.attribute(null, myXmlAttr_Methode, methode);

		xml.flush();
	}

	/**
	 * Writes one element with text content; any serializer error is rethrown as RuntimeException
	 * so createXML's catch blocks can switch to their restart paths.
	 */
	public static void writeElementString(XmlSerializer serializer, String tagname, String value)
	{
		try
		{
			serializer.startTag(null, tagname);
			serializer.text(value);
			serializer.endTag(null, tagname);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Removes an XML declaration, so a text beginning "<?xml ... ?><ESMFehler>" keeps only the
	 * part from "<ESMFehler>" on. The pattern is greedy and the dot does not cross line breaks, so
	 * it removes everything from "<?xml" to the last "?>" on that line.
	 */
	public static String removeXmlEncoding(String xml)
	{
		return xml.replaceAll("<\\?xml.*\\?>", "");
	}

	/**
	 * Copies the current start tag's attributes into a map keyed by attribute name, so Nr, Zeit
	 * and the others can be looked up by name. Meant to be called while the parser sits on a start
	 * tag.
	 */
	public static Map<String, String> getAttributes(XmlPullParser xmlPullParser)
	{
		int numberOfAttributes = xmlPullParser.getAttributeCount();
		Map<String, String> attr = new HashMap<String, String>(numberOfAttributes);
		// hat KnotenObjekt Attribute
		if (numberOfAttributes != -1)
		{
			// A failure reading one attribute is logged and skipped, so the remaining attributes
			// still land in the map.
			for (int i = 0; i < numberOfAttributes; i++)
			{
				try
				{
					attr.put(xmlPullParser.getAttributeName(i), xmlPullParser.getAttributeValue(i));
				}
				catch (Exception e)
				{
					_protokoll.write(Stufe.IMMER, ESMFehler.class, "getAttributes", Kenn.PROG, "Fehler beim kartieren der Attribute. ", e);
				}
			}
		}
		// keine Attribute gefunden
		else
		{
			attr.put("Attribute", "keine Attribute gefunden");
		}
		return attr;
	}

	/**
	 * Reads the current value of the ByRefInteger and never writes back to it.
	 */
	public static String write(String p_klasse, String p_methode, String p_enumtext, String p_detailtext, String p_userText, ByRefInteger nr)
	{
		return write(p_klasse, p_methode, p_enumtext, p_detailtext, p_userText, Integer.valueOf(nr.getValue()));
	}

	/**
	 * Same as createXML: the result is left in errorStack rather than returned.
	 */
	public static void write(String p_klasse, String p_methode, String p_enumtext, String p_detailtext, String p_userText, Integer nr,
				StringBuilder errorStack)
	{
		ESMFehler.createXML(p_klasse, p_methode, p_enumtext, p_detailtext, p_userText, nr, errorStack);
	}

	/**
	 * Turns the stored document into readable text with one line per Fehler element, joined by
	 * newlines, e.g. "<time>: Fehler 5 in Funktion Foo.bar=detail , UserInfo=hinweis". The header
	 * values come from getFehlerAttributes, which reads the first Fehler. Returns "" on empty
	 * input or on any read or parse error.
	 */
	public static String returnAdminText(StringBuilder adminText)
	{
		if (adminText.length() == 0)
		{
			return "";
		}
		// Ausgabe-StringBuilder anlegen
		StringBuilder ausgabe = new StringBuilder();
		EsmFehlerAttributes fehlerAtr = getFehlerAttributes(adminText);
		XmlPullParser xmlPullParser = SyteriaFactory.getInstance().getXmlPullParser();
		try
		{
			xmlPullParser.setInput(new StringReader(adminText.toString()));
			int eventType;
			int cnt = 0;
			do
			{
				try
				{
					eventType = xmlPullParser.next();
					// Dokumentenende
					if (eventType == XmlPullParser.END_DOCUMENT)
					{
						break;
					}
					switch (eventType)
					{
						case XmlPullParser.START_TAG:
							// Ausgabe
							if (xmlPullParser.getName().equals(myXmlAttr_Stack))
							{
								// cnt records whose text comes next: 1 after AdminText, 2 after
								// AnwenderText, 0 otherwise, so Enum text is skipped.
								cnt = 0;
								if (ausgabe.length() > 0)
								{
									ausgabe.append("\n");
								}
								// Füge notwendige Informationen zusammen
								if (fehlerAtr != null)
								{
									ausgabe.append(ESMFormat.esmZeit(fehlerAtr.getZeit()) + ": ");
									ausgabe.append("Fehler " + fehlerAtr.getNr());
									ausgabe.append(" in Funktion " + fehlerAtr.getKlasse());
									ausgabe.append("." + fehlerAtr.getMethode());
								}
							}
							else if (xmlPullParser.getName().equals(myXmlTag_Admin))
							{
								cnt = 1;
							}
							else if (xmlPullParser.getName().equals(myXmlTag_Anwender))
							{
								cnt = 2;
							}
							break;
						case XmlPullParser.TEXT:
							switch (cnt)
							{
								case 1:
									ausgabe.append("=" + xmlPullParser.getText());
									break;
								case 2:
									// Fehlertext als DetailFehlerInfo benutzen
									ausgabe.append(" , UserInfo=" + xmlPullParser.getText());
									break;
							}
							// nach jedem Text wieder zurücksetzen
							cnt = 0;
						default:
							break;
					}
				}
				catch (IOException ex)
				{
					SyteriaFactory.getInstance().getProtokoll().write(Stufe.IMMER, ESMFehler.class, "returnAdminText", Kenn.PROG, "XML-Fehler in returnAdminText!",
								Typ.FEHLER, ex);
					// A read error empties the partial result, so callers get "" rather than a
					// half-built line.
					ausgabe.setLength(0);
					break;
				}
			}
			while (true);
		}
		catch (XmlPullParserException e)
		{
			_protokoll.write(Stufe.IMMER, ESMFehler.class, "returnAdminText", Kenn.PROG, "XML-Parser-Fehler in returnAdminText! " + adminText, Typ.FEHLER, e);
			ausgabe.setLength(0);
		}
		finally
		{
			if (xmlPullParser != null)
			{
				try
				{
					xmlPullParser.setInput(null);
				}
				catch (XmlPullParserException e)
				{
					_protokoll.write(Stufe.IMMER, ESMFehler.class, "returnAdminText", Kenn.PROG, "Fehler in returnAdminText!", Typ.FEHLER, e);
				}
			}
		}
		return ausgabe.toString();
	}

	/**
	 * Parsed header of one Fehler element; its fields are set only by getFehlerAttributes2, and
	 * there are no setters.
	 */
	public static class EsmFehlerAttributes
	{
		private Calendar zeit;
		private int nr;
		private String anwendung;
		private String klasse;
		private String methode;

		public Calendar getZeit()
		{
			return zeit;
		}

		public int getNr()
		{
			return nr;
		}

		public String getAnwendung()
		{
			return anwendung;
		}

		public String getKlasse()
		{
			return klasse;
		}

		public String getMethode()
		{
			return methode;
		}
	}

	/**
	 * Creates a throwaway instance only to call the instance method getFehlerAttributes2.
	 */
	public static EsmFehlerAttributes getFehlerAttributes(StringBuilder esmfehler)
	{
		return new ESMFehler().getFehlerAttributes2(esmfehler);
	}

	/**
	 * Returns the attributes of the first Fehler element and stops there. Returns null for empty
	 * input, for text without a Fehler element, or on a parser error. An unparseable time falls
	 * back to ESMFormat.defaultMinTime, while a non-numeric Nr throws NumberFormatException out of
	 * this method.
	 */
	public EsmFehlerAttributes getFehlerAttributes2(StringBuilder esmfehler)
	{
		EsmFehlerAttributes result = null;
		if (esmfehler.length() > 0)
		{
			XmlPullParser xmlPullParser = SyteriaFactory.getInstance().getXmlPullParser();
			try
			{
				xmlPullParser.setInput(new StringReader(esmfehler.toString()));
				try
				{
					while (true)
					{
						int eventType = xmlPullParser.next();
						if (eventType == XmlPullParser.END_DOCUMENT)
						{
							break;
						}
						switch (eventType)
						{
							case XmlPullParser.START_TAG:
								// erster Fehler
								if (xmlPullParser.getName().equals(myXmlAttr_Stack))
								{
									Map<String, String> attr = getAttributes(xmlPullParser);
									result = new EsmFehlerAttributes();
									result.anwendung = attr.get(myXmlAttr_Anwendung);
									result.klasse = attr.get(myXmlAttr_Klasse);
									result.methode = attr.get(myXmlAttr_Methode);
									result.nr = Integer.parseInt(attr.get(myXmlAttr_Nr));
									try
									{
										result.zeit = ESMFormat.parse(attr.get(myXmlAttr_Zeit));
									}
									catch (ParseException e)
									{
										result.zeit = ESMFormat.defaultMinTime();
									}
									return result;
								}
								break;
							default:
								break;
						}
					}
				}
				catch (IOException e)
				{
					_protokoll.write(Stufe.LEVEL2, this.getClass(), "getFehlerAttributes2", Kenn.PROG, "IO-Fehler beim Lesen der Fehler-Attribute", e);
				}
			}
			catch (XmlPullParserException e)
			{
				_protokoll.write(Stufe.LEVEL2, this.getClass(), "getFehlerAttributes2", Kenn.PROG, "XML-Parser-Fehler beim Lesen der Fehler-Attribute", e);
			}
		}
		return result;
	}

	/**
	 * Returns the text of the first AnwenderText element, which after createXML's stacking is the
	 * earliest entry's user text. Returns "" on empty or unreadable input, and parse errors are
	 * not logged.
	 */
	public static String returnAnwenderText(StringBuilder adminText)
	{
		if (adminText.length() == 0)
		{
			return "";
		}
		Boolean userFehlerText = false;
		XmlPullParser xmlPullParser = SyteriaFactory.getInstance().getXmlPullParser();
		try
		{
			xmlPullParser.setInput(new StringReader(adminText.toString()));
			int eventType;
			do
			{
				eventType = xmlPullParser.next();
				if (eventType == XmlPullParser.END_DOCUMENT)
				{
					// Dokumentenende
					break;
				}
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						if (xmlPullParser.getName().equals(myXmlTag_Anwender))
						{
							userFehlerText = true;
						}
						break;
					case XmlPullParser.TEXT:
						if (userFehlerText)
						{
							return xmlPullParser.getText();
						}
						break;
					default:
						break;
				}
			}
			while (true);
		}
		catch (XmlPullParserException e)
		{
			// nicht lesbar: kein Anwendertext
		}
		catch (IOException e)
		{
			// nicht lesbar: kein Anwendertext
		}
		finally
		{
			if (xmlPullParser != null)
			{
				try
				{
					xmlPullParser.setInput(null);
				}
				catch (XmlPullParserException e)
				{
					SyteriaFactory.getInstance().getProtokoll()
								.write(Stufe.LEVEL2, ESMFehler.class, "returnAdminText", Kenn.PROG, "Fehler in returnAdminText!", Typ.FEHLER, e);
				}
			}
		}
		return "";
	}

	/**
	 * Scans every Enum element and keeps the last text that names a FehlerEnum constant, so in a
	 * stacked document the newest entry's enum wins. Text that is not a constant name is ignored
	 * and an earlier match stays. Returns null on empty input or when nothing matches.
	 */
	public static FehlerEnum returnFehlerEnum(StringBuilder adminText)
	{
		if (adminText.length() == 0)
		{
			return null;
		}
		Boolean enumFound = false;
		XmlPullParser xmlPullParser = SyteriaFactory.getInstance().getXmlPullParser();
		FehlerEnum ret = null;
		try
		{
			xmlPullParser.setInput(new StringReader(adminText.toString()));
			try
			{
				while (true)
				{
					int eventType = xmlPullParser.next();
					if (eventType == XmlPullParser.END_DOCUMENT)
					{
						// Dokumentenende
						break;
					}
					switch (eventType)
					{
						case XmlPullParser.START_TAG:
							if (xmlPullParser.getName().equals(myXmlTag_Enum))
							{
								enumFound = true;
							}
							break;
						case XmlPullParser.TEXT:
							if (enumFound)
							{
								try
								{
									ret = FehlerEnum.valueOf(xmlPullParser.getText());
									enumFound = false;
								}
								catch (Exception e)
								{
									enumFound = false;
								}
							}
							break;
						default:
							break;
					}
				}
			}
			catch (IOException e)
			{
				_protokoll.write(Stufe.LEVEL2, ESMFehler.class, "returnFehlerEnum", Kenn.PROG, "IO-Fehler in returnFehlerEnum! ", Typ.FEHLER, e);
			}
		}
		catch (XmlPullParserException e)
		{
			_protokoll.write(Stufe.IMMER, ESMFehler.class, "returnFehlerEnum", Kenn.PROG, "Fehler in returnFehlerEnum! ", Typ.FEHLER, e);
		}
		finally
		{
			if (xmlPullParser != null)
			{
				try
				{
					xmlPullParser.setInput(null);
				}
				catch (XmlPullParserException e)
				{
					_protokoll.write(Stufe.IMMER, ESMFehler.class, "returnFehlerEnum", Kenn.PROG, "Fehler in returnFehlerEnum! ", Typ.FEHLER, e);
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the Nr of the first Fehler element, which is the earliest entry when stacked.
	 * Returns 0 for empty input, no Fehler element, a missing or non-numeric Nr, or a read error.
	 */
	public static Integer returnQuellNr(StringBuilder adminText)
	{
		if (adminText.length() == 0)
		{
			return 0;
		}
		XmlPullParser xmlPullParser = SyteriaFactory.getInstance().getXmlPullParser();
		try
		{
			xmlPullParser.setInput(new StringReader(adminText.toString()));
			try
			{
				while (true)
				{
					int eventType = xmlPullParser.next();
					if (eventType == XmlPullParser.END_DOCUMENT)
					{
						// Dokumentenende
						break;
					}
					else if (eventType == XmlPullParser.START_TAG)
					{
						if (xmlPullParser.getName().equals(myXmlAttr_Stack))
						{
							int i = 0;
							Map<String, String> attr = getAttributes(xmlPullParser);
							if (attr.size() != 0)
							{
								i = Integer.parseInt(attr.get(myXmlAttr_Nr));
							}
							return i;
						}
					}
				}
			}
			catch (NumberFormatException e)
			{
				SyteriaFactory.getInstance().getProtokoll()
							.write(Stufe.LEVEL2, ESMFehler.class, "returnAdminText", Kenn.PROG, "Fehler in returnAdminText!", Typ.FEHLER, e);
			}
			catch (IOException e)
			{
				SyteriaFactory.getInstance().getProtokoll()
							.write(Stufe.LEVEL2, ESMFehler.class, "returnAdminText", Kenn.PROG, "Fehler in returnAdminText!", Typ.FEHLER, e);
			}
		}
		catch (XmlPullParserException e)
		{
			SyteriaFactory.getInstance().getProtokoll()
						.write(Stufe.LEVEL2, ESMFehler.class, "returnAdminText", Kenn.PROG, "Fehler in returnAdminText!", Typ.FEHLER, e);
		}
		finally
		{
			if (xmlPullParser != null)
			{
				try
				{
					xmlPullParser.setInput(null);
				}
				catch (XmlPullParserException e)
				{
					SyteriaFactory.getInstance().getProtokoll()
								.write(Stufe.LEVEL2, ESMFehler.class, "returnAdminText", Kenn.PROG, "Fehler in returnAdminText!", Typ.FEHLER, e);
				}
			}
		}
		return 0;
	}

	/**
	 * Joins the Nr of every Fehler element in document order, e.g. entries with 5 and 12 give "5,
	 * 12".
	 */
	public static String returnNrListe(StringBuilder adminText)
	{
		if (adminText.length() == 0)
		{
			return "";
		}
		String ausgabe = "";
		XmlPullParser xmlPullParser = SyteriaFactory.getInstance().getXmlPullParser();
		try
		{
			xmlPullParser.setInput(new StringReader(adminText.toString()));
			int eventType;
			String nr = "";
			try
			{
				do
				{
					eventType = xmlPullParser.next();
					if (eventType == XmlPullParser.END_DOCUMENT)
					{
						// Dokumentenende
						break;
					}
					switch (eventType)
					{
						case XmlPullParser.START_TAG:
							// Ausgabe
							if (xmlPullParser.getName().equals(myXmlAttr_Stack))
							{
								Map<String, String> attr = getAttributes(xmlPullParser);
								if (attr.size() != 0)
								{
									if (nr.length() != 0)
									{
										nr = nr + ", ";
									}
									nr = nr + attr.get(myXmlAttr_Nr);
								}
							}
							break;
						default:
							break;
					}
				}
				while (true);
				// Assigned only after the loop reaches the document end, so a read error yields ""
				// instead of a partial list.
				ausgabe = nr;
			}
			catch (IOException e)
			{
				// nicht lesbar: Nummernliste bleibt leer
			}
		}
		catch (XmlPullParserException e)
		{
			// nicht lesbar: Nummernliste bleibt leer
		}
		finally
		{
			if (xmlPullParser != null)
			{
				try
				{
					xmlPullParser.setInput(null);
				}
				catch (XmlPullParserException e)
				{
					SyteriaFactory.getInstance().getProtokoll()
								.write(Stufe.LEVEL2, ESMFehler.class, "returnAdminText", Kenn.PROG, "Fehler in returnAdminText!", Typ.FEHLER, e);
				}
			}
		}
		return ausgabe;
	}

	/**
	 * The detail text is e.toString() followed on a new line by the protocol's stack trace, the
	 * user text is the localized message, and the number is fixed at 0.
	 */
	public static void createXML(String p_klasse, String p_methode, Exception e, StringBuilder errorStack)
	{
		ESMFehler.createXML(p_klasse, p_methode, FehlerEnum.Exception.toString(), e.toString() + "\n" + SyteriaFactory.getInstance().getProtokoll().getStacktrace(e),
					e.getLocalizedMessage(), 0, errorStack);
	}

	/**
	 * Matches the first stack frame whose class name starts with the first five characters of
	 * klasse's name. For "de.syteria.x.Foo" the prefix is "de.an". A class name shorter than five
	 * characters throws StringIndexOutOfBoundsException. Returns "" when no frame matches.
	 */
	public static String getRelevantStacktrace(Throwable e, Class<?> klasse)
	{
		// Returns at the first matching frame, so matching frames further down the trace are never
		// reported.
		for (int i = 0; i < e.getStackTrace().length; i++)
		{
			StackTraceElement ste = e.getStackTrace()[i];
			if (ste.getClassName().startsWith(klasse.getName().substring(0, 5)))
			{
				// Produces e.g. "--> Zeile: de.syteria.x.Foo.bar: Zeile 42"; StackTraceElement
				// reports a negative line number when none is available.
				return "--> Zeile: " + ste.getClassName() + "." + ste.getMethodName() + ": Zeile " + ste.getLineNumber();
			}
		}
		return "";
	}
}
