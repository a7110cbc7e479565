package de.syteria.utils.db;

import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.esmobjects.AusGueltig;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.log.ESMProtokollEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstrakte Klasse ähnlich einem DataLoader der Data Mapper Pattern.
 * Diese soll die Bereitstellung von Geschäftsobjekten kapseln.
 *
 * @param <T>    Objekttyp
 */
public abstract class AbstractLoader<T> extends AbstractSyteriaPersister implements DatabaseLoader<T>  {

    /**
     * This field hides the parent's final syteriaFactory. Both are set from
     * SyteriaFactory.getInstance().
     */
    protected SyteriaFactory syteriaFactory;

    /**
     * Stays null unless a subclass sets it. It only matters for the null return in getById.
     */
    protected Class<T> type = null;

    public AbstractLoader() {
        super();
        this.syteriaFactory = SyteriaFactory.getInstance();
    }

    protected abstract String sqlSelectString();

    protected abstract StringBuilder getWherePs(int id);

    @Override
    public List<T> getAll(String... params) {
        // params must hold at least one element, and params[0] must not be null.
        if (params[0].isEmpty()) {

            // Wenn der Parameter fehlt, aber die Tabelle in der DB einen VdvServerId-Parameter enthält, wird das im Protokoll vermerkt.
            if (this.sqlSelectString().contains("VdvServerId")) {
                SyteriaFactory.getInstance().getProtokoll().write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER,
                        this.getClass(), "VdvServerId nicht als Parameter übergeben!").typInfo(ESMProtokoll.Typ.FEHLER).func("getAll")
                        .exception(new Exception("VdvServerId nicht als Parameter übergeben!")).build());
            }
            // An empty where clause appends no condition, so rows of all servers are returned.
            return getByWhereClause("", params);
        } else {
            // Single quotes in the server ID are doubled so it stays inside the literal.
            return getByWhereClause(" VdvServerId='" + params[0].replace("'", "''") + "'", params);
        }
    }

    /**
     * Holt eine Liste von Objekten in der Datenbank anhand der bereits fertigen SelectStatements
     *
     * @param selectStatement Datenbank SelectStatement
     * @param vdvServerId
     *
     * @return Objektliste
     */
    protected List<T> getBySelectString(CharSequence selectStatement, String vdvServerId) {
        List<T> returnVector = new ArrayList<>();
        StringBuilder fehlerText = new StringBuilder();
        // Select, alle Zeilen loopen und Objekte erzeugen
        ESMDataReader rdr = syteriaFactory.open(selectStatement, fehlerText);
        if (rdr.getLetzterFehler() == DbFehlerEnum.noError) {
            while (rdr.read() == DbFehlerEnum.noError) {
                returnVector.add(buildFromRdr(rdr, vdvServerId));
            }
        } else {
            rdr.close();
            throw new IllegalStateException("Select fehlgeschlagen: " + fehlerText);
        }
        rdr.close();
        return returnVector;
    }

    @Override
    public List<T> getByWhereClause(String whereClause, String... params) {
        StringBuilder selectStatement = new StringBuilder(this.sqlSelectString());
        if (whereClause != null && !whereClause.isEmpty()) {
            // The clause is joined with " AND ", so sqlSelectString must already contain a WHERE
            // condition.
            selectStatement.append(" AND ").append(whereClause);
        }
        return getBySelectString(selectStatement, params[0]);
    }

    /**
     * Liest ein Objekt anhand der ID aus der Datenbank
     *
     * @param id
     * @param params Prüft, ob es sich um ein Objekt des angemeldeten Servers oder
     * anderer Server handelt, deren Objekte zusätzlich mit ausgelesen werden. Wird benötigt,
     * wenn mehrere VDV-Server zur Verfügung stehen und Objekte auf anderen Servern noch verfügbar
     * sind. Besipiel: Linien-IDs von Anschlussfahrzeuge
     *
     * @return Objekt
     */
    @Override
    public T getById(int id, String... params) {
        StringBuilder selectStatement;
        List<T> vG;
        if (params[0].isEmpty()) {

            // Wenn der Parameter fehlt, aber die Tabelle in der DB einen VdvServerId-Parameter enthält, wird das im Protokoll vermerkt.
            if (this.sqlSelectString().contains("VdvServerId")) {
                SyteriaFactory.getInstance().getProtokoll().write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER,
                        this.getClass(), "VdvServerId nicht als Parameter übergeben!").typInfo(ESMProtokoll.Typ.FEHLER)
                        .exception(new Exception("VdvServerId nicht als Parameter übergeben!")).func("getById").build());
            }
            selectStatement = getWherePs(id);
            vG = getByWhereClause(selectStatement.toString(), params);
            // Without a server ID there is no empty check. No match throws
            // IndexOutOfBoundsException from get(0), even for AusGueltig.
            return vG.get(0);
        } else {
            // mit diesem Suchstring holen wir uns das Objekt des angemeldeten Servers
            selectStatement = getWherePs(id).append(" AND VdvServerId='").append(params[0].replace("'", "''")).append('\'');
            vG = getByWhereClause(selectStatement.toString(), params);
            // With a server ID, a miss returns null only for AusGueltig and throws for every other
            // type.
            if (vG.size() == 0) {
                // Kein Eintrag gefunden
                if (this.type == AusGueltig.class) {
                    return null;
                } else {
                    throw new IndexOutOfBoundsException("Id " + id + " nicht gefunden!");
                }
            }
            // With several matching rows, the first one read is returned.
            return vG.get(0);
        }
    }

    /**
     * getBySelectString passes only params[0], the server ID, on to this method.
     */
    protected abstract T buildFromRdr(ESMDataReader rdr, String... params);
}
