package de.syteria.androidutils.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.android.internal.view.menu.MenuBuilder;

import de.syteria.androidutils.R;
import de.syteria.ansatcomdiscomp.MainActivity;
import de.syteria.terminal.TerminalHost;
import de.syteria.utils.datetime.DatumFormat;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.SyteriaStatement;
import de.syteria.utils.enums.AuftragStatus;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.esmobjects.Auftrag;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GlobalDefinition;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.vbhelper.ByRefString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Test display mode: the driver switches it on with the options dialog's test days, generates the
 * three test orders from the main screen's menu, and the mode ends at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class TestAnzeigeTest
{
    private static final String[] TEST_MENU = {"TestAuftrag", "TestVorschau", "TestPause", "Set Testauftrag auf DU"};

    @Test
    public void testDaysSwitchOnTheTestOrdersUntilTheNextStart() throws Exception
    {
        TerminalHost host = new TerminalHost();
        try
        {
            // The dispatch server delivers the test days (0), which makes the picker visible.
            host.setting("PPC.TestAnzeige", "0");
            host.startToMain();
            assertTrue(host.until(() -> auftraege(host).size() == 2, 30000));
            for (String titel : TEST_MENU)
                assertNull(titel, item(host.top(), titel));

            // Options: 2 test days.
            click(host.top(), "Optionen");
            host.step();
            NumberPicker tage = host.dialog().findViewById(R.id.numberPickerTestTage);
            assertTrue(tage.isShown());
            assertEquals(0, tage.getValue());
            // The driver turns the picker to 2 (Robolectric's picker does not scroll; its shadow
            // holds the terminal's listener).
            tage.setValue(2);
            shadowOf(tage).getOnValueChangeListener().onValueChange(tage, 0, 2);
            assertTrue(host.until(() -> ESMInit.getInstance().isInTestAnzeige(), 5000));
            assertEquals("2", testTage());
            host.answer(DialogInterface.BUTTON_NEUTRAL);

            // The main screen takes the mode when it is made anew, e.g. when the device is turned.
            host.recreate();
            for (String titel : TEST_MENU)
                assertNotNull(titel, item(host.top(), titel));

            Calendar vorher = ESMFormat.now();
            click(host.top(), "TestAuftrag");
            assertTrue(host.until(() -> auftrag(host, 1111) != null, 15000));
            assertUmJetzt(vorher, auftrag(host, 1111).getAuftragBeginn(), 0);
            assertEquals(uhrzeit(host, 1111) + "|+|Korbach ZOB|Dsee-Heringhausen Diemelbrücke|", zeile(host, 1111));
            click(host.top(), "TestPause");
            assertTrue(host.until(() -> auftrag(host, -1111) != null, 15000));
            assertUmJetzt(vorher, auftrag(host, -1111).getAuftragBeginn(), 0);
            assertEquals(uhrzeit(host, -1111) + "|Korbach ZOB|Korbach ZOB|", zeile(host, -1111));
            // The preview replaces the order 1111: the same order one day later.
            click(host.top(), "TestVorschau");
            assertTrue(host.until(() -> auftrag(host, 1111) != null && auftrag(host, 1111).getAuftragStatus() == AuftragStatus.V, 15000));
            assertUmJetzt(vorher, auftrag(host, 1111).getAuftragBeginn(), 1);
            assertEquals(ESMFormat.getWeekdayandZeitOnlyFormart().format(auftrag(host, 1111).getAuftragBeginn().getTime()).replace(".", "")
                    + "|Korbach ZOB|Dsee-Heringhausen Diemelbrücke|", zeile(host, 1111));
            assertEquals(4, auftraege(host).size());

            // The test days keep an order on the main screen for that many days after its start
            // (otherwise an hour): moved back a day it stays, moved back past two days it goes.
            // A new test order refreshes the screen.
            verschiebeBeginn(-1111, -25);
            click(host.top(), "TestAuftrag");
            assertTrue(host.until(() -> auftrag(host, 1111) != null && auftrag(host, 1111).getAuftragStatus() != AuftragStatus.V, 15000));
            assertNotNull(zeile(host, -1111));
            assertTrue(auftrag(host, -1111).getAuftragBeginn().before(vorher));
            verschiebeBeginn(-1111, -49);
            click(host.top(), "TestVorschau");
            assertTrue(host.until(() -> auftrag(host, 1111) != null && auftrag(host, 1111).getAuftragStatus() == AuftragStatus.V, 15000));
            assertNull(zeile(host, -1111));

            click(host.top(), "Set Testauftrag auf DU");

            // Quit and start again: the settings fetched at the start end the test mode.
            host.top().findViewById(de.syteria.ansatcomdiscomp.R.id.btnQuit).performClick();
            host.step();
            host.answer(DialogInterface.BUTTON_POSITIVE);
            assertTrue(host.until(() -> host.activities.size() == 1 && host.top().isFinishing(), 30000));
            // Its process has ended; the next start begins without it.
            host.activities.clear();
            host.start();
            assertTrue(host.untilTop(MainActivity.class, 60000));
            assertTrue(host.until(() -> auftraege(host).size() == 3, 30000));
            assertFalse(ESMInit.getInstance().isInTestAnzeige());
            assertEquals("0", testTage());
            for (String titel : TEST_MENU)
                assertNull(titel, item(host.top(), titel));
            assertEquals(AuftragStatus.DU, auftrag(host, 1111).getAuftragStatus());
            // Its service started while the mode was still on and stored the settings telegram.
            assertTrue(Arrays.toString(host.app.getFilesDir().list()),
                    Arrays.stream(host.app.getFilesDir().list()).anyMatch(n -> n.startsWith("Telegramm_") && n.endsWith("_ConfigInfo.txt")));
        }
        finally
        {
            host.stop();
        }
    }

    private static String testTage()
    {
        ByRefString wert = new ByRefString("");
        GlobalDefinition.getInstance().dbInitStringHolen(TerminalHost.VDV_SERVER, InitKey.PPC_TestAnzeige, wert);
        return wert.getValue();
    }

    /** Starts within 10 to 20 minutes from the given time, that many days later. */
    private static void assertUmJetzt(Calendar vorher, Calendar beginn, int tage)
    {
        Calendar von = (Calendar) vorher.clone();
        von.add(Calendar.DAY_OF_MONTH, tage);
        von.add(Calendar.MINUTE, 10);
        Calendar bis = (Calendar) von.clone();
        bis.add(Calendar.MINUTE, 10);
        assertTrue(ESMFormat.esmZeit(beginn), beginn.after(von) && beginn.before(bis));
    }

    /** The start time as the main screen shows it. */
    private static String uhrzeit(TerminalHost host, int auftragPs)
    {
        return ESMFormat.getZeitOnlyFormat().format(auftrag(host, auftragPs).getAuftragBeginn().getTime());
    }

    /** Moves the stored start of an order by the given hours from now. */
    private static void verschiebeBeginn(int auftragPs, int stunden)
    {
        Calendar beginn = ESMFormat.now();
        beginn.add(Calendar.HOUR_OF_DAY, stunden);
        SyteriaStatement update = SyteriaFactory.getInstance().getCompiledStatement("UPDATE Auftrag SET AuftragBeginn=? WHERE AuftragPs=?");
        update.bindDate(1, beginn, DatumFormat.DatumZeit);
        update.bindLong(2, auftragPs);
        assertEquals(1, update.executeUpdateDelete());
        update.close();
    }

    private static MenuItem item(Activity a, String titel)
    {
        Menu menu = shadowOf(a).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++)
            if (titel.contentEquals(menu.getItem(i).getTitle()))
                return menu.getItem(i);
        return null;
    }

    /** Selects a menu item as Android does: its click listener, then the activity. */
    private static void click(Activity a, String titel)
    {
        ((MenuBuilder) shadowOf(a).getOptionsMenu()).performItemAction(item(a, titel), 0);
    }

    /** The orders on the main screen. */
    private static List<Auftrag> auftraege(TerminalHost host)
    {
        ListView list = host.top().findViewById(android.R.id.list);
        List<Auftrag> result = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Auftrag a && a != Auftrag.INVALID)
                result.add(a);
        return result;
    }

    private static Auftrag auftrag(TerminalHost host, int auftragPs)
    {
        for (Auftrag a : auftraege(host))
            if (a.getAuftragPs() == auftragPs)
                return a;
        return null;
    }

    /** The texts of an order's row on the main screen, joined by |. */
    private static String zeile(TerminalHost host, int auftragPs)
    {
        ListView list = host.top().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Auftrag a && a.getAuftragPs() == auftragPs)
                return TerminalHost.texts(list.getAdapter().getView(i, null, list)).replace('\n', '|');
        return null;
    }
}
