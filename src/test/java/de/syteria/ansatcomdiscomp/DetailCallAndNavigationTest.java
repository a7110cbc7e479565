/*
 * Opens order 1001 and tries calling and navigating for both passengers, then returns to the main
 * list. The first passenger yields a dial intent with his number. For him navigation fails with a
 * toast until a maps activity with a google.navigation filter is registered, and then it yields a
 * view intent for Google Maps. The second passenger, whose number and stop coordinates the edits
 * remove, yields only toasts and no started activity.
 */
package de.syteria.ansatcomdiscomp;

import static de.syteria.terminal.DetailHost.openDetail;
import static de.syteria.terminal.DetailHost.select;
import static de.syteria.terminal.DetailHost.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import de.syteria.terminal.DetailHost;
import de.syteria.terminal.TerminalHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailCallAndNavigationTest
{
    /**
     * Frau Schulze (second row) has no phone number, and her stop has no coordinates.
     */
    @Test
    public void callAndNavigateForTheSelectedPassengerThenBack() throws Exception
    {
        // The settings come in key/value pairs: phone display and GPS are both switched on.
        TerminalHost host = DetailHost.host("PPC.AnzeigeTelefon", "1", "PPC.mitGPS", "1");
        try
        {
            // These edits empty the second passenger's phone number and set her stop's coordinates
            // to zero before the data is fetched.
            host.edit("telefon=\"0000 000002\"", "telefon=\"\"");
            host.edit("lat=\"51.278013\" lon=\"8.873555\"", "lat=\"0\" lon=\"0\"");
            startMain(host, 1001);
            DetailActivity d = openDetail(host, 1001);

            select(host, d, 0);
            d.findViewById(R.id.btnAnrufen).performClick();
            // getNextStartedActivity hands over, and removes, the next intent the activity
            // started.
            Intent dial = shadowOf(d).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:0000 000001", dial.getData().toString());

            d.findViewById(R.id.btnNavi).performClick();
            // With no activity resolving the navigation intent, only a toast shows.
            assertEquals("Keine Navigations-App gefunden.", ShadowToast.getTextOfLatestToast());
            // The maps activity gets a filter for ACTION_VIEW, the DEFAULT category and the
            // google.navigation scheme, so the second click finds a navigation app.
            ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            shadowOf(d.getPackageManager()).addActivityIfNotPresent(maps);
            IntentFilter navigation = new IntentFilter(Intent.ACTION_VIEW);
            navigation.addCategory(Intent.CATEGORY_DEFAULT);
            navigation.addDataScheme("google.navigation");
            shadowOf(d.getPackageManager()).addIntentFilterForActivity(maps, navigation);
            d.findViewById(R.id.btnNavi).performClick();
            Intent navi = shadowOf(d).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, navi.getAction());
            assertEquals("com.google.android.apps.maps", navi.getPackage());
            // Musterstadt ZOB, as the stand-in sends it (milliseconds of arc).
            assertTrue(navi.getData().toString(), navi.getData().toString().matches("google\\.navigation:q=51\\.2791\\d*,8\\.87346\\d*"));

            // Drains any intents still queued, so the null check further down sees only what the
            // second passenger's clicks start.
            while (shadowOf(d).getNextStartedActivity() != null)
                ;
            select(host, d, 1);
            d.findViewById(R.id.btnAnrufen).performClick();
            assertEquals("Keine Telefonnummer vorhanden.", ShadowToast.getTextOfLatestToast());
            d.findViewById(R.id.btnNavi).performClick();
            assertEquals("Für dieses Ziel sind keine Koordinaten vorhanden.", ShadowToast.getTextOfLatestToast());
            // Null proves that neither the call nor the navigation click started an activity for
            // her.
            assertEquals(null, shadowOf(d).getNextStartedActivity());

            d.findViewById(R.id.btnGoBack).performClick();
            // The back button must bring MainActivity to the top within 5 seconds.
            assertTrue(host.untilTop(MainActivity.class, 5000));
        }
        finally
        {
            host.stop();
        }
    }
}
