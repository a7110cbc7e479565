/*
 * Holds everything known about one received HTTP response: header data kept in a HeaderData
 * object, the body text, the raw response text, an optional error object and the result of the
 * formal XML check. ResponseObjectPruefer in the same package writes the protected fields directly
 * while it analyses the response. Callers only read them through the getters. Header getters
 * delegate to head, so they only give meaningful values once the header analysis has filled it.
 * Error getters tolerate a missing error object and return 0, null or "" instead.
 */
package de.syteria.utils.http;

import de.syteria.utils.enums.FehlerEnum;
import de.syteria.utils.enums.HttpXmlErgebnisEnum;

import java.nio.charset.Charset;
import java.util.Calendar;

/**
 * Diese Klasse stellt alle Datenfelder zur Verfuegung, die fuer eine saubere Pruefung und ggf.
 * Weiterverarbeitung der Response benoetigt werden. 
 */
public class ResponseObject 
{
	/**
	 * Only assigned through ResponseObjectPruefer.setId.
	 */
	protected  int                 id;
	/**
	 * Replaced by a new calendar each time checkRequest sees a complete header. The formal check
	 * then moves this same instance's time in place, for example to "now" for an octet-stream
	 * body.
	 */
	protected  Calendar            responseZst;
	protected  boolean             complete; // wird true, wenn der Inhalt der Response vollstaendig empfangen wurde.
	/**
	 * Written only through ResponseObjectPruefer.setDone and handed to the header analyser as a
	 * flag.
	 */
	protected  boolean             done;
	/**
	 * Null means no error is recorded. The error getters below map that case to 0, null or ""
	 * rather than throwing.
	 */
	protected  ESMFehlerObject     fehler 				= null;
	/**
	 * Starts as "" from the constructor. findFirstTagName fills it lazily while it is null or
	 * blank.
	 */
	protected  String 			   firstTagName 	        = null;
	/**
	 * The header analyser created by ResponseObjectPruefer writes into this very instance, so
	 * replacing it would cut the analyser off from this response.
	 */
	protected  HeaderData          head		         	= new HeaderData();
	protected  Exception           exception            = null;
	/**
	 * Starts as notok. It only changes through the formal check in ResponseObjectPruefer or its
	 * setFormalePruefung setter.
	 */
	protected  HttpXmlErgebnisEnum xmlFormalePruefung   = HttpXmlErgebnisEnum.notok;
	       
	/**
	 * Set at the end of checkRequest to the response text, which may include a repaired body.
	 */
	protected  CharSequence        fullResponseString   = "";
	protected  RequestObject       request 				= new RequestObject("");
	/**
	 * Text after the first blank line. It may be shortened and closed by checkRequest, or replaced
	 * by an error's user text.
	 */
	protected  String              content              = "";
	/**
	 * Stays null unless setRequestString finds a valid device id as the second '/' segment of the
	 * request.
	 */
	protected  String              empfaenger           = null;

	public ResponseObject() {
		firstTagName = "";
	}
	
	public String getFirstTagName() {return firstTagName;}
	
	public Exception getException() {return exception;}
	public Calendar getResponseZst() 
	{
		return responseZst;
	}

	public int getId() 
	{
		return id;
	}

	public boolean isComplete() {return complete;} 
	public boolean isHeaderComplete() {return head.isHeaderComplete();}
	public boolean isDone() {return done;}

	public CharSequence getFullResponseString() {return fullResponseString;}
	public RequestObject getRequest() {return request;}

	public MessageTyp getMessageTyp() {return head.getMessageTyp();}
	public String getHeader() {return head.getFullHeader();}
	public String getContent() {return content;}

	public int getFehlernummer() {return fehler == null ? 0 : fehler.getFehlernummer();}
	public String getFehlerAnwendung() {return fehler == null ? null : fehler.getFehlerAnwendung();}
	public String getFehlerKlasse() {return fehler == null ? null : fehler.getFehlerKlasse();}
	public String getFehlerMethode() {return fehler == null ? null : fehler.getFehlerMethode();}
	public ESMFehlerObject getFehlerObjekt() {return fehler;}
	public Calendar getFehlerZeit() {return fehler == null ? null : fehler.getFehlerZeit();}
	/**
	 * Picks the first text that is non-null and non-empty, in the order fehlerText, then
	 * fehlerAnwenderText. Otherwise it falls back to fehlerAdminText, which can itself be null or
	 * empty. Example: text "" and user text "X" gives "X".
	 */
	public String getFehlerText() { 
		if(fehler == null)
			return "";
		String result = (fehler.getFehlerText()!=null && !fehler.getFehlerText().isEmpty() ? fehler.getFehlerText(): 
					    (fehler.getFehlerAnwenderText()!=null && !fehler.getFehlerAnwenderText().isEmpty() ? fehler.getFehlerAnwenderText(): 
						fehler.getFehlerAdminText()));
		return result;
	}
	public String getFehlerAdminText() { return fehler == null ? "" : fehler.getFehlerAdminText();}
	public String getFehlerAnwenderText() { return fehler == null ? "" : fehler.getFehlerAnwenderText();}
	public FehlerEnum getFehler() {return fehler == null ? null : fehler.getFehler();}

