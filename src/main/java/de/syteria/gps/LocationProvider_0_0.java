/*
 * Maps a distance value to one of 356 fixed LocationSyteria rows by searching a sorted table of
 * keys. The static map is filled by fillGpsWerte the first time getPositionForDistance finds it
 * empty, and every later call reuses those same rows. Each lookup copies the keys into a list,
 * sorts them, and walks them in ascending order. It stops at the next larger key, or at the
 * largest key not above the distance. The chosen key then reads the row back from the map, so
 * callers receive the stored instance itself rather than a new object.
 */
package de.syteria.gps;

import de.syteria.utils.gps.LocationSyteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Declares only static members and no constructor of its own, so callers use it without creating
 * instances. All state sits in the single table field below.
 */
public class LocationProvider_0_0
{
    /**
     * Table from key distance to row, shared by every caller for the life of the class. A HashMap
     * keeps no key order, which is why each lookup sorts a copy of the keys. Keys are boxed Double
     * values compared with Double.equals, so a get only finds a row when it passes a key taken
     * from this map's own key set, as getPositionForDistance does. Only fillGpsWerte puts into it
     * and nothing in this class removes rows, so once filled it stays at 356 entries.
     */
    private static Map<Double, LocationSyteria> gpsWerte = new HashMap<Double, LocationSyteria>();

    /**
     * Picks the table entry next to the given distance. With belowDistance false it returns the
     * entry for the smallest key strictly greater than distance. With belowDistance true it
     * returns the entry for the largest key less than or equal to distance. Example with the first
     * keys 0.23239704, 0.5532156 and 0.85913594: distance 0.5 gives 0.5532156 (false) or
     * 0.23239704 (true). Distance exactly 0.5532156 gives 0.85913594 (false) or 0.5532156 itself
     * (true), because an equal key counts as "not greater". The distance must lie between the
     * smallest and the largest key; with belowDistance true it may also lie at or above the
     * largest key. Otherwise the computed index falls outside the key list and
     * keys.get throws IndexOutOfBoundsException (see the return line).
     */
    public static LocationSyteria getPositionForDistance(double distance, boolean belowDistance)
    {
        // The table is built the first time a lookup finds it empty. Because the class only ever
        // adds rows, this branch runs on the first call and later calls skip it. The fill must
        // come before the key copy below; otherwise the list would be empty and keys.get would
        // throw on its first access.
        if (gpsWerte.isEmpty()) {
            fillGpsWerte();
        }
        
        // Copies the current key set into a new list so it can be sorted, leaving the map's own
        // key set untouched. The copy and the sort run on every call, so each lookup sorts all 356
        // keys again.
        List<Double> keys = new ArrayList<Double>(gpsWerte.keySet());
        // Sorts in ascending natural Double order. The loop below depends on this order: counting
        // keys until the first larger one gives the number of keys at or below distance only when
        // the list is sorted. After sorting, the first three keys are 0.23239704, 0.5532156 and
        // 0.85913594.
        Collections.sort(keys);
        
        // Becomes the index into the sorted list. Before any adjustment it equals the number of
        // keys less than or equal to distance, because it rises once per such key and the loop
        // stops at the first larger key.
        int count = 0;
        // Each Double is unboxed to double here. The table holds no null keys, so unboxing cannot
        // fail.
        for (double curkey : keys)
        {
            // Finds the first key strictly greater than distance. For distance 1.0 this is
            // 1.17737639, reached after 0.23239704, 0.5532156 and 0.85913594 have each raised
            // count, so count is 3 here. A distance equal to a key does not stop at that key, so
            // that key is counted too. A NaN distance never satisfies the comparison, so the loop
            // then counts every key.
            if (curkey > distance)
            {
                // For the lower neighbour, steps back from the first larger key to the last key at
                // or below distance. Distance 1.0 goes from count 3 to 2, which selects
                // 0.85913594.
                if (belowDistance)
                {
                    count--;
                }
                // Stops at the first larger key. With belowDistance false, count stays at that
                // key's index, so distance 1.0 keeps count 3 and selects 1.17737639. Any distance
                // below 0.23239704, negative values included, stops at once with count 0 and
                // selects the first row.
                break;
            }
            // Runs only for keys at or below distance. If no key is larger, the loop ends with
            // count equal to the list size, 356.
            count++;
        }
        // Handles the case where the loop finished without a break, that is, a distance at or
        // above the largest key 111.81550273. Only then can this comparison be true: a break means
        // some key exceeds distance, so the largest key does too. Without this step, belowDistance
        // true would leave count at 356 and the lookup would fail.
        if (belowDistance && distance >= keys.get(keys.size() - 1))
        {
            // Moves from the size to the last index, 355. Distance 200.0 with belowDistance true
            // therefore returns the row for 111.81550273, and distance exactly 111.81550273 takes
            // the same path to the same row.
            count--;
        }
        
        // The index must lie within 0 to keys.size() - 1. It leaves that range in three cases: a
        // distance at or above the largest key with belowDistance false (index = size), or a NaN
        // distance (index = size), and belowDistance true with a
        // distance below the smallest key (index = -1). In these cases keys.get throws
        // IndexOutOfBoundsException before the map is read. For every valid index the map lookup
        // finds an entry, because the key comes from the map's own key set.
        return gpsWerte.get(keys.get(count));
    }

