/*
 * Checks that a new passenger is built as a printable copy of a template ticket: one person,
 * numbered from 201 upwards past any number already in the list, sharing the template's ticket
 * objects, prices and zones but with no print times, luggage or original person count. It runs as
 * plain JUnit with no factory set up.
 */
package de.syteria.utils.stammdaten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.syteria.utils.esmobjects.FG;
import de.syteria.utils.esmobjects.Fahrkarte;

import java.util.Arrays;

import org.junit.Test;

public class NeuerFahrgastBuilderTest
{
    private static final Fahrkarte ERWACHSENE = new Fahrkarte.Build().fahrkartePs(902, "S").fwb("E").bezeichnung("Einzelfahrkarte").zuschlag(false).build();
    private static final Fahrkarte ZUSCHLAG = new Fahrkarte.Build().fahrkartePs(901, "S").fwb("z").bezeichnung("Einzelzuschlag").zuschlag(true).build();

    /**
     * The template's ticket and surcharge were printed already (negative original numbers).
     */
    private static FG vorlage(int lfdNr)
    {
        // Negative original ids and a luggage entry let the test see both turned back: the new
        // ticket gets 902 and 901 and an empty luggage text.
        return new FG.Build().setFwPs(2001, "S").setLfdNr(lfdNr).setFahrkarte(ERWACHSENE).setFahrkartePsOrig(-902).setZuschlag(ZUSCHLAG)
                .setZuschlagPsOrig(-901).setPersonenAnzahl(1).setPersonenAnzahlOrig(1).setFGTarifPreis(3.0).setFGPreisRueck(3.0)
                .setZuschlagPreis(1.0).setZuschlagPreisOrig(1.0).setPreisstufeBez("2").setTarifzoneVon("7515").setTarifzoneNach("7507")
                .setFgGepaeck("Rollator").setBuchungsArt(0).build();
    }

    @Test
    public void newPassengerIsAnUnprintedSinglePersonCopyNumberedFrom201()
    {
        FG vorlage = vorlage(2);
        // The list holds numbers 1 and 2, both below 201, so the first new number is 201.
        NeuerFahrgastBuilder builder = new NeuerFahrgastBuilder(Arrays.asList(vorlage(1), vorlage), vorlage);
        FG neu = builder.generateNeueFG();

        assertEquals(201, neu.getLfdNr());
        assertEquals(1, neu.getPersAnz());
        assertEquals(0, neu.getPersAnzOrig());
        assertEquals(902, neu.getFahrkartePsOrig());
        assertEquals(901, neu.getZuschlagPsOrig());
        assertTrue(neu.isFahrkartePrintable() && neu.isZuschlagPrintable() && neu.isChangeable());
        assertNull(neu.getFkDruckZstFahrkarte());
        assertNull(neu.getFkDruckZstZuschlag());
        assertEquals("", neu.getGepaeck());
        // Booking type 0 of the template becomes 4.
        assertEquals(4, neu.getBuchungsArt());
        assertSame(ERWACHSENE, neu.getFahrkarte());
        assertSame(ZUSCHLAG, neu.getZuschlag());
        assertEquals(2001, neu.getFwPs());
        assertEquals("S", neu.getVdvServer());
        assertEquals(3.0, neu.getPreisRueck(), 0);
        assertEquals(1.0, neu.getZuschlagPreis(), 0);
        assertEquals("7507", neu.getTarifzoneBezNach());
        // A second call on the same builder counts on to 202; a fresh builder whose list holds 203
        // starts at 204.
        assertEquals(202, builder.generateNeueFG().getLfdNr());

        // Numbers of earlier new passengers are not taken again.
        assertEquals(204, new NeuerFahrgastBuilder(Arrays.asList(vorlage, vorlage(203)), vorlage).generateNeueFG().getLfdNr());
    }
}
