/*
 * Checks a raw HTTP response text and records the outcome in one shared ResponseObject. The text
 * builds up in fullResponseString. checkRequest has HttpHeaderAnalyser parse the header into
 * data.head until it is complete. It then splits off the body, compares it with Content-Length and
 * may close a truncated XML body. Finally it runs the formal check, which sets the error object
 * and the XML result. checkRequest(String, ...) replaces the buffer and resets the analyser before
 * checking. checkRequest(StringBuilder) works on whatever the buffer holds, so it can be called
 * again as more text arrives. addDummyHeader builds a synthetic error response that has the same
 * shape as a real one.
 */
package de.syteria.utils.http;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.AnfrageTyp;
import de.syteria.utils.enums.FehlerEnum;
import de.syteria.utils.enums.HttpXmlErgebnisEnum;
import de.syteria.utils.enums.SocketFehler;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GeraeteId;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.vbhelper.ByRefInteger;
import de.syteria.utils.vbhelper.ByRefString;
import de.syteria.utils.xml.VdvXmlHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Klasse zur Pruefung von HTTP-Antworten
 * - Pruefung der Vollstaendigkeit der Antwortdaten
 * - Formale Pruefung der XML-Antwort und Ermittlung der Fehlerdaten
 */
public class ResponseObjectPruefer 
{
  public final static int DUMMY_FEHLERNUMMER = 2108;
  /**
   * The single result object that every check mutates and that checkRequest returns.
   */
  ResponseObject data;
  HttpHeaderAnalyser headAnalyzer;
  /**
   * Scratch result of the header/body split. Both checkRequest and getCurrentContent overwrite it.
   */
  private String[] tmpParts;
  /**
   * Raw response text. It is public, so callers may append to it before calling
   * checkRequest(StringBuilder).
   */
  public StringBuilder fullResponseString;
  
  public ResponseObjectPruefer() {
    this(new ResponseObject());
  }
  
  public ResponseObjectPruefer(ResponseObject data){
    this.data = data;
    // Binds the analyser to data.head so its results land directly in the returned object.
    this.headAnalyzer = new HttpHeaderAnalyser(this.data.head);
    this.fullResponseString = new StringBuilder();
  }
  
  public void setDone(boolean value) {this.data.done = value;}
 
  public ResponseObject checkRequest(String fullResponseString, StringBuilder meldung) 
  {
	  // Clearing the buffer and the analyser makes the header get parsed again from the new text
	  // rather than kept from an earlier call.
	  this.fullResponseString.setLength(0);
	  this.fullResponseString.append(fullResponseString);
	  headAnalyzer.reset();
	  checkRequest(meldung);
	  return data;
  }
  
