package de.syteria.androidutils.service.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.syteria.androidutils.R;
import de.syteria.ansatcomdiscomp.DetailActivity;
import de.syteria.terminal.TerminalHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsManagerAndroidTest
{
    /** Musterstadt ZOB (stop 5454, first stop of order 1001) in the stand-in's data file. */
    private static final double ZOB_LAT = 51.279100, ZOB_LON = 8.873466;

    private long fixNanos = SystemClock.elapsedRealtimeNanos();

    @Test
    public void positionsAlongAnOrderShowGpsMarkTheStopAndReachTheDispatchServer() throws Exception
    {
        TerminalHost host = new TerminalHost();
        try
        {
            // GPS on; no seller login, so that the detail screen opens without one.
            host.setting("PPC.mitGPS", "1");
            host.setting("PPC.FKDruckVerkaeufer", "0");
            LocationManager lm = host.app.getSystemService(LocationManager.class);
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            host.startToMain();
            assertTrue(host.until(() -> TerminalHost.texts(host.top().getWindow().getDecorView()).contains("2 Aufträge"), 30000));

            // Order 1001, first in the list.
            host.top().findViewById(R.id.btn_showDetail).performClick();
            assertTrue(host.untilTop(DetailActivity.class, 10000));
            DetailActivity detail = (DetailActivity) host.top();
            ImageView gps = detail.findViewById(R.id.imageViewLeft);
            ImageView hst = detail.findViewById(R.id.imageViewRight);
            assertTrue(host.until(() -> Integer.valueOf(R.drawable.gps_gruen_klein).equals(gps.getTag()), 10000));
            assertEquals(View.VISIBLE, gps.getVisibility());

            // 1 km before the stop, on it, 300 m and 600 m past it.
            fix(lm, ZOB_LAT + 0.009, ZOB_LON);
            host.step();
            fix(lm, ZOB_LAT, ZOB_LON);
            assertTrue(host.until(() -> hst.getVisibility() == View.VISIBLE && Integer.valueOf(R.drawable.haltestelle).equals(hst.getTag()), 10000));
            // The stop's row in the list carries the coloured stop icon.
            assertTrue(host.until(() -> hasRowIcon(detail.findViewById(android.R.id.list), R.drawable.haltestelle_klein), 10000));
            fix(lm, ZOB_LAT - 0.0027, ZOB_LON);
            assertTrue(host.until(() -> hst.getVisibility() == View.GONE, 10000));
            fix(lm, ZOB_LAT - 0.0054, ZOB_LON);

            // The track in milliseconds of arc: the first position, the arrival (2) and the departure (1).
            assertTrue(host.until(() -> {
                String track = String.join("", host.server.received("GPSTrackFolge"));
                return track.contains("<Track Lon=\"31944477\" Lat=\"184637160\">")
                        && track.contains("<Track Status=\"2\" Lon=\"31944477\" Lat=\"184604760\">")
                        && track.contains("<Track Status=\"1\" Lon=\"31944477\" Lat=\"184595040\">");
            }, 10000));

            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            assertTrue(host.until(() -> Integer.valueOf(R.drawable.gps_rot_klein).equals(gps.getTag()), 10000));
        }
        finally
        {
            host.stop();
        }
    }

    private void fix(LocationManager lm, double lat, double lon)
    {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        // A minute between fixes, more than PPC.GPSTrackminTime (10 s) asks of the LocationManager.
        fixNanos += 60_000_000_000L;
        l.setElapsedRealtimeNanos(fixNanos);
        shadowOf(lm).simulateLocation(l);
    }

    /** Whether a stop icon (imageHst) in the view tree carries the given icon, as the detail list tags it. */
    private static boolean hasRowIcon(View v, int icon)
    {
        if (v.getId() == R.id.imageHst && String.valueOf(icon).equals(v.getTag(R.drawable.haltestelle_klein)))
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasRowIcon(((ViewGroup) v).getChildAt(i), icon))
                    return true;
        return false;
    }
}
