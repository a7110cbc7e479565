/*
 * Builds the order list adapter with a factory that has no server and no orders, and checks that
 * the adapter offers only one placeholder row. That row is not selectable, counts no new orders
 * and shows the text "Keine Aufträge vorhanden".
 */
package de.syteria.ansatcomdiscomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import de.syteria.terminal.TerminalHost;
import de.syteria.utils.esmobjects.Auftrag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuftragAdapterTest
{
    @Test
    public void noOrdersShowTheNoOrdersRow() throws Exception
    {
        TerminalHost.factoryWithoutServer();
        AuftragAdapter adapter = new AuftragAdapter(RuntimeEnvironment.getApplication());
        adapter.notifyDataSetChanged();
        // One placeholder row, not selectable, no new orders.
        assertEquals(1, adapter.getCount());
        // The placeholder item is Auftrag.INVALID, compared with isEqual.
        assertTrue(Auftrag.INVALID.isEqual(adapter.getItem(0)));
        assertEquals(-1, adapter.getSelectedIndex());
        assertEquals(0, adapter.getPlusItemCount());
        // A null convertView makes the adapter build a fresh row. The placeholder row is a plain
        // TextView, which the cast relies on.
        TextView row = (TextView) adapter.getView(0, null, new ListView(RuntimeEnvironment.getApplication()));
        assertEquals("Keine Aufträge vorhanden", row.getText().toString());
    }
}
