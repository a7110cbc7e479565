/*
 * Formats an Ortsteil for display as its Bezeichnung alone; a null argument throws
 * NullPointerException.
 */
package de.syteria.utils.formatter;

import de.syteria.utils.esmobjects.Ortsteil;

public class OrtsteilSpinnerFormatter
    implements DataObjectFormatter<Ortsteil>
{
    @Override
    public String format (Ortsteil ort)
    {
        return ort.getBezeichnung();
    }
}
