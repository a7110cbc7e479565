package de.syteria.terminal.service;

import de.syteria.utils.enums.XmlFehlerEnum;

/**
 * Diese Klasse beinhaltet Fehlermeldungen, welche während der Bearbeitung von
 * ESM-XML Nachrichten auftreten.
 *
 */
public class ESMXmlException extends Exception {

    private static final long serialVersionUID = -2139011739800591870L;    

    private XmlFehlerEnum fehler;

    /**
     * Carries the XML error code; the second constructor also keeps the underlying exception as
     * the cause.
     */
    public ESMXmlException(XmlFehlerEnum fehler) {
        this.fehler = fehler;
    }

    public ESMXmlException(XmlFehlerEnum fehler, Throwable e){
        super(e);
        this.fehler = fehler;
    }

    public XmlFehlerEnum getFehler() {
        return fehler;
    }
}
