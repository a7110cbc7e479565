/*
 * Static helpers that turn XML bodies into raw HTTP request text for ESM, along with a response
 * header builder and a first message body. Every buildTelegrammWithHeader overload runs the same
 * steps: turn line breaks into CRLF and insert one between adjacent tags, reject any charset other
 * than ISO-8859-1, compute Content-Length from the encoded bytes, then prepend the request line
 * and the Host, User-Agent, Content-Type and Content-Length headers. The short overloads take the
 * charset from SyteriaFactory and the User-Agent from ESMInit's version string. checkRequest is
 * the only instance method.
 */
package de.syteria.utils.http;

import de.syteria.utils.enums.HttpStatusCode;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.log.SyteriaLogger;

import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlSerializer;

public class ESMHttpSpecs {

	/**
	 * Set when the class loads, so SyteriaFactory must be ready before ESMHttpSpecs is first used.
	 */
	private final static String mTAG = SyteriaFactory.getInstance().TAG() + "_ESMHttpSpecs";
	
	/**
	 * Any failure here, including a null device id from ESMInit, is caught and logged, and the
	 * partially written output is returned.
	 */
	public static String createErsteMeldung() {
		XmlSerializer  serializer = SyteriaFactory.getInstance().getXmlSerializer();
		StringWriter writer = new StringWriter();
		try{		
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", null);
			// neue XML-Elemente
			ESMFehler.writeElementString(serializer, "Befehl", "Zeit");
			ESMFehler.writeElementString(serializer, "Rechner_ID", ESMInit.getInstance().getGeraeteID().toString());
			
			serializer.endDocument();
		} catch (Exception ex) {
			SyteriaLogger.getLogger().d(mTAG, "Fehler in createErsteMeldung\n" + ex.getMessage());
		}
		return ESMFehler.removeXmlEncoding(writer.toString());
	}

	/**
	 * Protokoll, Content-Type, Charset und User-Agent werden auf Standard-Werte gesetzt
	 * @param method
	 * @param target
	 * @param host
	 * @param port
	 * @param xml
	 */
	public static String buildTelegrammWithHeader(String method, String target, String host, int port, String xml) {
		// Takes its charset from SyteriaFactory, so this throws IllegalArgumentException unless that
		// charset is ISO-8859-1.
		return buildTelegrammWithHeader(method, target, "HTTP/1.1", host, port, "text/xml",
				SyteriaFactory.getInstance().getCharset(), ESMInit.getInstance().getVersionStr(), xml);
	}
	
	

	public static String buildTelegrammWithHeader(String method, String target, String protocol, String host,
			int port, String contentType, Charset charset, String gapID, String xml) {
		// Turns the port into text, for example 8080 becomes "8080", and reuses the String
		// overload.
		return buildTelegrammWithHeader(method, target, protocol, host, ""+port, contentType, charset, gapID, xml);
	}
	
	

	/**
	 * Zeilenumbrüche werden auf CRLF vereinheitlicht, zwischen Tags wird ein Umbruch eingefügt.
	 * Charset muss ISO-8859-1 sein.
	 */
	public static String buildTelegrammWithHeader(String method, String target, String protocol, String host, 
			String port, String contentType, Charset charset, String gapID, String xml) {
		String sendbuff = xml;
		// A marker stands in for each break so that tag splitting and trimming can work on one
		// token; for example, "<a><b/></a>\n" becomes "<a>\r\n<b/>\r\n</a>", with the trailing
		// break removed. xml must be non-null.
		sendbuff= sendbuff.replace("\r\n", ">EinLineBreak<").replace("\n", ">EinLineBreak<");
		sendbuff= sendbuff.replace("><", ">>EinLineBreak<<");
		// Only one trailing marker is removed; earlier breaks stay in place.
		sendbuff = sendbuff.replaceAll(">EinLineBreak<$", "");
		sendbuff= sendbuff.replaceAll(">EinLineBreak<", "\r\n");
		// The check runs after the body has been reshaped, so a wrong charset still fails before
		// any header is built.
		if(!StandardCharsets.ISO_8859_1.equals(charset)) {
			throw new IllegalArgumentException("Charset bei ESM muss iso-8859-1 sein!");
		}
		// In ISO-8859-1 each character encodes to one byte, so the length equals the character
		// count of the normalized body.
		int contentLength = sendbuff.getBytes(charset).length;
		StringBuilder sb = new StringBuilder();
		sb.append(method).append(" ").append(target).append(" ").append(protocol);
		sb.append("\r\n").append("Host: ").append(host).append(":").append(port);
		sb.append("\r\n").append("User-Agent: ").append(gapID);
		sb.append("\r\n").append("Content-Type: ").append(contentType).append("; Charset=").append(charset.name());
		sb.append("\r\n").append("Content-Length: ").append(contentLength);
		// The empty line separates the headers from the body, as HTTP requires.
		sb.append("\r\n\r\n").append(sendbuff);
		return sb.toString();
	}
	
	

