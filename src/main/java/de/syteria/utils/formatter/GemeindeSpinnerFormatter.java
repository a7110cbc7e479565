/*
 * Formats a Gemeinde for display as its Bezeichnung alone; a null argument throws
 * NullPointerException.
 */
package de.syteria.utils.formatter;

import de.syteria.utils.esmobjects.Gemeinde;

public class GemeindeSpinnerFormatter
    implements DataObjectFormatter<Gemeinde>
{
    @Override
    public String format (Gemeinde obj)
    {
        return obj.getBezeichnung();
    }
}