	public String getHttpVersion() {return head.getHttpVersion();}
	public int getHttpStatusCode() {return head.getHttpStatusCode();}
	public String getReasonPhrase() {return head.getReasonPhrase();}

	public String getMethode() {return head.getMethode();}
	public String getPath() {return head.getPath();}
	
	public int getContentLength() {return head.getContentLength();}
	public String getHost() {return head.getHost();}
	public String getSender() {return head.getSender();}
	public String getEmpfaenger() {return empfaenger;}
	public Charset getCharset() {return head.getCharset();}
	public String getContentType() 	{return head.getContentType();}
	public String getProductName() 	{return head.getProductName();}
	public String getProductVersion() {return head.getProductVersion();}
	
	/**
	 * Folds in the same twelve fields that equals compares, leaving out exception in both. 1231
	 * and 1237 are the values Boolean.hashCode uses for true and false.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (complete ? 1231 : 1237);
		result = prime * result + ((content == null) ? 0 : content.hashCode());
		result = prime * result + (done ? 1231 : 1237);
		result = prime * result + ((empfaenger == null) ? 0 : empfaenger.hashCode());
		result = prime * result + ((fehler == null) ? 0 : fehler.hashCode());
		result = prime * result + ((firstTagName == null) ? 0 : firstTagName.hashCode());
		result = prime * result + ((fullResponseString == null) ? 0 : fullResponseString.hashCode());
		result = prime * result + ((head == null) ? 0 : head.hashCode());
		result = prime * result + id;
		result = prime * result + ((request == null) ? 0 : request.hashCode());
		result = prime * result + ((responseZst == null) ? 0 : responseZst.hashCode());
		result = prime * result + ((xmlFormalePruefung == null) ? 0 : xmlFormalePruefung.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ResponseObject other = (ResponseObject) obj;
		if (complete != other.complete)
			return false;
		if (content == null) {
			if (other.content != null)
				return false;
		} else if (!content.equals(other.content))
			return false;
		if (done != other.done)
			return false;
		if (empfaenger == null) {
			if (other.empfaenger != null)
				return false;
		} else if (!empfaenger.equals(other.empfaenger))
			return false;
		if (fehler == null) {
			if (other.fehler != null)
				return false;
		} else if (!fehler.equals(other.fehler))
			return false;
		if (firstTagName == null) {
			if (other.firstTagName != null)
				return false;
		} else if (!firstTagName.equals(other.firstTagName))
			return false;
		if (fullResponseString == null) {
			if (other.fullResponseString != null)
				return false;
		} else if (!fullResponseString.equals(other.fullResponseString))
			return false;
		if (head == null) {
			if (other.head != null)
				return false;
		} else if (!head.equals(other.head))
			return false;
		if (id != other.id)
			return false;
		if (request == null) {
			if (other.request != null)
				return false;
		} else if (!request.equals(other.request))
			return false;
		if (responseZst == null) {
			if (other.responseZst != null)
				return false;
		} else if (!responseZst.equals(other.responseZst))
			return false;
		if (xmlFormalePruefung != other.xmlFormalePruefung)
			return false;
		return true;
	}

	/**
	 * Adds the error section only when the status is not 200 or the formal check is not ok. A
	 * missing error object prints as " null" on the same line.
	 */
	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder();
		sb.append(head);
		sb.append("; FirstTag=").append(firstTagName);
		sb.append("; FormalePrüfung=").append(xmlFormalePruefung);
		
		if(!isHttpStatusOK() || getFormalePruefungErgebnis() != HttpXmlErgebnisEnum.ok)
		{
			sb.append("; Fehler:"); 
			if(fehler != null)
				sb.append("\n");
			else
				sb.append(" ");
			sb.append(fehler);
		}
		return sb.toString();
	}

	/**
	 * Only exactly 200 counts as OK. Other 2xx codes return false.
	 */
	public boolean isHttpStatusOK() {return head.getHttpStatusCode() == 200; }
	public HttpXmlErgebnisEnum getFormalePruefungErgebnis()  {return getXmlFormalePruefung();}
	public HttpXmlErgebnisEnum getXmlFormalePruefung() 
	{
		return xmlFormalePruefung;
	}
}