	/**
	 * @param protocol
	 * @param statusCode
	 * @param errormsg
	 * @param resource
	 * @param typ
	 * @param ServerVersion
	 * @param length
	 */
	public static String createResponseHeader(String protocol, HttpStatusCode statusCode, String errormsg, String resource,
			String typ, String ServerVersion, long length) {
		// Builds only the header block, which ends in a blank line; the caller must send exactly
		// length body bytes after it.
		StringBuilder sb = new StringBuilder();
		// The status line carries the numeric code, the enum's text and then " - errormsg".
		sb.append(protocol).append(" ").append(statusCode.getCode()).append(" ").append(statusCode.toString());
		sb.append(" - ").append(errormsg);
		sb.append("\r\n").append("Server: ").append(ServerVersion);
		sb.append("\r\n").append("ETag: ").append(resource);
		sb.append("\r\n").append("Content-Type: ").append(typ);
		sb.append("\r\n").append("Content-Length: ").append(length);
		sb.append("\r\n\r\n");
		return sb.toString();
	}

	/**
	 * wie oben, nur wird der Port als String übergeben
	 * 
	 * @param method
	 * @param target
	 * @param host
	 * @param port
	 * @param xml
	 */
	public static String buildTelegrammWithHeader(String method, String target,  String host, String port,
			String xml) {
		// Repeats the steps of the full overload with fixed defaults: HTTP/1.1, text/xml, the
		// charset from SyteriaFactory and ESMInit's version string as User-Agent.
		String sendbuff = xml;
		String protocol="HTTP/1.1";
		Charset charset = SyteriaFactory.getInstance().getCharset();
		String contentType = "text/xml";
		String gapID = ESMInit.getInstance().getVersionStr();
		
		sendbuff= sendbuff.replace("\r\n", ">EinLineBreak<").replace("\n", ">EinLineBreak<");
		sendbuff= sendbuff.replace("><", ">>EinLineBreak<<");
		sendbuff = sendbuff.replaceAll(">EinLineBreak<$", "");
		sendbuff= sendbuff.replaceAll(">EinLineBreak<", "\r\n");
		if(!StandardCharsets.ISO_8859_1.equals(charset)) {
			throw new IllegalArgumentException("Charset bei ESM muss iso-8859-1 sein!");
		}
		int contentLength = sendbuff.getBytes(charset).length;
		StringBuilder sb = new StringBuilder();
		sb.append(method).append(" ").append(target).append(" ").append(protocol);
		sb.append("\r\n").append("Host: ").append(host).append(":").append(port);
		sb.append("\r\n").append("User-Agent: ").append(gapID);
		sb.append("\r\n").append("Content-Type: ").append(contentType).append("; Charset=").append(charset.name());
		sb.append("\r\n").append("Content-Length: ").append(contentLength);
		sb.append("\r\n\r\n").append(sendbuff);
		return sb.toString();
	}
	
	
	
	
	
	
	
	
	public ResponseObject checkRequest(String Data, StringBuilder errormsg) {
		// Uses a new pruefer for each call, so checks do not share state with one another.
		ResponseObjectPruefer pruefer = getResponseObjectPruefer();
		
        pruefer.checkRequest(Data, errormsg);
        
        // Returns whatever the pruefer's checkRequest left in its data field.
        return pruefer.data;
	}

	/**
	 * kapselt diese Klasse
	 */
	protected ResponseObjectPruefer getResponseObjectPruefer() {
		// Subclasses can override this to supply a different pruefer for checkRequest.
		return new ResponseObjectPruefer();
	}
	
}
