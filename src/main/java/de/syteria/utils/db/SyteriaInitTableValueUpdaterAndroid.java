/*
 * Stores server configuration values in the local Init table. updateInitTable is the entry point:
 * it records the server in the vdvServer field and, for a complete response, runs
 * dbVerarbeiteConfigInfo, which reads that field. dbVerarbeiteConfigInfo checks the response's
 * formal XML result, has xmlLeseConfigInfo split the content into one outer-XML string per Init
 * element, parses each string with xmlLeseConfig into a Config, and saves each value through
 * GlobalDefinition with one shared timestamp. Outcomes go back to the caller through the two
 * ByRefBoolean arguments.
 */
package de.syteria.utils.db;

import de.syteria.utils.datetime.DatumFormat;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.HttpXmlErgebnisEnum;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.enums.XmlFehlerEnum;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.http.ResponseObject;
import de.syteria.utils.init.GlobalDefinition;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.vbhelper.ByRefBoolean;
import de.syteria.utils.xml.ESMXML;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Uses syteriaFactory, protokoll and msg from its base class; the methods here only read and pass
 * them on.
 */
public class SyteriaInitTableValueUpdaterAndroid extends AbstractSyteriaPersister {
    
    /**
     * Set by updateInitTable before processing; dbVerarbeiteConfigInfo has no server parameter and
     * uses whatever value this field holds.
     */
    private String vdvServer;
    
    /**
     *
     * @param vdvServer
     * @param httpResponsObject
     * @param configEmpfangen
     * @param fehlerBeiVerabeitung
     */
    public void updateInitTable (String vdvServer, final ResponseObject httpResponsObject, ByRefBoolean configEmpfangen, ByRefBoolean fehlerBeiVerabeitung){
        XmlFehlerEnum wertXFE;
        
        this.vdvServer = vdvServer;
        // An incomplete response is reported as an error without any parsing, and configEmpfangen
        // is not touched in that case.
        if (httpResponsObject.isComplete()){
            wertXFE = dbVerarbeiteConfigInfo(httpResponsObject, configEmpfangen);
            // Any result other than ok_keinFehler counts as an error, whether it is FehlerXML,
            // Exception or FehlerDB.
            if (wertXFE != XmlFehlerEnum.ok_keinFehler){
                fehlerBeiVerabeitung.setValue(Boolean.TRUE);
            }else{
                fehlerBeiVerabeitung.setValue(Boolean.FALSE);                
            }
        } else {
            fehlerBeiVerabeitung.setValue(Boolean.TRUE);
        } //if.
    }// updateInitTable()

    /**
     * Verarbeitet das slot.ResponsObject
     */
    protected XmlFehlerEnum dbVerarbeiteConfigInfo(ResponseObject responseObj, ByRefBoolean configEmpfangen){
        // The result starts as ok_keinFehler. Only a failed formal check, a split failure or a
        // failed save changes it. A parse error in a single entry only skips that entry.
        XmlFehlerEnum fehlerwert = XmlFehlerEnum.ok_keinFehler;
        // Filled by xmlLeseConfigInfo in document order, one outer-XML string per Init element.
        final List<String> listConfig = new ArrayList<String>();
        final String xml = responseObj.getContent();
        Config config;
        Calendar znAktualisierung;
        // One timestamp for the whole pass, so the cleanup UPDATE below can match exactly the rows
        // stamped during this call.
        znAktualisierung = ESMFormat.now();
        GlobalDefinition settings;
        String valueID;
        
        // Prüfen, ist im ResponsObject HttpXmlErgebnisEnum = ok, dann weiter.
        if(responseObj.getXmlFormalePruefung() != HttpXmlErgebnisEnum.ok){
            // Returning here leaves configEmpfangen unchanged, so the caller's initial value
            // stands.
            return XmlFehlerEnum.FehlerXML;
        }// if.
        
        // Hier wird das Config Telegramm aufgesplittet in 1 bis n Elemente.
        fehlerwert = xmlLeseConfigInfo(xml, listConfig, msg);
        // Wenn die Aufgesplittet hat, dann weitermachen mit anderen Rückgabewet un msg.
        if (fehlerwert == XmlFehlerEnum.ok_keinFehler){
            // If splitting failed, this block is skipped entirely, so a partial listConfig is
            // never saved.
            settings = GlobalDefinition.getInstance();           
            // entwerder EnumKey oder String und Warn-Zähler.
            // ALLE Keys durchwandern
            for (String configString  : listConfig){
                // eine Config parsen
                config = xmlLeseConfig(configString, msg);
                // erfolgreich
                if (config.fehlerwert == XmlFehlerEnum.ok_keinFehler){
                    // Set on the first successfully parsed entry and never reset to false here;
                    // entries whose parse failed are skipped without changing the result.
                    configEmpfangen.setValue(true);
                    // Standardmmälig benutzen? Wenn NICHT: dann wird BEWUSST IL gespeichert!
                    valueID = (config.argument != null) ? config.argument.getKey() : config.fallbackArgument;
                    // Richtiges Speichern und Prüfung - Langsam hier On Device!
                    if (!settings.dbInitWertSetzen(vdvServer, 
                            valueID, 
                            config.wert, 
                            0,
                            0, 
                            znAktualisierung, 
                            false, 
                            true)){
                        // The loop goes on after a failed save, and later successes do not clear
                        // FehlerDB. The UPDATE moves rows whose InitZst equals this pass's
                        // timestamp to the default minimum time. Example: with entries A, B and C
                        // where B fails, the UPDATE runs after A and B are handled and before C is
                        // saved, so it cannot touch anything C writes.
                        fehlerwert = XmlFehlerEnum.FehlerDB;
                        // erstmal ungültig machen, Zeit nächterlich!
                        syteriaFactory.getConn().Befehl("UPDATE Init SET InitZst=" + 
                                                        ESMFormat.datum2SQL(ESMFormat.defaultMinTime(), DatumFormat.Datum) +
                                                        " WHERE InitZst=" + 
                                                        ESMFormat.datum2SQL(znAktualisierung, DatumFormat.DatumZeit), msg);
                    } // if.
                }// if.
            } //for
        }// if.
        
        // ok_keinFehler also results when the list is empty, i.e. the response held no Init
        // element.
        return fehlerwert;
    
    }// dbVerarbeiteConfigInfo().
    
    
    
