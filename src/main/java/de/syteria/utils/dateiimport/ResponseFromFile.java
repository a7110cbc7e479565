/*
 * Turns the text of a stored VDV reply into a checked ResponseObject as if it had come over HTTP.
 * The constructor reads all input, strips an 'Antwort(' prefix, adds an HTTP header when none with
 * Content-Length exists, normalises line breaks to CRLF and rewrites time values in the body
 * against a base time. It then validates the result with ResponseObjectPruefer against a request
 * built to fit it, and getResponse returns that result.
 */
package de.syteria.utils.dateiimport;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.enums.VDVCommonAnfrageTyp;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.fachdienst.VDVFachdienst;
import de.syteria.utils.http.ResponseObject;
import de.syteria.utils.http.ResponseObjectPruefer;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GeraeteId;
import de.lordatec.stringmanipulation.DateTimeReplacor;
import de.lordatec.stringmanipulation.ReplacementBusiness;
import de.lordatec.telegrammmanipulation.XmlAttributeReplacor;
import de.lordatec.telegrammmanipulation.XmlTagValueReplacor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.text.DateFormat;
import java.util.Calendar;

public class ResponseFromFile {

    public static final String HOLE_DATEN_FILE_NAME = "hole_daten.xml";
    private ResponseObject response;
    private Calendar _basisZeit;
    
    public ResponseFromFile(File file) throws IOException{
        this(file, ESMFormat.now());
    }

    public ResponseFromFile(File file, Calendar basisZeit) throws IOException {
        this(new FileReader(file), basisZeit);
    }

    public ResponseFromFile(Reader reader, Calendar basisZeit) throws IOException {
        // Cloned so that later changes to the caller's Calendar do not alter the base time used by
        // replaceZeiten.
        this._basisZeit = (Calendar) basisZeit.clone();
        BufferedReader buffReader = null;
        try {
            buffReader = new BufferedReader(reader);

            // aus dem Datei Input einen String machen
            int i;
            StringBuffer content = new StringBuffer();
            // Reads the whole input one character at a time, decoded by the Reader; FileReader
            // uses the platform default charset.
            while ((i = buffReader.read()) != -1) {
                content.append((char) i);
            }

            buffReader.close();

            String string = content.toString();
            // Drops a leading 'Antwort(' wrapper up to and including the first '='.
            if (string.startsWith("Antwort(")) {
                string = string.substring(string.indexOf('=') + 1);
            }
            // Must run before the line-break step, whose CRLF output gives the header the
            // blank-line separator that replaceZeiten splits on.
            string = ergaenzeHeaderGgf(string);

            string = replaceZeilenUmbrueche(string);
            string = replaceZeiten(string);

            response = insertRequest(new ResponseObjectPruefer(), string);
        } catch (IOException e) {
            throw e;
        } finally {
            // Streams schliessen
            if (buffReader != null) {
                buffReader.close();
            }
            if (reader != null) {
                reader.close();
            }
        }
    }

    private String ergaenzeHeaderGgf(String string) {

        // Case-insensitive, multi-line match for a Content-Length header followed by an empty
        // line; only then is the text taken to already have a header.
        String pattern = "(?is).*(content-length:\\s*\\d+\\s{0,2}\\n\\s*\\n).*";
        if (string.matches(pattern)) {
            return string;
        }
        // Otherwise a fixed 200 OK header is prepended whose Content-Length counts the characters
        // of the trimmed text, for example 120 for a 120-character body.
        return "HTTP/1.1 200 OK - OK\n"
                + "Server: SyteriaVDVWin/10.3.81\n" + "ETag: /HE-EWF--BOH003W/ast_DatenAbrufenAnfrage\n"
                + "Content-Type: text/xml; Charset=iso-8859-1\n" + "Content-Length: " + string.trim().length() + "\r\n\r\n" + string.trim();
    }

    private String replaceZeiten(final String string) {
        DateFormat vdvZeitFormat = ESMFormat.getVdvZeitFormat();
        DateTimeReplacor dtReplacor = new DateTimeReplacor(vdvZeitFormat,
                _basisZeit.getTime());

        XmlAttributeReplacor zstReplacor = new XmlAttributeReplacor("Zst", dtReplacor);
        XmlTagValueReplacor bbReplacor = new XmlTagValueReplacor("BestaetigenBis", dtReplacor);
        XmlTagValueReplacor zeiReplacor = new XmlTagValueReplacor("Einstiegszeit", dtReplacor);
        XmlTagValueReplacor zausReplacor = new XmlTagValueReplacor("Ausstiegszeit", dtReplacor);

        ReplacementBusiness rp = new ReplacementBusiness(zstReplacor);
        rp.add(bbReplacor);
        rp.add(zeiReplacor);
        rp.add(zausReplacor);

        // Splits at the first blank line; only the body gets its times rewritten, and the header
        // is kept as it is.
        String[] headerUrl = string.split("\r\n\r\n", 2);
        String remain = string;

        if (headerUrl.length > 1) {
            remain = rp.replace(headerUrl[1]);
        }
        return headerUrl[0] + "\r\n\r\n" + ESMFehler.removeXmlEncoding(remain).trim();
    }

    private String replaceZeilenUmbrueche(final String string) {
        String token = "\t>==Zeilenumbruch==<\n";
        // Turns every LF or CRLF into CRLF via a placeholder token, so "a LF b CRLF c" becomes "a
        // CRLF b CRLF c".
        return string.replaceAll("\\r?\\n", token).replace(token, "\r\n");
    }

    private ResponseObject insertRequest(ResponseObjectPruefer rp, String request) {

        // This first check only supplies the first tag name used to choose the request type.
        ResponseObject ro = rp.checkRequest(request, new StringBuilder());

        VDVCommonAnfrageTyp typ = VDVCommonAnfrageTyp.DatenAbrufenAnfrage;
        // A first tag made of "DatenAbrufe" followed only by letters, such as DatenAbrufenAntwort,
        // selects DatenAbrufenAnfrage; any other name selects AboAnfrage.
        VDVCommonAnfrageTyp anfrageTyp = ro.getFirstTagName().matches(VDVCommonAnfrageTyp.DatenAbrufenAnfrage.name().substring(0, 11) + "[a-zA-Z]*") ? typ : VDVCommonAnfrageTyp.AboAnfrage;

        // Verfallszeit: zwei Stunden ab jetzt
        Calendar verfallZst = ESMFormat.now();
        verfallZst.add(Calendar.HOUR, 2);

        GeraeteId gid = ESMInit.getInstance().getGeraeteID();

        // Always the first configured VDV server name.
        String vdvServerName = ESMInit.getInstance().getVDVServerNames()[0];
        rp.setRequestString(VDVFachdienst.VdvAboRequestBuilder()
                .setGeraeteId(gid).setClientGeraeteId(gid)
                .setVdvServer(vdvServerName)
                .setDienstKennung(DienstKennung.ast)
                .setAnfrageTyp(anfrageTyp)
                .setVerfallZst(verfallZst)
                .setAboId(1L)
                .setUnternehmerGeraeteId(ESMInit.getInstance().getMobileZentraleUnternehmerGeraeteId())
                .build()
                .getCompleteRequest());
        // Checked again now that the pruefer holds the built request; this result is the one
        // returned.
        ro = rp.checkRequest(request, new StringBuilder());

        return ro;
    }

    /**
     * @return the response
     */
    public ResponseObject getResponse() {
        return response;
    }
}
