/*
 * Checks which passenger groups ActionRelevantFgFilter returns for each ChangeAction. The five
 * groups share one booking and tariff data and differ in ticket, surcharge, person count and
 * printed markers. The results are compared as lists, so order matters too.
 */
package de.syteria.utils.esmobjects.helper;

import static org.junit.Assert.assertEquals;

import de.syteria.utils.esmobjects.FG;
import de.syteria.utils.esmobjects.Fahrkarte;
import de.syteria.utils.esmobjects.helper.ActionRelevantFgFilter.ChangeAction;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ActionRelevantFgFilterTest
{
    /**
     * Three tickets on server "S"; only the surcharge is marked as one.
     */
    private static final Fahrkarte ERWACHSENE = new Fahrkarte.Build().fahrkartePs(902, "S").fwb("E").bezeichnung("Einzelfahrkarte").zuschlag(false).build();
    private static final Fahrkarte KINDER = new Fahrkarte.Build().fahrkartePs(903, "S").fwb("K").bezeichnung("Einzelfahrkarte").zuschlag(false).build();
    private static final Fahrkarte ZUSCHLAG = new Fahrkarte.Build().fahrkartePs(901, "S").fwb("z").bezeichnung("Einzelzuschlag").zuschlag(true).build();

    /**
     * A negative original ticket or surcharge number marks what was printed already.
     */
    private static FG fg(int lfdNr, Fahrkarte fahrkarte, int fahrkartePsOrig, Fahrkarte zuschlag, int zuschlagPsOrig, int personen)
    {
        // Every group gets booking 2001 on "S", price 3.0, level "2" and zones 7515 to 7507; only
        // the arguments differ.
        return new FG.Build().setFwPs(2001, "S").setLfdNr(lfdNr).setFahrkarte(fahrkarte).setFahrkartePsOrig(fahrkartePsOrig)
                .setZuschlag(zuschlag).setZuschlagPsOrig(zuschlagPsOrig).setPersonenAnzahl(personen).setFGTarifPreis(3.0)
                .setPreisstufeBez("2").setTarifzoneVon("7515").setTarifzoneNach("7507").build();
    }

    @Test
    public void notShownUpTakesChangeablePassengersShownUpTakesAbsentOnesNewPassengerOneTemplatePerTariff()
    {
        FG erwachsener = fg(1, ERWACHSENE, 902, ZUSCHLAG, 901, 1);
        FG zweiGleiche = fg(2, ERWACHSENE, 902, ZUSCHLAG, 901, 2);
        // Zero persons: the child is absent.
        FG abwesendesKind = fg(3, KINDER, 903, Fahrkarte.INVALID, 0, 0);
        // Ticket printed, no surcharge.
        FG gedruckt = fg(4, ERWACHSENE, -902, Fahrkarte.INVALID, 0, 1);
        // Ticket not printed, surcharge printed.
        FG zuschlagGedruckt = fg(5, ERWACHSENE, 902, ZUSCHLAG, -901, 1);
        List<FG> alle = Arrays.asList(erwachsener, zweiGleiche, abwesendesKind, gedruckt, zuschlagGedruckt);
        ActionRelevantFgFilter filter = new ActionRelevantFgFilter();

        // Not shown up: groups with persons and nothing printed, which excludes the absent child
        // and both printed groups.
        assertEquals(Arrays.asList(erwachsener, zweiGleiche), filter.filterAufgabenSpezifische(alle, ChangeAction.NichtErschienen));
        // Shown up after all: only the group with zero persons.
        assertEquals(Arrays.asList(abwesendesKind), filter.filterAufgabenSpezifische(alle, ChangeAction.DochErschienen));
        // New passenger: the first group in list order of each ticket-and-surcharge pair. Groups 2
        // and 5 repeat group 1's pair and drop out; group 4 stays because it has no surcharge.
        assertEquals(Arrays.asList(erwachsener, abwesendesKind, gedruckt), filter.filterAufgabenSpezifische(alle, ChangeAction.NeuerGast));
    }
}