    /**
     * Adds every table row. The order of the put calls does not matter for lookups, because the
     * keys are sorted on each lookup. Each new row needs a key that is not already used, or it
     * silently replaces the existing row. Each value is a TestLocation stored as a LocationSyteria,
     * so it must be assignable to that type.
     */
    private static void fillGpsWerte()
    {
        // Methode zum Einfüllen aller GPS-Werte in einer Tabelle
        
        gpsWerte.put(0.23239704d, new TestLocation(-1, -1, 0.000001500, 0.000001500));
        // This row is index 1 in the sorted list. The first two constructor arguments are -1 in
        // every row of the table, and the third and fourth arguments equal each other in every
        // row.
        gpsWerte.put(0.5532156d, new TestLocation(-1, -1, 0.000003500, 0.000003500));
        // From row to row the third and fourth arguments grow by exactly 0.000002: 0.0000015,
        // 0.0000035 and 0.0000055 for the first three keys. Row index i therefore carries
        // 0.0000015 + 0.000002 * i, which gives 0.0007115 for the last index, 355.
        gpsWerte.put(0.85913594d, new TestLocation(-1, -1, 0.000005500, 0.000005500));
        // The key gaps are not constant. 0.5532156 minus 0.23239704 is 0.32081856, while
        // 0.85913594 minus 0.5532156 is 0.30592034. Dividing the distance by one fixed step would
        // not always land on the right row, so the lookup walks the sorted keys instead.
        gpsWerte.put(1.17737639d, new TestLocation(-1, -1, 0.000007500, 0.000007500));
        gpsWerte.put(1.49410391d, new TestLocation(-1, -1, 0.000009500, 0.000009500));
        gpsWerte.put(1.80513318d, new TestLocation(-1, -1, 0.000011500, 0.000011500));
        gpsWerte.put(2.121485d, new TestLocation(-1, -1, 0.000013500, 0.000013500));
        gpsWerte.put(2.43740069d, new TestLocation(-1, -1, 0.000015500, 0.000015500));
        gpsWerte.put(2.74975883d, new TestLocation(-1, -1, 0.000017500, 0.000017500));
        gpsWerte.put(3.06552747d, new TestLocation(-1, -1, 0.000019500, 0.000019500));
        gpsWerte.put(3.37842739d, new TestLocation(-1, -1, 0.000021500, 0.000021500));
        gpsWerte.put(3.69406526d, new TestLocation(-1, -1, 0.000023500, 0.000023500));
        gpsWerte.put(4.0073049d, new TestLocation(-1, -1, 0.000025500, 0.000025500));
        gpsWerte.put(4.32075199d, new TestLocation(-1, -1, 0.000027500, 0.000027500));
        gpsWerte.put(4.63630634d, new TestLocation(-1, -1, 0.000029500, 0.000029500));
        gpsWerte.put(4.94992961d, new TestLocation(-1, -1, 0.000031500, 0.000031500));
        gpsWerte.put(5.26538729d, new TestLocation(-1, -1, 0.000033500, 0.000033500));
        gpsWerte.put(5.57914254d, new TestLocation(-1, -1, 0.000035500, 0.000035500));
        gpsWerte.put(5.89299502d, new TestLocation(-1, -1, 0.000037500, 0.000037500));
        gpsWerte.put(6.20692999d, new TestLocation(-1, -1, 0.000039500, 0.000039500));
        gpsWerte.put(6.52231578d, new TestLocation(-1, -1, 0.000041500, 0.000041500));
        gpsWerte.put(6.83631876d, new TestLocation(-1, -1, 0.000043500, 0.000043500));
        gpsWerte.put(7.15038013d, new TestLocation(-1, -1, 0.000045500, 0.000045500));
        gpsWerte.put(7.46449252d, new TestLocation(-1, -1, 0.000047500, 0.000047500));
        gpsWerte.put(7.77864975d, new TestLocation(-1, -1, 0.000049500, 0.000049500));
        // This row is index 25, carrying 0.0000515. A new row whose key falls between two existing
        // keys shifts the sorted index of every larger key by one. No stored index needs updating,
        // because the keys are sorted on each call.
        gpsWerte.put(8.09395878d, new TestLocation(-1, -1, 0.000051500, 0.000051500));
        gpsWerte.put(8.40814923d, new TestLocation(-1, -1, 0.000053500, 0.000053500));
        gpsWerte.put(8.72237405d, new TestLocation(-1, -1, 0.000055500, 0.000055500));
        gpsWerte.put(9.03662964d, new TestLocation(-1, -1, 0.000057500, 0.000057500));
        gpsWerte.put(9.35091291d, new TestLocation(-1, -1, 0.000059500, 0.000059500));
        gpsWerte.put(9.66522115d, new TestLocation(-1, -1, 0.000061500, 0.000061500));
        gpsWerte.put(9.97955202d, new TestLocation(-1, -1, 0.000063500, 0.000063500));
        gpsWerte.put(10.29390342d, new TestLocation(-1, -1, 0.000065500, 0.000065500));
        gpsWerte.put(10.60827354d, new TestLocation(-1, -1, 0.000067500, 0.000067500));
        gpsWerte.put(10.92183663d, new TestLocation(-1, -1, 0.000069500, 0.000069500));
        gpsWerte.put(11.23626259d, new TestLocation(-1, -1, 0.000071500, 0.000071500));
        gpsWerte.put(11.55070167d, new TestLocation(-1, -1, 0.000073500, 0.000073500));
        gpsWerte.put(11.86515284d, new TestLocation(-1, -1, 0.000075500, 0.000075500));
        gpsWerte.put(12.17961517d, new TestLocation(-1, -1, 0.000077500, 0.000077500));
        gpsWerte.put(12.4940878d, new TestLocation(-1, -1, 0.000079500, 0.000079500));
        gpsWerte.put(12.8078672d, new TestLocation(-1, -1, 0.000081500, 0.000081500));
        gpsWerte.put(13.12237509d, new TestLocation(-1, -1, 0.000083500, 0.000083500));
        gpsWerte.put(13.43689044d, new TestLocation(-1, -1, 0.000085500, 0.000085500));
        gpsWerte.put(13.75075813d, new TestLocation(-1, -1, 0.000087500, 0.000087500));
        gpsWerte.put(14.06530154d, new TestLocation(-1, -1, 0.000089500, 0.000089500));
        gpsWerte.put(14.37985035d, new TestLocation(-1, -1, 0.000091500, 0.000091500));
        gpsWerte.put(14.69379164d, new TestLocation(-1, -1, 0.000093500, 0.000093500));
        gpsWerte.put(15.00836311d, new TestLocation(-1, -1, 0.000095500, 0.000095500));
        gpsWerte.put(15.32235104d, new TestLocation(-1, -1, 0.000097500, 0.000097500));
        gpsWerte.put(15.63694194d, new TestLocation(-1, -1, 0.000099500, 0.000099500));
        // This row is index 50. Distance 16.0 with belowDistance true selects it, because
        // 16.26557918 on the next line is the first larger key. With belowDistance false, the same
        // distance selects that next row at index 51.
        gpsWerte.put(15.95097153d, new TestLocation(-1, -1, 0.000101500, 0.000101500));
        gpsWerte.put(16.26557918d, new TestLocation(-1, -1, 0.000103500, 0.000103500));
        gpsWerte.put(16.57964617d, new TestLocation(-1, -1, 0.000105500, 0.000105500));
        gpsWerte.put(16.89426831d, new TestLocation(-1, -1, 0.000107500, 0.000107500));
        gpsWerte.put(17.20836903d, new TestLocation(-1, -1, 0.000109500, 0.000109500));
        gpsWerte.put(17.52249006d, new TestLocation(-1, -1, 0.000111500, 0.000111500));
        gpsWerte.put(17.837135d, new TestLocation(-1, -1, 0.000113500, 0.000113500));
        gpsWerte.put(18.15128479d, new TestLocation(-1, -1, 0.000115500, 0.000115500));
        gpsWerte.put(18.46545221d, new TestLocation(-1, -1, 0.000117500, 0.000117500));
        gpsWerte.put(18.78011567d, new TestLocation(-1, -1, 0.000119500, 0.000119500));
        gpsWerte.put(19.09430783d, new TestLocation(-1, -1, 0.000121500, 0.000121500));
        gpsWerte.put(19.40851538d, new TestLocation(-1, -1, 0.000123500, 0.000123500));
        gpsWerte.put(19.72273759d, new TestLocation(-1, -1, 0.000125500, 0.000125500));
        gpsWerte.put(20.03742299d, new TestLocation(-1, -1, 0.000127500, 0.000127500));
        gpsWerte.put(20.35166553d, new TestLocation(-1, -1, 0.000129500, 0.000129500));
        gpsWerte.put(20.665921d, new TestLocation(-1, -1, 0.000131500, 0.000131500));
        gpsWerte.put(20.9801888d, new TestLocation(-1, -1, 0.000133500, 0.000133500));
        gpsWerte.put(21.2944684d, new TestLocation(-1, -1, 0.000135500, 0.000135500));
        gpsWerte.put(21.60875928d, new TestLocation(-1, -1, 0.000137500, 0.000137500));
        gpsWerte.put(21.92306095d, new TestLocation(-1, -1, 0.000139500, 0.000139500));
        gpsWerte.put(22.23737295d, new TestLocation(-1, -1, 0.000141500, 0.000141500));
        gpsWerte.put(22.55169486d, new TestLocation(-1, -1, 0.000143500, 0.000143500));
        gpsWerte.put(22.86602626d, new TestLocation(-1, -1, 0.000145500, 0.000145500));
        gpsWerte.put(23.18036677d, new TestLocation(-1, -1, 0.000147500, 0.000147500));
        gpsWerte.put(23.49471602d, new TestLocation(-1, -1, 0.000149500, 0.000149500));
        // This row is index 75, carrying 0.0001515. A key entered out of order, for example one
        // smaller than the row above it, would still sort into place. The lookup would then pick
        // that row by its sorted position, not by its line in this list, so its third argument
        // would no longer match the step rule for its index.
        gpsWerte.put(23.80907367d, new TestLocation(-1, -1, 0.000151500, 0.000151500));
        gpsWerte.put(24.12306625d, new TestLocation(-1, -1, 0.000153500, 0.000153500));
        gpsWerte.put(24.43744452d, new TestLocation(-1, -1, 0.000155500, 0.000155500));
        gpsWerte.put(24.75183014d, new TestLocation(-1, -1, 0.000157500, 0.000157500));
        gpsWerte.put(25.06622281d, new TestLocation(-1, -1, 0.000159500, 0.000159500));
        gpsWerte.put(25.38062229d, new TestLocation(-1, -1, 0.000161500, 0.000161500));
        gpsWerte.put(25.69467801d, new TestLocation(-1, -1, 0.000163500, 0.000163500));
        gpsWerte.put(26.00909458d, new TestLocation(-1, -1, 0.000165500, 0.000165500));
        gpsWerte.put(26.32351715d, new TestLocation(-1, -1, 0.000167500, 0.000167500));
        gpsWerte.put(26.63760757d, new TestLocation(-1, -1, 0.000169500, 0.000169500));
        gpsWerte.put(26.95204543d, new TestLocation(-1, -1, 0.000171500, 0.000171500));
        gpsWerte.put(27.26648857d, new TestLocation(-1, -1, 0.000173500, 0.000173500));
        gpsWerte.put(27.58061046d, new TestLocation(-1, -1, 0.000175500, 0.000175500));
        gpsWerte.put(27.89506732d, new TestLocation(-1, -1, 0.000177500, 0.000177500));
        gpsWerte.put(28.20920978d, new TestLocation(-1, -1, 0.000179500, 0.000179500));
        gpsWerte.put(28.52367939d, new TestLocation(-1, -1, 0.000181500, 0.000181500));
        gpsWerte.put(28.83784116d, new TestLocation(-1, -1, 0.000183500, 0.000183500));
        gpsWerte.put(29.15232261d, new TestLocation(-1, -1, 0.000185500, 0.000185500));
        gpsWerte.put(29.46650255d, new TestLocation(-1, -1, 0.000187500, 0.000187500));
        gpsWerte.put(29.78069277d, new TestLocation(-1, -1, 0.000189500, 0.000189500));
        gpsWerte.put(30.09519205d, new TestLocation(-1, -1, 0.000191500, 0.000191500));
        gpsWerte.put(30.4093988d, new TestLocation(-1, -1, 0.000193500, 0.000193500));
        gpsWerte.put(30.72361497d, new TestLocation(-1, -1, 0.000195500, 0.000195500));
        gpsWerte.put(31.03813029d, new TestLocation(-1, -1, 0.000197500, 0.000197500));
        gpsWerte.put(31.35236156d, new TestLocation(-1, -1, 0.000199500, 0.000199500));
        // This row is index 100, carrying 0.0002015 by the step rule. A lookup for distance 31.7
        // counts keys up to and including this one, 101 keys in all, and then stops at 31.98084979
        // on the next line.
        gpsWerte.put(31.66660148d, new TestLocation(-1, -1, 0.000201500, 0.000201500));
        // Returned for distance 31.7 with belowDistance false, since count stays at 101.
        // belowDistance true lowers count to 100 and returns the row above instead. Distance
        // exactly 31.66660148 gives the same two answers, because an equal key is counted.
        gpsWerte.put(31.98084979d, new TestLocation(-1, -1, 0.000203500, 0.000203500));
        gpsWerte.put(32.29538499d, new TestLocation(-1, -1, 0.000205500, 0.000205500));
        gpsWerte.put(32.6096467d, new TestLocation(-1, -1, 0.000207500, 0.000207500));
        gpsWerte.put(32.92391615d, new TestLocation(-1, -1, 0.000209500, 0.000209500));
        gpsWerte.put(33.23819312d, new TestLocation(-1, -1, 0.000211500, 0.000211500));
        gpsWerte.put(33.55247741d, new TestLocation(-1, -1, 0.000213500, 0.000213500));
        gpsWerte.put(33.8667688d, new TestLocation(-1, -1, 0.000215500, 0.000215500));
        gpsWerte.put(34.18106711d, new TestLocation(-1, -1, 0.000217500, 0.000217500));
        gpsWerte.put(34.49537214d, new TestLocation(-1, -1, 0.000219500, 0.000219500));
        gpsWerte.put(34.80968372d, new TestLocation(-1, -1, 0.000221500, 0.000221500));
        gpsWerte.put(35.12400166d, new TestLocation(-1, -1, 0.000223500, 0.000223500));
        gpsWerte.put(35.43832579d, new TestLocation(-1, -1, 0.000225500, 0.000225500));
        gpsWerte.put(35.75265596d, new TestLocation(-1, -1, 0.000227500, 0.000227500));
        gpsWerte.put(36.06699201d, new TestLocation(-1, -1, 0.000229500, 0.000229500));
        gpsWerte.put(36.38133378d, new TestLocation(-1, -1, 0.000231500, 0.000231500));
        gpsWerte.put(36.69568112d, new TestLocation(-1, -1, 0.000233500, 0.000233500));
        gpsWerte.put(37.0100339d, new TestLocation(-1, -1, 0.000235500, 0.000235500));
        gpsWerte.put(37.32415081d, new TestLocation(-1, -1, 0.000237500, 0.000237500));
        gpsWerte.put(37.63851606d, new TestLocation(-1, -1, 0.000239500, 0.000239500));
        gpsWerte.put(37.95288632d, new TestLocation(-1, -1, 0.000241500, 0.000241500));
        gpsWerte.put(38.26726146d, new TestLocation(-1, -1, 0.000243500, 0.000243500));
        gpsWerte.put(38.58140804d, new TestLocation(-1, -1, 0.000245500, 0.000245500));
        gpsWerte.put(38.89579447d, new TestLocation(-1, -1, 0.000247500, 0.000247500));
        gpsWerte.put(39.2101854d, new TestLocation(-1, -1, 0.000249500, 0.000249500));
        gpsWerte.put(39.52435298d, new TestLocation(-1, -1, 0.000251500, 0.000251500));
        gpsWerte.put(39.83875439d, new TestLocation(-1, -1, 0.000253500, 0.000253500));
        gpsWerte.put(40.15293579d, new TestLocation(-1, -1, 0.000255500, 0.000255500));
        gpsWerte.put(40.46734717d, new TestLocation(-1, -1, 0.000257500, 0.000257500));
        gpsWerte.put(40.78154177d, new TestLocation(-1, -1, 0.000259500, 0.000259500));
        gpsWerte.put(41.09596264d, new TestLocation(-1, -1, 0.000261500, 0.000261500));
        gpsWerte.put(41.41016987d, new TestLocation(-1, -1, 0.000263500, 0.000263500));
        gpsWerte.put(41.72459978d, new TestLocation(-1, -1, 0.000265500, 0.000265500));
        gpsWerte.put(42.03881911d, new TestLocation(-1, -1, 0.000267500, 0.000267500));
        gpsWerte.put(42.35325762d, new TestLocation(-1, -1, 0.000269500, 0.000269500));
        gpsWerte.put(42.66748853d, new TestLocation(-1, -1, 0.000271500, 0.000271500));
        gpsWerte.put(42.98172583d, new TestLocation(-1, -1, 0.000273500, 0.000273500));
        gpsWerte.put(43.29617727d, new TestLocation(-1, -1, 0.000275500, 0.000275500));
        gpsWerte.put(43.61042542d, new TestLocation(-1, -1, 0.000277500, 0.000277500));
        gpsWerte.put(43.92467957d, new TestLocation(-1, -1, 0.000279500, 0.000279500));
        gpsWerte.put(44.23893958d, new TestLocation(-1, -1, 0.000281500, 0.000281500));
        gpsWerte.put(44.55340739d, new TestLocation(-1, -1, 0.000283500, 0.000283500));
        gpsWerte.put(44.86767736d, new TestLocation(-1, -1, 0.000285500, 0.000285500));
        gpsWerte.put(45.18195286d, new TestLocation(-1, -1, 0.000287500, 0.000287500));
        gpsWerte.put(45.49623378d, new TestLocation(-1, -1, 0.000289500, 0.000289500));
        gpsWerte.put(45.81051999d, new TestLocation(-1, -1, 0.000291500, 0.000291500));
        gpsWerte.put(46.1248114d, new TestLocation(-1, -1, 0.000293500, 0.000293500));
        gpsWerte.put(46.4391079d, new TestLocation(-1, -1, 0.000295500, 0.000295500));
        gpsWerte.put(46.75360191d, new TestLocation(-1, -1, 0.000297500, 0.000297500));
        gpsWerte.put(47.067907d, new TestLocation(-1, -1, 0.000299500, 0.000299500));
        // This row is index 150. For a distance this far into the table the loop compares 151 keys
        // before it reaches the first larger one, so the scan time grows with the distance.
        gpsWerte.put(47.38221689d, new TestLocation(-1, -1, 0.000301500, 0.000301500));
        gpsWerte.put(47.69634276d, new TestLocation(-1, -1, 0.000303500, 0.000303500));
        gpsWerte.put(48.01066321d, new TestLocation(-1, -1, 0.000305500, 0.000305500));
        gpsWerte.put(48.32498818d, new TestLocation(-1, -1, 0.000307500, 0.000307500));
        gpsWerte.put(48.63931757d, new TestLocation(-1, -1, 0.000309500, 0.000309500));
        gpsWerte.put(48.95365129d, new TestLocation(-1, -1, 0.000311500, 0.000311500));
        gpsWerte.put(49.26798928d, new TestLocation(-1, -1, 0.000313500, 0.000313500));
        gpsWerte.put(49.58233143d, new TestLocation(-1, -1, 0.000315500, 0.000315500));
        gpsWerte.put(49.89667769d, new TestLocation(-1, -1, 0.000317500, 0.000317500));
        gpsWerte.put(50.21084869d, new TestLocation(-1, -1, 0.000319500, 0.000319500));
        gpsWerte.put(50.52520402d, new TestLocation(-1, -1, 0.000321500, 0.000321500));
        gpsWerte.put(50.83956321d, new TestLocation(-1, -1, 0.000323500, 0.000323500));
        gpsWerte.put(51.15375022d, new TestLocation(-1, -1, 0.000325500, 0.000325500));
        gpsWerte.put(51.46811798d, new TestLocation(-1, -1, 0.000327500, 0.000327500));
        gpsWerte.put(51.78248939d, new TestLocation(-1, -1, 0.000329500, 0.000329500));
        gpsWerte.put(52.09669158d, new TestLocation(-1, -1, 0.000331500, 0.000331500));
        gpsWerte.put(52.41107109d, new TestLocation(-1, -1, 0.000333500, 0.000333500));
        gpsWerte.put(52.72545404d, new TestLocation(-1, -1, 0.000335500, 0.000335500));
        gpsWerte.put(53.03967064d, new TestLocation(-1, -1, 0.000337500, 0.000337500));
        gpsWerte.put(53.35406127d, new TestLocation(-1, -1, 0.000339500, 0.000339500));
        gpsWerte.put(53.66828741d, new TestLocation(-1, -1, 0.000341500, 0.000341500));
        gpsWerte.put(53.98268544d, new TestLocation(-1, -1, 0.000343500, 0.000343500));
        gpsWerte.put(54.2969208d, new TestLocation(-1, -1, 0.000345500, 0.000345500));
        gpsWerte.put(54.61116113d, new TestLocation(-1, -1, 0.000347500, 0.000347500));
        gpsWerte.put(54.92557024d, new TestLocation(-1, -1, 0.000349500, 0.000349500));
        // This row is index 175. The Double literal is boxed on put. A new row whose literal is
        // equal as a double to an existing key replaces that row, while a literal that differs in
        // any stored digit becomes a separate key.
        gpsWerte.put(55.23981933d, new TestLocation(-1, -1, 0.000351500, 0.000351500));
        gpsWerte.put(55.55423518d, new TestLocation(-1, -1, 0.000353500, 0.000353500));
        gpsWerte.put(55.86849275d, new TestLocation(-1, -1, 0.000355500, 0.000355500));
        gpsWerte.put(56.18275489d, new TestLocation(-1, -1, 0.000357500, 0.000357500));
        gpsWerte.put(56.49702155d, new TestLocation(-1, -1, 0.000359500, 0.000359500));
        gpsWerte.put(56.81145108d, new TestLocation(-1, -1, 0.000361500, 0.000361500));
        gpsWerte.put(57.12572566d, new TestLocation(-1, -1, 0.000363500, 0.000363500));
        gpsWerte.put(57.44000453d, new TestLocation(-1, -1, 0.000365500, 0.000365500));
        gpsWerte.put(57.75428763d, new TestLocation(-1, -1, 0.000367500, 0.000367500));
        gpsWerte.put(58.0685749d, new TestLocation(-1, -1, 0.000369500, 0.000369500));
        gpsWerte.put(58.38302043d, new TestLocation(-1, -1, 0.000371500, 0.000371500));
        gpsWerte.put(58.69731498d, new TestLocation(-1, -1, 0.000373500, 0.000373500));
        gpsWerte.put(59.0116135d, new TestLocation(-1, -1, 0.000375500, 0.000375500));
        gpsWerte.put(59.32591593d, new TestLocation(-1, -1, 0.000377500, 0.000377500));
        gpsWerte.put(59.64022221d, new TestLocation(-1, -1, 0.000379500, 0.000379500));
        gpsWerte.put(59.95453227d, new TestLocation(-1, -1, 0.000381500, 0.000381500));
        gpsWerte.put(60.26884606d, new TestLocation(-1, -1, 0.000383500, 0.000383500));
        gpsWerte.put(60.58316351d, new TestLocation(-1, -1, 0.000385500, 0.000385500));
        gpsWerte.put(60.89748458d, new TestLocation(-1, -1, 0.000387500, 0.000387500));
        gpsWerte.put(61.21166215d, new TestLocation(-1, -1, 0.000389500, 0.000389500));
        gpsWerte.put(61.52599102d, new TestLocation(-1, -1, 0.000391500, 0.000391500));
        gpsWerte.put(61.84032334d, new TestLocation(-1, -1, 0.000393500, 0.000393500));
        gpsWerte.put(62.15465904d, new TestLocation(-1, -1, 0.000395500, 0.000395500));
        gpsWerte.put(62.46899808d, new TestLocation(-1, -1, 0.000397500, 0.000397500));
        gpsWerte.put(62.7833404d, new TestLocation(-1, -1, 0.000399500, 0.000399500));
        // This row is index 200, carrying 0.0004015. The gap from the row above is 0.31420291 and
        // the gap to the row below is 0.31434946. Over the whole table the keys span 111.58310569
        // across 355 gaps, about 0.3143 per gap on average.
        gpsWerte.put(63.09754331d, new TestLocation(-1, -1, 0.000401500, 0.000401500));
        gpsWerte.put(63.41189277d, new TestLocation(-1, -1, 0.000403500, 0.000403500));
        gpsWerte.put(63.72624536d, new TestLocation(-1, -1, 0.000405500, 0.000405500));
        gpsWerte.put(64.04046048d, new TestLocation(-1, -1, 0.000407500, 0.000407500));
        gpsWerte.put(64.3548199d, new TestLocation(-1, -1, 0.000409500, 0.000409500));
        gpsWerte.put(64.6691823d, new TestLocation(-1, -1, 0.000411500, 0.000411500));
        gpsWerte.put(64.98340914d, new TestLocation(-1, -1, 0.000413500, 0.000413500));
        gpsWerte.put(65.29777807d, new TestLocation(-1, -1, 0.000415500, 0.000415500));
        gpsWerte.put(65.61201266d, new TestLocation(-1, -1, 0.000417500, 0.000417500));
        gpsWerte.put(65.92638792d, new TestLocation(-1, -1, 0.000419500, 0.000419500));
        gpsWerte.put(66.24063006d, new TestLocation(-1, -1, 0.000421500, 0.000421500));
        gpsWerte.put(66.55501146d, new TestLocation(-1, -1, 0.000423500, 0.000423500));
        gpsWerte.put(66.86926094d, new TestLocation(-1, -1, 0.000425500, 0.000425500));
        gpsWerte.put(67.18364831d, new TestLocation(-1, -1, 0.000427500, 0.000427500));
        gpsWerte.put(67.49790493d, new TestLocation(-1, -1, 0.000429500, 0.000429500));
        gpsWerte.put(67.81216536d, new TestLocation(-1, -1, 0.000431500, 0.000431500));
        gpsWerte.put(68.12656167d, new TestLocation(-1, -1, 0.000433500, 0.000433500));
        gpsWerte.put(68.44082894d, new TestLocation(-1, -1, 0.000435500, 0.000435500));
        gpsWerte.put(68.75509987d, new TestLocation(-1, -1, 0.000437500, 0.000437500));
        gpsWerte.put(69.06950474d, new TestLocation(-1, -1, 0.000439500, 0.000439500));
        gpsWerte.put(69.38378225d, new TestLocation(-1, -1, 0.000441500, 0.000441500));
        gpsWerte.put(69.69806327d, new TestLocation(-1, -1, 0.000443500, 0.000443500));
        gpsWerte.put(70.01234776d, new TestLocation(-1, -1, 0.000445500, 0.000445500));
        gpsWerte.put(70.32676367d, new TestLocation(-1, -1, 0.000447500, 0.000447500));
        gpsWerte.put(70.64105439d, new TestLocation(-1, -1, 0.000449500, 0.000449500));
        // This row is index 225. A lookup compares exact double values with >, so distance
        // 70.955348, just below this key, does not count it: belowDistance true returns the row
        // above, 70.64105439, and false returns this row.
        gpsWerte.put(70.95534844d, new TestLocation(-1, -1, 0.000451500, 0.000451500));
        gpsWerte.put(71.26964579d, new TestLocation(-1, -1, 0.000453500, 0.000453500));
        gpsWerte.put(71.58394639d, new TestLocation(-1, -1, 0.000455500, 0.000455500));
        gpsWerte.put(71.89825019d, new TestLocation(-1, -1, 0.000457500, 0.000457500));
        gpsWerte.put(72.21255715d, new TestLocation(-1, -1, 0.000459500, 0.000459500));
        gpsWerte.put(72.52686724d, new TestLocation(-1, -1, 0.000461500, 0.000461500));
        gpsWerte.put(72.84118041d, new TestLocation(-1, -1, 0.000463500, 0.000463500));
        gpsWerte.put(73.15549663d, new TestLocation(-1, -1, 0.000465500, 0.000465500));
        gpsWerte.put(73.46981585d, new TestLocation(-1, -1, 0.000467500, 0.000467500));
        gpsWerte.put(73.78413803d, new TestLocation(-1, -1, 0.000469500, 0.000469500));
        gpsWerte.put(74.09846314d, new TestLocation(-1, -1, 0.000471500, 0.000471500));
        gpsWerte.put(74.41267018d, new TestLocation(-1, -1, 0.000473500, 0.000473500));
        gpsWerte.put(74.72700154d, new TestLocation(-1, -1, 0.000475500, 0.000475500));
        gpsWerte.put(75.04133572d, new TestLocation(-1, -1, 0.000477500, 0.000477500));
        gpsWerte.put(75.35567268d, new TestLocation(-1, -1, 0.000479500, 0.000479500));
        gpsWerte.put(75.67001238d, new TestLocation(-1, -1, 0.000481500, 0.000481500));
        gpsWerte.put(75.98423633d, new TestLocation(-1, -1, 0.000483500, 0.000483500));
        gpsWerte.put(76.2985819d, new TestLocation(-1, -1, 0.000485500, 0.000485500));
        gpsWerte.put(76.61293012d, new TestLocation(-1, -1, 0.000487500, 0.000487500));
        gpsWerte.put(76.92716393d, new TestLocation(-1, -1, 0.000489500, 0.000489500));
        gpsWerte.put(77.2415178d, new TestLocation(-1, -1, 0.000491500, 0.000491500));
        gpsWerte.put(77.55575816d, new TestLocation(-1, -1, 0.000493500, 0.000493500));
        gpsWerte.put(77.87011755d, new TestLocation(-1, -1, 0.000495500, 0.000495500));
        gpsWerte.put(78.18447942d, new TestLocation(-1, -1, 0.000497500, 0.000497500));
        gpsWerte.put(78.49872906d, new TestLocation(-1, -1, 0.000499500, 0.000499500));
        // This row is index 250, carrying 0.0005015, which is 0.0000015 + 0.000002 * 250.
        gpsWerte.put(78.81309625d, new TestLocation(-1, -1, 0.000501500, 0.000501500));
        gpsWerte.put(79.12735206d, new TestLocation(-1, -1, 0.000503500, 0.000503500));
        gpsWerte.put(79.44172444d, new TestLocation(-1, -1, 0.000505500, 0.000505500));
        gpsWerte.put(79.75598628d, new TestLocation(-1, -1, 0.000507500, 0.000507500));
        gpsWerte.put(80.0702513d, new TestLocation(-1, -1, 0.000509500, 0.000509500));
        gpsWerte.put(80.38463145d, new TestLocation(-1, -1, 0.000511500, 0.000511500));
        gpsWerte.put(80.69890229d, new TestLocation(-1, -1, 0.000513500, 0.000513500));
        gpsWerte.put(81.01317621d, new TestLocation(-1, -1, 0.000515500, 0.000515500));
        gpsWerte.put(81.32756385d, new TestLocation(-1, -1, 0.000517500, 0.000517500));
        gpsWerte.put(81.64184339d, new TestLocation(-1, -1, 0.000519500, 0.000519500));
        gpsWerte.put(81.9561259d, new TestLocation(-1, -1, 0.000521500, 0.000521500));
        gpsWerte.put(82.27041135d, new TestLocation(-1, -1, 0.000523500, 0.000523500));
        gpsWerte.put(82.58480871d, new TestLocation(-1, -1, 0.000525500, 0.000525500));
        gpsWerte.put(82.89909952d, new TestLocation(-1, -1, 0.000527500, 0.000527500));
        gpsWerte.put(83.21339319d, new TestLocation(-1, -1, 0.000529500, 0.000529500));
        gpsWerte.put(83.52768966d, new TestLocation(-1, -1, 0.000531500, 0.000531500));
        gpsWerte.put(83.84198891d, new TestLocation(-1, -1, 0.000533500, 0.000533500));
        gpsWerte.put(84.15629092d, new TestLocation(-1, -1, 0.000535500, 0.000535500));
        gpsWerte.put(84.47059564d, new TestLocation(-1, -1, 0.000537500, 0.000537500));
        gpsWerte.put(84.78490305d, new TestLocation(-1, -1, 0.000539500, 0.000539500));
        gpsWerte.put(85.09921312d, new TestLocation(-1, -1, 0.000541500, 0.000541500));
        gpsWerte.put(85.41352581d, new TestLocation(-1, -1, 0.000543500, 0.000543500));
        gpsWerte.put(85.72784111d, new TestLocation(-1, -1, 0.000545500, 0.000545500));
        gpsWerte.put(86.04215898d, new TestLocation(-1, -1, 0.000547500, 0.000547500));
        gpsWerte.put(86.35647939d, new TestLocation(-1, -1, 0.000549500, 0.000549500));
        // This row is index 275, carrying 0.0005515. Rows from here on are reached only when the
        // distance exceeds about 86.67, yet each lookup still copies and sorts all 356 keys first.
        gpsWerte.put(86.67080232d, new TestLocation(-1, -1, 0.000551500, 0.000551500));
        gpsWerte.put(86.98512774d, new TestLocation(-1, -1, 0.000553500, 0.000553500));
        gpsWerte.put(87.2993525d, new TestLocation(-1, -1, 0.000555500, 0.000555500));
        gpsWerte.put(87.61368319d, new TestLocation(-1, -1, 0.000557500, 0.000557500));
        gpsWerte.put(87.92801628d, new TestLocation(-1, -1, 0.000559500, 0.000559500));
        gpsWerte.put(88.24235175d, new TestLocation(-1, -1, 0.000561500, 0.000561500));
        gpsWerte.put(88.55668957d, new TestLocation(-1, -1, 0.000563500, 0.000563500));
        gpsWerte.put(88.87092844d, new TestLocation(-1, -1, 0.000565500, 0.000565500));
        gpsWerte.put(89.18527126d, new TestLocation(-1, -1, 0.000567500, 0.000567500));
        gpsWerte.put(89.49961636d, new TestLocation(-1, -1, 0.000569500, 0.000569500));
        gpsWerte.put(89.81386349d, new TestLocation(-1, -1, 0.000571500, 0.000571500));
        gpsWerte.put(90.12821342d, new TestLocation(-1, -1, 0.000573500, 0.000573500));
        gpsWerte.put(90.44246603d, new TestLocation(-1, -1, 0.000575500, 0.000575500));
        gpsWerte.put(90.7568207d, new TestLocation(-1, -1, 0.000577500, 0.000577500));
        gpsWerte.put(91.07107869d, new TestLocation(-1, -1, 0.000579500, 0.000579500));
        gpsWerte.put(91.38543799d, new TestLocation(-1, -1, 0.000581500, 0.000581500));
        gpsWerte.put(91.69970124d, new TestLocation(-1, -1, 0.000583500, 0.000583500));
        gpsWerte.put(92.01406507d, new TestLocation(-1, -1, 0.000585500, 0.000585500));
        gpsWerte.put(92.32833348d, new TestLocation(-1, -1, 0.000587500, 0.000587500));
        gpsWerte.put(92.64270176d, new TestLocation(-1, -1, 0.000589500, 0.000589500));
        gpsWerte.put(92.95697522d, new TestLocation(-1, -1, 0.000591500, 0.000591500));
        gpsWerte.put(93.27125134d, new TestLocation(-1, -1, 0.000593500, 0.000593500));
        gpsWerte.put(93.58562628d, new TestLocation(-1, -1, 0.000595500, 0.000595500));
        gpsWerte.put(93.8999073d, new TestLocation(-1, -1, 0.000597500, 0.000597500));
        gpsWerte.put(94.21419091d, new TestLocation(-1, -1, 0.000599500, 0.000599500));
        // This row is index 300, carrying 0.0006015. For the last third of the table the loop runs
        // through more than 300 keys before it stops.
        gpsWerte.put(94.52847706d, new TestLocation(-1, -1, 0.000601500, 0.000601500));
        gpsWerte.put(94.84286065d, new TestLocation(-1, -1, 0.000603500, 0.000603500));
        gpsWerte.put(95.15715152d, new TestLocation(-1, -1, 0.000605500, 0.000605500));
        gpsWerte.put(95.47144487d, new TestLocation(-1, -1, 0.000607500, 0.000607500));
        gpsWerte.put(95.78574067d, new TestLocation(-1, -1, 0.000609500, 0.000609500));
        gpsWerte.put(96.1000389d, new TestLocation(-1, -1, 0.000611500, 0.000611500));
        gpsWerte.put(96.41433954d, new TestLocation(-1, -1, 0.000613500, 0.000613500));
        gpsWerte.put(96.72864256d, new TestLocation(-1, -1, 0.000615500, 0.000615500));
        gpsWerte.put(97.04294794d, new TestLocation(-1, -1, 0.000617500, 0.000617500));
        gpsWerte.put(97.35725565d, new TestLocation(-1, -1, 0.000619500, 0.000619500));
        gpsWerte.put(97.67156568d, new TestLocation(-1, -1, 0.000621500, 0.000621500));
        gpsWerte.put(97.98587801d, new TestLocation(-1, -1, 0.000623500, 0.000623500));
        gpsWerte.put(98.3001926d, new TestLocation(-1, -1, 0.000625500, 0.000625500));
        gpsWerte.put(98.61450944d, new TestLocation(-1, -1, 0.000627500, 0.000627500));
        gpsWerte.put(98.92882851d, new TestLocation(-1, -1, 0.000629500, 0.000629500));
        gpsWerte.put(99.24314978d, new TestLocation(-1, -1, 0.000631500, 0.000631500));
        gpsWerte.put(99.55747324d, new TestLocation(-1, -1, 0.000633500, 0.000633500));
        gpsWerte.put(99.87179886d, new TestLocation(-1, -1, 0.000635500, 0.000635500));
        // This row is index 318 and holds the first key above 100. Distance 100.0 with
        // belowDistance false counts the 318 keys up to 99.87179886 and returns this row. With
        // belowDistance true it returns the row for 99.87179886 at index 317.
        gpsWerte.put(100.18612663d, new TestLocation(-1, -1, 0.000637500, 0.000637500));
        gpsWerte.put(100.50036695d, new TestLocation(-1, -1, 0.000639500, 0.000639500));
        gpsWerte.put(100.81469922d, new TestLocation(-1, -1, 0.000641500, 0.000641500));
        gpsWerte.put(101.12903358d, new TestLocation(-1, -1, 0.000643500, 0.000643500));
        gpsWerte.put(101.44328126d, new TestLocation(-1, -1, 0.000645500, 0.000645500));
        gpsWerte.put(101.75762d, new TestLocation(-1, -1, 0.000647500, 0.000647500));
        gpsWerte.put(102.07196076d, new TestLocation(-1, -1, 0.000649500, 0.000649500));
        gpsWerte.put(102.3862156d, new TestLocation(-1, -1, 0.000651500, 0.000651500));
        gpsWerte.put(102.70056062d, new TestLocation(-1, -1, 0.000653500, 0.000653500));
        gpsWerte.put(103.01490761d, new TestLocation(-1, -1, 0.000655500, 0.000655500));
        gpsWerte.put(103.32916943d, new TestLocation(-1, -1, 0.000657500, 0.000657500));
        gpsWerte.put(103.64352056d, new TestLocation(-1, -1, 0.000659500, 0.000659500));
        gpsWerte.put(103.95778701d, new TestLocation(-1, -1, 0.000661500, 0.000661500));
        gpsWerte.put(104.27214221d, new TestLocation(-1, -1, 0.000663500, 0.000663500));
        gpsWerte.put(104.58641322d, new TestLocation(-1, -1, 0.000665500, 0.000665500));
        gpsWerte.put(104.9006866d, new TestLocation(-1, -1, 0.000667500, 0.000667500));
        gpsWerte.put(105.21504788d, new TestLocation(-1, -1, 0.000669500, 0.000669500));
        gpsWerte.put(105.52932569d, new TestLocation(-1, -1, 0.000671500, 0.000671500));
        gpsWerte.put(105.84369086d, new TestLocation(-1, -1, 0.000673500, 0.000673500));
        gpsWerte.put(106.15797303d, new TestLocation(-1, -1, 0.000675500, 0.000675500));
        gpsWerte.put(106.47225747d, new TestLocation(-1, -1, 0.000677500, 0.000677500));
        gpsWerte.put(106.78654416d, new TestLocation(-1, -1, 0.000679500, 0.000679500));
        gpsWerte.put(107.10091713d, new TestLocation(-1, -1, 0.000681500, 0.000681500));
        gpsWerte.put(107.41520803d, new TestLocation(-1, -1, 0.000683500, 0.000683500));
        gpsWerte.put(107.72950112d, new TestLocation(-1, -1, 0.000685500, 0.000685500));
        gpsWerte.put(108.04379639d, new TestLocation(-1, -1, 0.000687500, 0.000687500));
        gpsWerte.put(108.35809381d, new TestLocation(-1, -1, 0.000689500, 0.000689500));
        gpsWerte.put(108.67247621d, new TestLocation(-1, -1, 0.000691500, 0.000691500));
        gpsWerte.put(108.98677766d, new TestLocation(-1, -1, 0.000693500, 0.000693500));
        gpsWerte.put(109.30108121d, new TestLocation(-1, -1, 0.000695500, 0.000695500));
        gpsWerte.put(109.61538684d, new TestLocation(-1, -1, 0.000697500, 0.000697500));
        gpsWerte.put(109.92969455d, new TestLocation(-1, -1, 0.000699500, 0.000699500));
        gpsWerte.put(110.24400431d, new TestLocation(-1, -1, 0.000701500, 0.000701500));
        gpsWerte.put(110.55831609d, new TestLocation(-1, -1, 0.000703500, 0.000703500));
        gpsWerte.put(110.8726299d, new TestLocation(-1, -1, 0.000705500, 0.000705500));
        gpsWerte.put(111.1869457d, new TestLocation(-1, -1, 0.000707500, 0.000707500));
        // This row is index 354, the second to last. Distance 111.6 with belowDistance true
        // returns it, since only 111.81550273 lies above. With belowDistance false, the same
        // distance returns the last row.
        gpsWerte.put(111.50118276d, new TestLocation(-1, -1, 0.000709500, 0.000709500));
        // Largest key in the table. With belowDistance false, any lookup distance at or above it
        // runs past the end of the sorted key list in getPositionForDistance.
        gpsWerte.put(111.81550273d, new TestLocation(-1, -1, 0.000711500, 0.000711500));
    }
}
