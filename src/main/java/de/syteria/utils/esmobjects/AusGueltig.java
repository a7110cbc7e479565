/*
 * Decides whether a validity rule, identified by gueltigPs, applies on a given day. A rule is
 * either a Bitfeld, which takes precedence, or a text. The text lists weekdays, dates and date
 * ranges, each of which can be negated with '#', plus SFF keywords and BL tokens. checkGueltig
 * truncates the day to midnight, then scans the text token by token and keeps a running result.
 * Each SFF keyword is looked up through PersisterFactory for the current blPs, and the periods it
 * returns are spliced back into the remaining text as date ranges. Build rejects a missing key,
 * text or vdvServer.
 */
package de.syteria.utils.esmobjects;

import de.syteria.utils.datetime.DateDiff;
import de.syteria.utils.datetime.DateInterval;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.enums.Bundesland;
import de.syteria.utils.enums.Wochentag;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

public class AusGueltig {
    private final int gueltigPs;
    private final String gueltigText;
    private final Bitfeld bitfeld;
    private final String vdvServer;

    private AusGueltig(Build build) {
        this.gueltigPs = build.gueltigPs;
        this.gueltigText = build.gueltigText;
        this.bitfeld = build.bitfeld;
        this.vdvServer = build.vdvServer;
    }

    public String getVdvServer() {
        return vdvServer;
    }

    public int getGueltigPs() {
        return gueltigPs;
    }

    public String getGueltigText() {
        return gueltigText;
    }

    public Bitfeld getBitfeld() {
        return bitfeld;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AusGueltig gueltig = (AusGueltig) o;

        if (gueltigPs != gueltig.gueltigPs) return false;
        // gueltigText is never null in a built instance, because build() requires it. vdvServer
        // takes no part in equality or the hash.
        if (!gueltigText.equals(gueltig.gueltigText)) return false;
        return bitfeld != null ? bitfeld.equals(gueltig.bitfeld) : gueltig.bitfeld == null;
    }

    @Override
    public int hashCode() {
        int result = gueltigPs;
        result = 31 * result + gueltigText.hashCode();
        result = 31 * result + (bitfeld != null ? bitfeld.hashCode() : 0);
        return result;
    }

    /**
     * Delegates to checkGueltig, which also resets the caller's Calendar to midnight.
     */
    public boolean isGueltig(Calendar datum, int blPs) {
        return checkGueltig(this, datum, blPs);
    }

