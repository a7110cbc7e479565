/*
 * Formats a Haltestelle for display as its Bezeichnung alone; a null argument throws
 * NullPointerException.
 */
package de.syteria.utils.formatter;

import de.syteria.utils.esmobjects.Haltestelle;

public class HalteStellenFormatter
    implements DataObjectFormatter<Haltestelle>
{
    @Override
    public String format (Haltestelle hst)
    {
        return hst.getBezeichnung();
    }
}