  public void checkRequest(StringBuilder meldung) 
  {
  	boolean berichtVollstaendig = false;
  	// Reset on every call, so complete is true only if this pass reaches a complete body.
  	data.complete = false;
    
    // Mindestlaenge pruefen
    if(fullResponseString.length() < 50) {
    	headAnalyzer.reset();
    	return;
    }
    // Working copy of the text. It is rebuilt if the body gets repaired below, and stored into
    // data at the end.
    String dummy = fullResponseString.toString();
    	
    // 1.Teil Header analysieren
    if(data.head.isHeaderComplete() == false){
    	headAnalyzer.checkHeaderComplete(dummy, data.isDone());
    	if(data.head.getMessageTyp() == MessageTyp.NonHttp) { data.content  = ""; }
    }
    
    if(data.head.isHeaderComplete())
    {
      ByRefInteger errorNumber = new ByRefInteger(-1);
      XmlPullParser xmlParser = SyteriaFactory.getInstance().getXmlPullParser();
      data.responseZst = ESMFormat.defaultMinTime(); 
      // 2.Teil Prüfung des Inhalts
      // Check ob die Nachricht lang genug ist
      int messageLength = data.head.getContentLength();
      // A declared length of 0 marks the response complete without splitting the body. The formal
      // check then sees whatever content data already holds. This return also skips storing the
      // response text.
      if (messageLength == 0)
      {
        data.complete = true;
        data.xmlFormalePruefung = formalePruefungAntwort(this, data.responseZst, meldung, errorNumber);
        return;
      }
      // Everything after the first blank line becomes content. A message without a body resets
      // the header analysis.
      tmpParts = dummy.split("\r\n\r\n", 2);
      if (tmpParts.length <= 1 || tmpParts[1].isEmpty()){ 
    	data.content  = ""; 
		headAnalyzer.reset();
        return;
      }
      data.content  = tmpParts[1];
      
      // Complete when the body has at least as many characters as Content-Length declares.
      berichtVollstaendig = messageLength <= data.content.length();

      // Repair of a short body. With length 100 and first tag "Foo", correction is "</Foo>" (6
      // chars). A 97-char body is cut to 94 chars plus "</Foo>". A 90-char body fails 94 < 90 and
      // stays incomplete. A body that already contains the closing tag counts as complete whatever
      // its length.
      if(berichtVollstaendig == false){
    	String correction = "</"+findFirstTagName(this.data)+">";
    	if(data.content .contains(correction) == false){
    		if(messageLength - correction.length() < data.content .length()){
			data.content  = data.content .substring(0,messageLength - correction.length()) + correction;
			dummy = tmpParts[0] + "\r\n\r\n" + data.content;
			berichtVollstaendig = true;
    		}
    	}else{
    		berichtVollstaendig = true;
    	}
      }
    
      // A negative declared length also lands here, because 0 returned earlier. The error carries
      // number 411 and both lengths.
      if (messageLength <= 0 || berichtVollstaendig == false)
      {
        data.fehler=new ESMFehlerObject.Build()
        		.fehler(FehlerEnum.DatenUnvollstaendig)
        		.fehlerAnwenderText("Telegramm unvollständig")
        		.fehlerAdminText("Angegebene Länge in Header: ".concat(String.valueOf(messageLength)).concat("; Content Länge=").concat(String.valueOf(data.content.length())))
        		.fehlernummer(411)
                .fehlerText("Angegebene Länge in Header: ".concat(String.valueOf(messageLength)).concat("; Content Länge=").concat(String.valueOf(data.content.length())))
        		.build();
      }
      else
      {
        // Formale Prüfung der Antwort
        data.complete=true;
        data.xmlFormalePruefung = formalePruefungAntwort( this, data.responseZst, meldung, errorNumber);
        // Clears the parser's input. A failure only gets logged and does not change the check
        // result.
        try {xmlParser.setInput(null);}
        catch (XmlPullParserException e) {
            SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1,getClass(),"checkRequest", ESMProtokoll.Kenn.PROG,"Fehler in checkRequest!",ESMProtokoll.Typ.FEHLER,e);
        }
      }
    }
    // Reached only on paths without an early return.
    data.fullResponseString = dummy;
  }

  /**
   * Gives notok unless the response is an HTTP response with status 200. The content type must
   * then be either application/octet-stream (ok, timestamp set to now) or text/xml. In the XML
   * case the result comes from parsing the confirmation element. Failures record a number in
   * errorNumber and text in fehlerProt. The non-200 branch, the confirmation branch and the
   * exception path also change data's fehler, content or exception.
   */
  private HttpXmlErgebnisEnum formalePruefungAntwort(ResponseObjectPruefer antwort,Calendar realTime,StringBuilder fehlerProt,ByRefInteger errorNumber) {
	  String funktionName = this.getClass().getSimpleName();
	    String h = "Funktionsstart";
	    // Default result that every failure path returns.
	    HttpXmlErgebnisEnum lEinze=HttpXmlErgebnisEnum.notok; // Vorbelegung mit NOK 
	    ByRefInteger lErgebnis=new ByRefInteger(lEinze.getIndex()); // Vorbelegung mit NOK
	    // realTime is data.responseZst, so this changes the response's timestamp in place.
	    realTime.setTime(ESMFormat.defaultMinTime().getTime());
	    // Vorbelegungen
	    errorNumber.setValue(0);
	    ByRefString warnText=new ByRefString("");
	    
	    try { // Hauptprüfungen
	      if (antwort.data.getMessageTyp() != MessageTyp.HttpResponse)
	      {
	        // Dies kann auftreten, wenn die Antwort des Servers nicht HTTP-konform ist.
	    	antwort.setContentType("unknown");
	        errorNumber.setValue(400);
	    	h="keine HTTP-Response";
	        fehlerProt.append(ESMFehler.write(funktionName, "formalePruefungAntwort", FehlerEnum.BadRequest.toString(),h,h,Integer.valueOf(errorNumber.getValue())));
	        return lEinze;
	      }
	      h="HTTP-Response";
	      if (antwort.data.getHttpStatusCode() != 200)
	      {
	        errorNumber.setValue(antwort.data.getHttpStatusCode());
	        h=antwort.data.getReasonPhrase();
	        fehlerProt.setLength(0);
	        // A body that already holds an ESMFehler text is passed on unchanged. Any other body
	        // is wrapped into a new HTTP error entry.
	        if(antwort.data.getContent().contains("ESMFehler") == true){
	        	fehlerProt.append(antwort.data.getContent());
	        }else{
	        	fehlerProt.append(ESMFehler.write(funktionName, "formalePruefungAntwort", SocketFehler.Exception.name(),"","HTTP-Fehler " + h + "(" + antwort.data.getContent() + ")",errorNumber));
	        }
	    	antwort.data.fehler = new ESMFehlerObject.Build()
	    			.fehlerAnwenderText(ESMFehler.returnAnwenderText(fehlerProt))
	                .fehlerAdminText(ESMFehler.returnAdminText(fehlerProt))
	    			.fehlernummer(errorNumber.getValue())
	    			.fehler(ESMFehler.returnFehlerEnum(fehlerProt))
	    			.build();
	    	// The body is replaced by the user text taken from the error log.
	    	antwort.data.content = ESMFehler.returnAnwenderText(fehlerProt);
	    	return lEinze;
	      }
	      h="StatusCode=200";
	      // Compares the whole lowercased content type, so it must equal exactly "text/xml" to
	      // reach the XML checks.
	      if(antwort.data.getContentType().toLowerCase(ESMInit.LOCALE).equals("text/xml") == false){
	    	  if(antwort.data.getContentType().toLowerCase(ESMInit.LOCALE).equals("application/octet-stream")){
	    		  errorNumber.setValue(0);
	        	  realTime.setTime(new Date());
	    	      return HttpXmlErgebnisEnum.ok;
	    	  }
	    	  // Other content types return notok without setting an error object.
	    	  return lEinze;
	      }
	      // Antwort muss einen XML-Inhalt besitzen
	      if (antwort.data.getContent().length() <= 0) {
	          errorNumber.setValue(400);
	          h="Antwort leer";
	          fehlerProt.append(ESMFehler.write(funktionName, "formalePruefungAntwort", FehlerEnum.BadRequest.toString(),h,h,errorNumber));
	          return lEinze;
	      }
	      // A plain substring test on the body, made before any XML parsing.
	      if (antwort.data.content.contains("Bestaetigung") == true)
	      {
	        String content = antwort.data.getContent();
	        // Parse-Service für die VDV-Bestätigung
	        xmlLeseVDVBestaetigung(content,realTime,lErgebnis,errorNumber,warnText,fehlerProt);
	        // ersten Tag-Namen der Antwort ermitteln
	        findFirstTagName(antwort.data);
	      }else{
	        errorNumber.setValue(400);
	        h="Kein Bestätigungselement";
	        fehlerProt.setLength(0);
	        warnText.setValue("Antwortfehler Kein Bestätigungselement");
	        fehlerProt.append(ESMFehler.write(funktionName, "formalePruefungAntwort", SocketFehler.BadRequest.name(),"" , warnText.toString(), errorNumber));
	      }
	      // Ergebnis der Pruefung uebernehmen
	      antwort.data.fehler = new ESMFehlerObject.Build()
	    		  .fehlernummer(errorNumber.getValue())
	    		  .fehlerText(warnText.getValue())
	    		  .fehlerAnwenderText(warnText.getValue())
	    		  .build();
	      return HttpXmlErgebnisEnum.byIndex(lErgebnis.getValue());
	    }catch (Exception e) {
	      // Any exception in the checks gives number 500. The message and stack trace go into the
	      // log text, and the exception is kept in data.
	      errorNumber.setValue(500);
	      StringWriter writer = new StringWriter();
	      PrintWriter printWriter = new PrintWriter(writer);
	      writer.append(e.getLocalizedMessage()+"\n");
	      e.printStackTrace(printWriter);
	        fehlerProt.setLength(0);
	        antwort.data.exception = e;
	        fehlerProt.append(ESMFehler.write(funktionName, "formalePruefungAntwort", SocketFehler.Exception.name(), writer.toString(),"Systemfehler: " + h,errorNumber));
	        antwort.data.content = ESMFehler.returnAnwenderText(fehlerProt);
	        antwort.data.xmlFormalePruefung = lEinze;
	        return lEinze;
	    }
  }
    
	/**
	 * Returns null for null data. Content without '>' leaves the cached value untouched. If the
	 * pattern finds no match, replaceAll returns the content unchanged and that whole text becomes
	 * the cached name.
	 */
	static String findFirstTagName(ResponseObject data) 
	{
		if(data == null)
			return null;
		
		if (data.content != null && (data.firstTagName == null || data.firstTagName.trim().isEmpty()))
		{
			if (data.content.contains(">")) {
				try {
					// Because of (?s), .* also spans line breaks, so the text before the match, the
					// match and everything after it is replaced by the captured name. "<Foo><Bar/></Foo>" gives "Foo".
					// The result is cached in firstTagName and only computed while that is null or
					// blank.
					data.firstTagName = data.content.replaceAll("(?s)^.*?<(\\w+?)[ |>].*", "$1");
				} catch (Exception e) {
					// A failed replacement is only logged, and the previous firstTagName value is
					// returned.
					SyteriaLogger.getLogger().w(SyteriaFactory.getInstance().TAG()+"_ResponseObjectPruefer",
							"Konnte XmlTag nicht identifizieren! Content:\n"+data.content, e);
				}
			}
		}
		return data.firstTagName;
	}

	/**
	 * The analyser writes the value into data.head.
	 */
	protected void setContentType(String contentType) {
		headAnalyzer.setContentType(contentType);
	}
	
	/**
	 * Liest die VDV-Bestaetigung aus dem XML-Inhalt mit Hilfe von {@link VdvXmlHelper}.
	 */
	 public SocketFehler xmlLeseVDVBestaetigung(String xml ,Calendar pRealTime,
			 ByRefInteger pFehlernummer,ByRefInteger intExkl,ByRefString text,StringBuilder pFullLogTextDurchpostiMTyp) 
	 {
		 // A new helper is created for each call. Its return value and the by-reference arguments
		 // carry the parse result back.
		 VdvXmlHelper helper = new VdvXmlHelper();
		 return helper.xmlLeseVDVBestaetigung(xml, pRealTime, pFehlernummer, intExkl, text, pFullLogTextDurchpostiMTyp);
	 }
	 
	
    /**
     * Stellt dem Telegramm einen HTTP-Dummy-Header voran
     * (510 bei {@link FehlerEnum#NO_Service}, sonst 502).
     * @param art Der Anfragetyp
     * @param telegramm Das Telegramm als String
     * @param pfehlernummer Der Fehler, der den Statuscode bestimmt
     * @return Das gebaute HTTP-Telegramm
     */
    public static String addDummyHeader(AnfrageTyp art,String telegramm,FehlerEnum pfehlernummer) {
        // Content-Length is the telegram's character count, e.g. "<A/>" gives 4. The result can
        // therefore pass through checkRequest like a received response.
        return  
            (pfehlernummer==FehlerEnum.NO_Service ?
                  "HTTP/1.1 510 - NO Service\r\n"+
                  "Server: " + ESMInit.getInstance().getVersionStr() + "\r\n"+
                  "ETag: /"+ESMInit.getInstance().getGeraeteID()+"/"+art.toString()+"\r\n" : 
              "HTTP/1.1 502 - BadGateway\r\n"+
              "Server: " + ESMInit.getInstance().getVersionStr() + "\r\n"+
              "ETag: /"+ESMInit.getInstance().getGeraeteID()+"/"+art.toString()+"\r\n") + 
            "Content-Type: text/xml; Charset=iso-8859-1\r\n"+
            "Content-Length: "+telegramm.length()+ "\r\n"+ "\r\n"+
            telegramm;
    }

	/**
	 * Reads the raw buffer rather than data.content, so it returns the body before any repair. It
	 * returns "" until the header is complete or when there is no blank line.
	 */
	public String getCurrentContent() 
	{
		if(data.isHeaderComplete())
		{
			tmpParts = fullResponseString.toString().split("\r\n\r\n", 2);
			// Everything after the first blank line is the content.
			if (tmpParts.length == 2)
				return tmpParts[1];
		}
		return "";
	}

	/**
	 * httpText must have at least 50 characters, because substring(0, 50) throws on shorter text.
	 * For "POST /ABC/x ..." the second '/' segment, "ABC", becomes the recipient if it is a valid
	 * device id.
	 */
	public void setRequestString(String httpText) {
		data.request = new RequestObject(httpText);
		String[] parts = httpText.substring(0, 50).split("/");
		if (parts.length > 1 && new GeraeteId(parts[1]).isValid())
			data.empfaenger = parts[1];
	}
	
	public void setException(Exception e) {data.exception = e;}
	public ResponseObject getData() {return data;}
	
	@Override
	public String toString() {return fullResponseString.toString(); }
	public int getFehlernummer() {return data.getFehlernummer();}
	/**
	 * Overrides whatever result the formal check stored.
	 */
	public void setFormalePruefung(HttpXmlErgebnisEnum pruefung) {this.data.xmlFormalePruefung = pruefung;}
	public void setId(int id) {this.data.id = id;}
	public void setFehler(ESMFehlerObject fehlerObjekt) {this.data.fehler = fehlerObjekt;}
}
