/*
 * Forwards write calls to the wrapped ESMProtokoll, changing only the error number.
 */
package de.syteria.oedibus;

import de.syteria.utils.log.DefaultFallbackESMProtokoll;
import de.syteria.utils.log.ESMProtokoll;

// Wrapper fuer das Protokoll: sorgt dafuer, dass positive Fehlernummern
// trotzdem negativ in die Protokolldatei geschrieben werden.

public class OedibusProtoWrapper extends DefaultFallbackESMProtokoll
{
    private ESMProtokoll baseProto;

    public OedibusProtoWrapper(ESMProtokoll protokoll)
    {
        baseProto = protokoll;
    }

    @Override
    public void write(ESMProtokoll.Stufe stufe, Class<?> klasse, String methode,
                      ESMProtokoll.Kenn kenn, CharSequence bereich, ESMProtokoll.Typ zeilentyp,
                      int errorNumber, String errorDescription, ESMProtokoll.Zustand zustand, Throwable th)
    {
        // Zero and negative numbers pass unchanged: 17 becomes -17, while -5 and 0 stay as they
        // are. Negating a positive int cannot overflow, so every input yields a value of at most
        // zero.
        if (errorNumber > 0)
        {
            errorNumber *= -1;
        }
        baseProto.write(stufe, klasse, methode, kenn, bereich, zeilentyp, errorNumber, errorDescription, zustand, th);
    }
}
