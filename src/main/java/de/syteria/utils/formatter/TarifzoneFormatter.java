package de.syteria.utils.formatter;

import de.syteria.utils.esmobjects.Tarifzone;

public class TarifzoneFormatter implements DataObjectFormatter<Tarifzone>
{
	@Override
	public String format (Tarifzone tarifzone)
	{
		// A null zone gives a fixed marker text instead of an exception.
		if (tarifzone == null)
		{
			return "Tarifzone=null";
		}
		
		return tarifzone.getBezeichnung();
	}
	
	/**
	 * Erzeugt einen String für die Tarifzone, welcher den Bezeichner und den
	 * einfachen Klassennamen des Tarifzonen-Objektes enthält.
	 * @param tarifzone Das Tarifzonen-Objekt
	 * @return Bezeichnung
	 */
	public String formatbez (Tarifzone tarifzone)
	{
		if (tarifzone == null)
		{
			return "Tarifzone=null";
		}
		
		// Subclasses show their own simple class name before the "=" sign.
		return tarifzone.getClass().getSimpleName() + "=" + tarifzone.getBezeichnung();
	}
}
