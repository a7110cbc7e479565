/*
 * Checks that FehlerNummerPublisher maps the error numbers 500, 502, 203 and 512 to their texts
 * from the app resources. It returns null for other numbers, including zero and a negative one.
 */
package de.syteria.androidutils.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FehlerNummerPublisherTest
{
    @Test
    public void knownNumbersGetTheirTextOthersNone()
    {
        // The texts are looked up in the application's resources, so the lookup needs a Resources
        // object.
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("Es ist ein Systemfehler aufgetreten.", FehlerNummerPublisher.getTextForFehlerNr(res, 500));
        assertEquals("Der Server ist zurzeit nicht erreichbar.", FehlerNummerPublisher.getTextForFehlerNr(res, 502));
        assertEquals("Die Anfrage konnte vom Server nicht bearbeitet werden.", FehlerNummerPublisher.getTextForFehlerNr(res, 203));
        assertEquals("Das Gerät konnte keine Verbindung zum Server herstellen.", FehlerNummerPublisher.getTextForFehlerNr(res, 512));
        // Any other number has no text of its own.
        for (int nr : new int[] {0, 300, 404, 510, -121})
            assertNull(FehlerNummerPublisher.getTextForFehlerNr(res, nr));
    }
}
