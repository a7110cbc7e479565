/*
 * Loads AusSFFTag rows from the SFFT table through AbstractLoader, supplying the select text, a
 * primary-key condition and the mapping from a reader row. getFor builds the filter for one state,
 * one Art and one date.
 */
package de.syteria.utils.db;

import de.syteria.utils.datetime.DatumFormat;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.esmobjects.AusSFFTag;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

public class SfftPersister extends AbstractLoader<AusSFFTag> {

    public SfftPersister() {
        this.type = AusSFFTag.class;
    }


    /**
     * A row matches when BundeslandPs is 0 or the given value, SFFTArt equals the string form of
     * art, and datum lies between SFFTVon and SFFTBis with both ends inclusive.
     */
    public List<AusSFFTag> getFor(int bundeslandPs, Calendar datum, AusSFFTag.Art art) {
        String datumSql = ESMFormat.datum2SQL(datum, DatumFormat.Datum);

        return getByWhereClause(
                " (BundeslandPs=0 OR BundeslandPs=" + bundeslandPs + ")" +
                " AND SFFTArt='" +  art + "'" +
                " AND (" +
                "SFFTVon<=" + datumSql +
                " AND SFFTBis>=" + datumSql +
                ")",
                ""
        );
    }

    @Override
    protected AusSFFTag buildFromRdr(ESMDataReader rdr, String... params) {
        try {
            return (new AusSFFTag.Build())
                    .setSfftVon(ESMFormat.parse(rdr.getString("SFFTVon")))
                    .setSftBis(ESMFormat.parse(rdr.getString("SFFTBis")))
                    .setBundeslandPs(rdr.getInt("BundeslandPs"))
                    .setArt(AusSFFTag.Art.valueOf(rdr.getString("SFFTArt")))
                    .setBez(rdr.getString("SFFTBez"))
                    .build();
        } catch (ParseException e) {
            // A date that fails to parse yields AusSFFTag.INVALID instead of an exception. SFFTArt
            // must hold an Art constant name, or valueOf throws.
            e.printStackTrace();
            return AusSFFTag.INVALID;
        }

    }

    @Override
    protected String sqlSelectString() {
        return "select SFFTPs, SFFTVon, SFFTBis, BundeslandPs, SFFTArt, SFFTBez from SFFT WHERE 1=1";
    }

    @Override
    protected StringBuilder getWherePs(int ganzPs) {
        StringBuilder result = new StringBuilder();

        return result.append(" SFFTPs=").append(ganzPs);
    }
}
