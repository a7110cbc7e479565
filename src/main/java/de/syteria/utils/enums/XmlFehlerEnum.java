package de.syteria.utils.enums;

/**
 * Enum XmlFehlerEnum, um einen Abbruch des XML-Requests nachzuvollziehen.
 */
public enum XmlFehlerEnum
{
    /**
     * The values name why an XML request was aborted. ok_keinFehler is the case without an abort.
     */
    ok_keinFehler,
    FehlerXML,
    Exception,
    FehlerDB;
}
