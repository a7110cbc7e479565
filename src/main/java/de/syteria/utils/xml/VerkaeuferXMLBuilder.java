/*
 * Writes one Verkaeufer element per seller, with number, PIN and a timestamp, into the base
 * class's serializer. getXml and toString return the text written so far.
 */
package de.syteria.utils.xml;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.esmobjects.Verkaeufer;

import java.io.IOException;
import java.util.Calendar;

import org.xmlpull.v1.XmlSerializer;

public final class VerkaeuferXMLBuilder extends SyteriaAbstractXmlBuilder<Verkaeufer> {

	
	private static final String TAG_VERKAEUFER = "Verkaeufer";
	
	private static final String ATTR_NR = "Nr";
	private static final String ATTR_PIN = "Pin";
	private static final String ATTR_ZST = "Zst";
	
	public VerkaeuferXMLBuilder(final XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException{
		super(serializer);
	}

	@Override
	public void addDataObject(final Verkaeufer verkaeufer) throws IllegalArgumentException, IllegalStateException, IOException {
		
		serializer.startTag(null, TAG_VERKAEUFER);
		
		serializer.attribute(null, ATTR_NR, String.valueOf(verkaeufer.getVerkaeuferNummer()));
		serializer.attribute(null, ATTR_PIN, String.valueOf( verkaeufer.getVerkaeuferPin()));
		
		// Zst is the logout time unless that Calendar equals ESMFormat.defaultMinTime(), in which
		// case the login time is used. Calendar.equals also compares settings such as the time
		// zone, so only an exact match switches to the login time.
		Calendar c = verkaeufer.getVerkaeuferAuthAbm();
		if( c.equals( ESMFormat.defaultMinTime() ) ){
			c = verkaeufer.getVerkaeuferAuthAnm();
		}
		
		serializer.attribute(null, ATTR_ZST, ESMFormat.vdvZeit( c ) );
		
		serializer.endTag(null, TAG_VERKAEUFER);
		
	}

	@Override
	public String getXml() throws IllegalArgumentException, IllegalStateException, IOException {
		return super.getXml();
	}

	@Override
	public String toString() {
		// The flush makes buffered output reach the writer before it is read. A flush failure is
		// only printed.
		try {
			serializer.flush();
		} catch ( final IOException e) {
			e.printStackTrace();
		}
		return writer.toString();
	}

}
