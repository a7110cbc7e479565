package de.syteria.utils.abrechnung;

import static org.junit.Assert.assertEquals;

import de.syteria.utils.esmobjects.FG;
import de.syteria.utils.esmobjects.Fahrkarte;

import org.junit.Test;

public class TarifPreisRechnerOnAnzahlGeaendertTest
{
    private static final Fahrkarte ZUSCHLAG = new Fahrkarte.Build().fahrkartePs(901, "S").bezeichnung("Einzelzuschlag").fwb("z").zuschlag(true).build();

    private static FG fg(int persOrig, int persAnz, double tarifPreis, double preisRueck, double zuschlagOrig, double zuschlag)
    {
        return new FG.Build().setPersonenAnzahlOrig(persOrig).setPersonenAnzahl(persAnz).setFGTarifPreis(tarifPreis).setFGPreisRueck(preisRueck)
                .setZuschlag(ZUSCHLAG).setZuschlagPreisOrig(zuschlagOrig).setZuschlagPreis(zuschlag).build();
    }

    @Test
    public void ticketPriceFollowsThePersonCount()
    {
        // Share of the booked price per booked person, rounded half up to the cent.
        assertEquals(20.00, new TarifPreisRechnerOnAnzahlGeaendert(fg(3, 3, 30.00, 30.00, 0, 0), 2).calcNewPreisRueck(), 0);
        assertEquals(6.67, new TarifPreisRechnerOnAnzahlGeaendert(fg(3, 1, 10.00, 3.33, 0, 0), 2).calcNewPreisRueck(), 0);
        // Nobody booked (a passenger added on board): share of the current price per current person.
        assertEquals(7.50, new TarifPreisRechnerOnAnzahlGeaendert(fg(0, 2, 9.00, 5.00, 0, 0), 3).calcNewPreisRueck(), 0);
        // Nobody booked nor aboard: the tariff price for anyone, nothing for no one.
        assertEquals(4.20, new TarifPreisRechnerOnAnzahlGeaendert(fg(0, 0, 4.20, 0, 0, 0), 1).calcNewPreisRueck(), 0);
        assertEquals(0.00, new TarifPreisRechnerOnAnzahlGeaendert(fg(0, 0, 4.20, 0, 0, 0), 0).calcNewPreisRueck(), 0);
    }

    @Test
    public void surchargeFollowsThePersonCount()
    {
        assertEquals(1.00, new TarifPreisRechnerOnAnzahlGeaendert(fg(2, 2, 6.00, 6.00, 2.00, 2.00), 1).calcZuschlagPreis(), 0);
        assertEquals(1.50, new TarifPreisRechnerOnAnzahlGeaendert(fg(0, 2, 6.00, 6.00, 0.00, 3.00), 1).calcZuschlagPreis(), 0);
        assertEquals(1.00, new TarifPreisRechnerOnAnzahlGeaendert(fg(0, 0, 6.00, 0, 1.00, 0), 1).calcZuschlagPreis(), 0);
        // No surcharge booked.
        FG ohne = new FG.Build().setPersonenAnzahl(2).setFGTarifPreis(6.00).setZuschlag(Fahrkarte.INVALID).setZuschlagPreisOrig(2.00).build();
        assertEquals(0.00, new TarifPreisRechnerOnAnzahlGeaendert(ohne, 1).calcZuschlagPreis(), 0);
    }
}