    public static boolean checkGueltig(AusGueltig g, Calendar datum, int blPs) {

        // Truncates the caller's Calendar in place so that day comparisons ignore the time of day;
        // the caller sees this change.
        datum.set(Calendar.HOUR_OF_DAY, 0);
        datum.set(Calendar.MINUTE, 0);
        datum.set(Calendar.SECOND, 0);
        datum.set(Calendar.MILLISECOND, 0);

        String gtx;
        Calendar dvon, dbis;
        Wochentag bisWTag, wtag;

        // A bitfield decides on its own; the text is read only when no bitfield is set.
        if (g.bitfeld != null) {
            return g.bitfeld.checkGueltig(datum);
        } else if (g.getGueltigText().toUpperCase().equals("TÄGLICH")) {
            return true;
        } else {
            // blPs 0 is rejected only on the text path, where SFF lookups need a state. A BL token
            // can still replace it later in the scan.
            if (blPs == 0) {
                throw new IllegalArgumentException("BundesLand Ps nicht gültig!");
            }
            boolean currentResult = false;
            boolean done = false, sffGefunden = false, wtagGefunden = false;
            int tTrennPos;
            String token, rest;
            // Text abschnittsweise bis zum nächsten ',' oder '-' auswerten
            gtx = g.getGueltigText().replace(" ", "") + ",- ";
            // wtag stays KEINER until a weekday or SFF token is parsed.
            wtag = Wochentag.KEINER;
            // Spaces have been removed and ",- " appended, so every token, the last one included,
            // is followed by both a ',' and a '-'. The scan ends once only the end of that tail
            // remains, or when a matching single date sets done.
            while ((gtx.length() > 3) && !done) {
                // The nearer separator ends the token. Example: for gtx "Mo-Fr,- " the '-' at
                // index 2 wins, so token is "Mo" and rest is "-Fr,- ", which marks a range.
                tTrennPos = Math.min(gtx.indexOf(','), gtx.indexOf('-'));
                token = gtx.substring(0, tTrennPos);
                rest = gtx.substring(tTrennPos);
                // A BL token sets the state used by later SFF lookups. Its code starts at the
                // fourth character and is resolved through Bundesland.getBy.
                if (token.contains("BL")) {
                    blPs = Bundesland.getBy(token.substring(3)).id;
                } else if (token.equals("TÄGLICH")) {
                    currentResult = true;
                } else {
                    boolean isNot = false;
                    // A leading '#' negates the token, so a match sets the result to false.
                    if (token.startsWith("#")) {
                        isNot = true;
                        token = token.substring(1);
                    }
                    if (token.contains(".")) { // Datum
                        try {
                            // Einstellige Jahreszahl wird mit führender 0 geschrieben
                            if (token.matches("\\d{1,2}\\.\\d{1,2}\\.\\d{1}")) {
                                String tmp[] = token.split("\\.");
                                token = tmp[0] + "." + tmp[1] + ".0" + tmp[2];
                            }
                            // Keine Jahreszahl im Datum => Jahr des geprüften Datums hinzufügen
                            if (!token.matches("\\d{1,2}\\.\\d{1,2}\\.\\d{2,4}")) {
                                token = appendYear(token, datum);
                            }
                            dvon = ESMFormat.parse(token);
                            // A '-' right after the date makes it a range. The end date runs to
                            // the next ',', which the appended tail guarantees, and gets the same
                            // year handling as the start.
                            if (rest.startsWith("-")) {
                                // Enddatum
                                tTrennPos = rest.indexOf(',');
                                token = rest.substring(1, tTrennPos);
                                rest = rest.substring(tTrennPos);
                                if (token.matches("\\d{1,2}\\.\\d{1,2}\\.\\d{1}")) {
                                    String tmp[] = token.split("\\.");
                                    token = tmp[0] + "." + tmp[1] + ".0" + tmp[2];
                                }
                                if (!token.matches("\\d{1,2}\\.\\d{1,2}\\.\\d{2,4}")) {
                                    token = appendYear(token, datum);
                                }
                                dbis = ESMFormat.parse(token);
                            } else {
                                dbis = dvon;
                            }
                            // True when the checked day lies from dvon to dbis, both ends
                            // inclusive.
                            if ((DateDiff.dateDiff(DateInterval.DAY, dvon, datum) >= 0L) &&
                                    (DateDiff.dateDiff(DateInterval.DAY, dbis, datum) <= 0L)) {
                                // Without an expanded SFF, a match sets the result to true. After
                                // an SFF it does so only when the SFF's wtag has index 9 or no
                                // weekday token came before.
                                if (!isNot) {
                                    if (!sffGefunden) {
                                        currentResult = true;
                                    }
                                    if (sffGefunden && wtag.getIndex() == 9) {
                                        currentResult = true;
                                    }
                                    // SFF ist gefunden und KEIN Wochentag
                                    if (sffGefunden && !wtagGefunden) {
                                        currentResult = true;
                                    }
                                } else {
                                    currentResult = false;
                                }
                                // A matching single date ends the scan unless the current wtag has
                                // index 9. After any match wtag and sffGefunden are reset, so the
                                // SFF context lasts only up to its first matching range.
                                if ((dvon.equals(dbis)) && (wtag.getIndex() != 9)) {
                                    done = true;
                                }
                                wtag = Wochentag.KEINER;
                                sffGefunden = false;
                            }
                        } catch (ParseException e) {
                            // Date text that cannot be parsed ends the evaluation with an
                            // IllegalArgumentException that names the token.
                            e.printStackTrace();
                            throw new IllegalArgumentException("Kein Datum: " + token);
                        }
                    } else { // kein '.' enthalten => Wochentag oder SFF
                        wtag = Wochentag.parse(token);
                        if (wtag.getIndex() <= 7) { // bis einschließlich 7 ist es ein Wochentag
                            if (rest.startsWith("-")) {
                                // The range end is read as the two characters after '-', so
                                // weekday codes have two characters. For example, "Mo-Fr" gives
                                // the bisWTag for "Fr" and leaves rest as ",- ".
                                bisWTag = Wochentag.parse(rest.substring(1, 3));
                                rest = rest.substring(3);
                            } else {
                                bisWTag = wtag;
                            }
                            // Walks from the start day up to bisWTag and sets the result on the
                            // first day that equals datum. If no day matches, the result stays as
                            // it was.
                            while (wtag.getIndex() <= bisWTag.getIndex() && wtag != Wochentag.UNDEFINED) {
                                if (wtag.is(datum)) {
                                    currentResult = !isNot;
                                    break;
                                }
                                // nächster Tag
                                wtag = wtag.increment();
                            }
                            wtagGefunden = true;
                        } else {
                            // token enthält einen SFF, dessen Tage als Datumsbereiche eingefügt werden
                            String prefix = isNot ? "#" : "";
                            // Art.valueOf throws an IllegalArgumentException for a token that
                            // names no constant.
                            List<AusSFFTag> sffTagList = PersisterFactory.getInstance()
                                    .getSfftPersister()
                                    .getFor(blPs, datum, AusSFFTag.Art.valueOf(token));
                            String sffTage = "";
                            // Each SFF period becomes ",von-bis", with '#' in front of von if the
                            // keyword was negated. It is put ahead of the rest so that the next
                            // iterations parse it as a date range.
                            for (AusSFFTag sffTag : sffTagList) {
                                sffTage += "," + prefix + ESMFormat.esmDatumDe(sffTag.getVon())
                                        + "-" + ESMFormat.esmDatumDe(sffTag.getBis());
                            }
                            if(sffTage.isEmpty()) { // kein SFF Gefunden
                                // When this state and day have no periods, a non-negated SF token
                                // forces the result to false.
                                if(!isNot && wtag == Wochentag.SF) {
                                    currentResult = false;
                                }
                            } else {
                            	// SFF gefunden
                            	sffGefunden = true;
                            }
                            rest = sffTage + rest;
                        }
                    }
                }
                // Drops the separator character that rest starts with.
                gtx = rest.substring(1);
            }
            return currentResult;
        }
    }