    /**
     * Trennt Config-Antwort in Einzelteile!
     * Benutzt XmlReadOuterXML(parser, xmlNode), um MEHRERE Config zu speichern!
     * Auszüge aus der Doku:
     *  An XmlPullParser sets its event type to START_TAG when it encounters 
     *  an XML start tag.
     * 
     * @param xmlTelegramm nach Vorprüfung nur einzelne Telegramme.
     * @param listConfig - Ergebnis
     * @param msg
     * @return XmlFehlerEnum.ok_keinFehler 
     *          - XmlFehlerEnum.FehlerXML
     *          - XmlFehlerEnum.Exception
     */
    protected XmlFehlerEnum xmlLeseConfigInfo(String xmlTelegramm, List<String> listConfig, StringBuilder msg){
    
        XmlFehlerEnum fehlerwert = XmlFehlerEnum.ok_keinFehler;
        // The parser and serializer come from the factory; the finally block detaches the parser's
        // input whether parsing succeeded or not.
        XmlPullParser parser = syteriaFactory.getXmlPullParser();
        // Passed to ESMXML.XmlReadOuterXML, which uses it to rebuild each matched element as a
        // string.
        final XmlSerializer xmlNode = syteriaFactory.getXmlSerializer();
        final String NAME_TABELLE_CONFIG = "Init";
        String ergebnisXmlZumKnoten;
        
        try {
            parser.setInput(new StringReader(xmlTelegramm));
            // The loop starts with the first event after the parser's initial state and runs until
            // END_DOCUMENT.
            int eventType = parser.next();

            // Alle Elemente mit dem Namen Init werden hier gesammelt.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) { 
                    case XmlPullParser.START_DOCUMENT:
                            break;
                    case XmlPullParser.START_TAG:
                            // Name comparison uses equals, so only elements named exactly Init, at
                            // any depth, are collected.
                            if (parser.getName().equals(NAME_TABELLE_CONFIG)){
                                // Inhalt rekursiv und ganz genau auslesen!
                                ergebnisXmlZumKnoten = ESMXML.XmlReadOuterXML(parser, xmlNode);
                                // Entries already added stay in listConfig if an exception
                                // follows; the returned error value then tells the caller not to
                                // use them.
                                listConfig.add(ergebnisXmlZumKnoten);
                            }// if
                            break;
                    case XmlPullParser.END_TAG:
                            break;
                    case XmlPullParser.CDSECT:
                            break;
                } //switch
                eventType = parser.next();
            } //
            
        } catch (XmlPullParserException e) {
            // 'eigene' Exception in Fehlerliste, erwartet wird hier nur ein Fehler in der XML-Datei
            fehlerwert = XmlFehlerEnum.FehlerXML;
            // XML syntax errors give FehlerXML; the error is written via ESMFehler with msg and
            // also logged to the protocol.
            ESMFehler.write("SyteriaInitTableValueUpdaterAndroid", "xmlLeseConfigInfo", fehlerwert.name(),
                            "XmlPullParserException in SyteriaUpdatePPC.xmlLeseConfigInfo:\n" + e.getMessage(),
                            "Fehler in Config Telegramm",
                            103, msg);
            protokoll.write(ESMProtokoll.Stufe.LEVEL1, SyteriaInitTableValueUpdaterAndroid.class,
                            "xmlLeseConfigInfo", ESMProtokoll.Kenn.PROG, 
                            "XmlPullParserException in SyteriaUpdatePPC.xmlLeseConfigInfo:",
                            e);
        } catch (IOException e){
            // Read errors give Exception rather than FehlerXML, with a different code passed to
            // ESMFehler.
            fehlerwert = XmlFehlerEnum.Exception;
            ESMFehler.write("SyteriaInitTableValueUpdaterAndroid", "xmlLeseConfigInfo", fehlerwert.name(),
            "IOException in SyteriaUpdatePPC.xmlLeseConfigInfo:\n" + e.getMessage(),
            "Fehler in Config Telegramm",
            500, msg);
            protokoll.write(ESMProtokoll.Stufe.LEVEL1, SyteriaInitTableValueUpdaterAndroid.class,
                            "xmlLeseConfigInfo", ESMProtokoll.Kenn.PROG, 
                            "IOException in SyteriaUpdatePPC.xmlLeseConfigInfo:",
                            ESMProtokoll.Typ.FEHLER, e);
        } finally {
                        
            if (parser != null) {
                try {
                    // Clearing the input releases the StringReader; a failure here is only logged
                    // and does not change the returned value.
                    parser.setInput(null);
                } catch (XmlPullParserException ex) {
                    protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "xmlLeseConfigInfo",
                                    ESMProtokoll.Kenn.PROG, "Fehler in xmlLeseConfigInfo!", ESMProtokoll.Typ.FEHLER,
                                    ex);
                }//try.

            }//if
        } // try
        return fehlerwert;
    }// xmlLeseConfigInfo().
    
    
    /**
     * Result of parsing one Init fragment. fehlerwert tells dbVerarbeiteConfigInfo whether the
     * entry may be saved.
     */
    public static class Config {
        XmlFehlerEnum fehlerwert;
        /**
         * Stays null when InitKey.find rejects the Arg attribute; the raw attribute text is then
         * in fallbackArgument.
         */
        InitKey argument;
        String fallbackArgument;
        String wert;
        /**
         * Filled from the Untern and Bezirk attributes; they stay 0 when an attribute is missing
         * or not an integer.
         */
        int untern; 
        int bezirk;
    }// class Config
    
    /**
     * 
     * @param configString
     * @param msg
     * @return Config.
     */
    protected Config xmlLeseConfig(String configString, StringBuilder msg){
        // Attribute names on the Init element, matched with a null namespace.
        final String ATT_NAME_ARG = "Arg";
        final String ATT_NAME_UNTERN = "Untern";
        final String ATT_NAME_BEZIRK = "Bezirk";
        final String ATT_NAME_VALUE = "Wert";
        final String NAME_TABELLE_CONFIG = "Init";
        
        Config config = new Config();
        XmlPullParser parser = syteriaFactory.getXmlPullParser();
        
        config.fehlerwert = XmlFehlerEnum.ok_keinFehler;
        config.argument = null;
        // Defaults apply when the fragment holds no Init element. In that case the result is still
        // ok_keinFehler, and dbVerarbeiteConfigInfo falls back to "" as the key.
        config.fallbackArgument = "";
        config.wert = "";
        config.untern = 0;
        config.bezirk = 0;
        
        try {
            // So wird es Zeichenweise geparsed!
            parser.setInput(new StringReader(configString));
            int eventType = parser.next();

            // Alle Elemente mit dem Namen Init werden hier gefunden!
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) { 
                    case XmlPullParser.START_DOCUMENT:
                            break;
                    case XmlPullParser.START_TAG:
                            // If a fragment held several Init elements, each later one would
                            // overwrite the fields set by the one before.
                            if (parser.getName().equals(NAME_TABELLE_CONFIG)){
                                
                                try {
                                    // XmlPullParser returns null for an absent attribute, so
                                    // argumentString may be null here.
                                    String argumentString = parser.getAttributeValue(null, ATT_NAME_ARG);
                                
                                    try {
                                        // An IllegalArgumentException from find means an unknown
                                        // key; the raw string is kept as fallbackArgument, so the
                                        // entry is still saved under that text.
                                        config.argument = InitKey.find(argumentString);
                                    } catch (IllegalArgumentException ex){
                                        // fallback.
                                        config.fallbackArgument = argumentString;
                                    }// try.               

                                    // Replaces the "" default; it becomes null if the Wert
                                    // attribute is absent.
                                    config.wert = parser.getAttributeValue(null, ATT_NAME_VALUE);

                                    try {
                                        // Integer.parseInt throws NumberFormatException on null or
                                        // non-numeric text. If Untern fails, Bezirk is not parsed;
                                        // if only Bezirk fails, the new untern value is kept.
                                        config.untern = Integer.parseInt(parser.getAttributeValue(null, ATT_NAME_UNTERN));
                                        config.bezirk = Integer.parseInt(parser.getAttributeValue(null, ATT_NAME_BEZIRK));
                                    }  catch (Exception ex) {
                                        // Logged only as a warning; the entry stays ok_keinFehler
                                        // and is still saved.
                                        syteriaFactory.getProtokoll().
                                                write(ESMProtokoll.Stufe.LEVEL3, getClass(), ESMProtokoll.Kenn.PROG, 
                                                    "Untern oder Bezirk Parse-Fehler - default-Werte ",
                                                    ESMProtokoll.Typ.WARNUNG, ex);
                                    } // try                                                      
                                } catch (IllegalArgumentException ex) {
                                    // Logs the Arg value read again from the parser, which is
                                    // still positioned on the same element.
                                    syteriaFactory.getProtokoll().
                                                write(ESMProtokoll.Stufe.LEVEL3, getClass(), ESMProtokoll.Kenn.PROG, 
                                                    "InitKey nicht gefunden: " + parser.getAttributeValue(null, ATT_NAME_ARG), 
                                                    ESMProtokoll.Typ.FEHLER, ex);
                                } // try                
                            } // if
                            break;
                    case XmlPullParser.END_TAG:
                            break;
                    case XmlPullParser.CDSECT:
                            break;
                } //switch
                eventType = parser.next();
            } //
            
        }catch (XmlPullParserException ex) {
            // 'eigene' Exception in Fehlerliste, erwartet wird hier nur ein Fehler in der XML-Datei
            config.fehlerwert = XmlFehlerEnum.FehlerXML;
            // A syntax error marks only this entry as failed; dbVerarbeiteConfigInfo skips it and
            // goes on with the next one.
            ESMFehler.write("SyteriaInitTableValueUpdaterAndroid", "xmlLeseConfigInfo", config.fehlerwert.name(),
                            "XmlPullParserException in SyteriaUpdatePPC.xmlLeseConfigInfo:\n" + ex.getMessage(),
                            "Fehler in Config Telegramm",
                            103, msg);
            protokoll.write(ESMProtokoll.Stufe.LEVEL1, SyteriaInitTableValueUpdaterAndroid.class,
                            "xmlLeseConfigInfo", ESMProtokoll.Kenn.PROG, 
                            "XmlPullParserException in SyteriaUpdatePPC.xmlLeseConfigInfo:",
                            ESMProtokoll.Typ.FEHLER, ex);
        } catch (IllegalArgumentException ex){
            // An IllegalArgumentException that escapes the inner handlers is treated like
            // malformed XML.
            config.fehlerwert = XmlFehlerEnum.FehlerXML;
            ESMFehler.write("SyteriaInitTableValueUpdaterAndroid", "xmlLeseConfigInfo", config.fehlerwert.name(),
                            "IllegalArgumentException in SyteriaUpdatePPC.xmlLeseConfigInfo:\n" + ex.getMessage(),
                            "Fehler in Config Telegramm",
                            103, msg);
            protokoll.write(ESMProtokoll.Stufe.LEVEL1, SyteriaInitTableValueUpdaterAndroid.class,
                            "xmlLeseConfigInfo", ESMProtokoll.Kenn.PROG, 
                            "XmlPullParserException in SyteriaUpdatePPC.xmlLeseConfigInfo:",
                            ESMProtokoll.Typ.FEHLER, ex);
        } catch (IOException ex){
           // Read errors mark the entry as Exception, so it is not saved either.
           config.fehlerwert = XmlFehlerEnum.Exception;
            ESMFehler.write("SyteriaInitTableValueUpdaterAndroid", "xmlLeseConfigInfo", config.fehlerwert.name(),
            "IOException in SyteriaUpdatePPC.xmlLeseConfigInfo:\n" + ex.getMessage(),
            "Fehler bei Config Empfang",
            500, msg);
            protokoll.write(ESMProtokoll.Stufe.LEVEL1, SyteriaInitTableValueUpdaterAndroid.class,
                            "xmlLeseConfigInfo", ESMProtokoll.Kenn.PROG, 
                            "IOException in SyteriaUpdatePPC.xmlLeseConfigInfo:",
                            ESMProtokoll.Typ.FEHLER, ex);
        } finally {
                        
            if (parser != null) {
                try {
                    // Runs on every path so the parser is detached before the Config is returned.
                    parser.setInput(null);
                } catch (XmlPullParserException ex) {
                    protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "xmlLeseConfig",
                                    ESMProtokoll.Kenn.PROG, "Fehler in xmlLeseConfig!", ESMProtokoll.Typ.FEHLER,
                                    ex);
                }// try


            }// if
        }// try

        // Always returns a Config, never null; callers check its fehlerwert field instead of
        // catching exceptions.
        return config;
    } // config()
}// class SyteriaInitTableValueUpdaterAndroid.
