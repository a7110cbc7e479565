/*
 * Builds ESM XML telegrams with the XmlSerializer from SyteriaFactory and passes each result
 * through ESMFehler.removeXmlEncoding. xmlTelegrammHTTP wraps the optional data in an element
 * named after the request type and then hands the body to ESMHttpSpecs.buildTelegrammWithHeader,
 * which prepends an HTTP POST header. xmlIDZst writes one element with optional ID and Zst
 * attributes. Subclasses supply only the log tag through getMTag.
 */
package de.syteria.utils.http;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.AnfrageTyp;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.xml.SyteriaVDVXML;

import java.io.StringWriter;
import java.util.Calendar;

import org.xmlpull.v1.XmlSerializer;

public abstract class AbstractEsmService implements ESMService {
	
	@Override
	public String xmlTelegrammHTTP(AnfrageTyp typ, String data, String userAgent, String gerID, String targetID, String targetIP, int targetPort) {
		String xml;
		// The path uses typ.toString() while the XML element uses typ.name(); for targetID "7" the
		// path is "/7/" followed by the type text.
		String target = "/" + targetID + "/" + typ.toString();
		XmlSerializer serializer = SyteriaFactory.getInstance().getXmlSerializer();
		StringWriter writer = new StringWriter();
		try{		
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", null);
			serializer.startTag(null, typ.name());
			// Sender ID entspricht der GeräteID!
			serializer.attribute(null, "Sender", gerID);
			if(data != null && data.length() > 0) {
				SyteriaVDVXML.XmlWriteNode(serializer, data);
			}
			serializer.endTag(null, typ.name());
			serializer.endDocument();
		} catch (Exception ex) {
			// Errors are logged and no telegram is built; null is returned.
			SyteriaLogger.getLogger().d(getMTag(), "Fehler in xmlTelegrammHTTP\n" + ex.getMessage());
			return null;
		}
		String body = ESMFehler.removeXmlEncoding(writer.toString());
		// This call is outside the try, so a charset other than ISO-8859-1 throws
		// IllegalArgumentException to the caller instead of returning null.
		xml = ESMHttpSpecs.buildTelegrammWithHeader("POST", target, "HTTP/1.1", targetIP, targetPort, "text/xml", 
				SyteriaFactory.getInstance().getCharset(), userAgent, body);
		return xml;
	}	

	@Override
	public String xmlIDZst(String tag, int id, Calendar zeit) {
		XmlSerializer serializer = SyteriaFactory.getInstance().getXmlSerializer();
		StringWriter writer = new StringWriter();
		try{		
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", null);
			serializer.startTag(null, tag);
			// An id of 0 or below omits the ID attribute entirely.
			if(id > 0) {
				serializer.attribute(null, "ID", ""+id);
			}
			serializer.attribute(null, "Zst", ESMFormat.vdvZeit(zeit));
			serializer.endTag(null, tag);
			serializer.endDocument();
		} catch (Exception ex) {
			// Unlike xmlTelegrammHTTP, a failure here is only logged, and whatever had been
			// written so far is still returned.
			SyteriaLogger.getLogger().d(getMTag(), "Fehler in xmlIDZst\n" + ex.getMessage());
		}
		return ESMFehler.removeXmlEncoding(writer.toString());
	}

	protected abstract String getMTag();
}