    /**
     * Appends the year of c only to a bare day.month such as 5.3, which becomes 5.3 followed by
     * '.' and that year. Any other text comes back unchanged.
     */
    private static String appendYear(String datum, Calendar c) {

        if (!datum.matches("\\d{1,2}\\.\\d{1,2}")) {
            return datum;
        }

        return datum + '.' + c.get(Calendar.YEAR);
    }

    @Override
    public String toString() {
        return "AusGueltig{" +
                "gueltigPs=" + gueltigPs +
                ", gueltigText='" + gueltigText + '\'' +
                ", vdvServer='" + vdvServer + '\'' +
                ", bitfeld='" + (bitfeld == null ? "null" : bitfeld.getBitfeldText()) + '\'' +
                '}';
    }

    public static class Build implements Builder<AusGueltig> {

        private int gueltigPs;
        private String gueltigText;
        private String vdvServer;
        private Bitfeld bitfeld = null;

        public Build setVdvServer(String vdvServer) {
            this.vdvServer = vdvServer;
            return this;
        }

        public Build setGueltigPs(int gueltigPs) {
            this.gueltigPs = gueltigPs;
            return this;
        }

        public Build setGueltigText(String gueltigText) {
            this.gueltigText = gueltigText;
            return this;
        }

        public Build setBitfeld(Bitfeld bitfeld) {
            this.bitfeld = bitfeld;
            return this;
        }

        @Override
        public AusGueltig build() {
            // gueltigPs 0 counts as unset, so no rule can have key 0.
            if (gueltigPs == 0 || gueltigText == null || vdvServer == null) {
                throw new IllegalStateException("GültigPs, GültigText und vdvServer müssen gesetzt sein!");
            }
            return new AusGueltig(this);
        }
    }
}
