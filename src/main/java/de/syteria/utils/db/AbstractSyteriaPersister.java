/*
 * Base for persisters: the constructor fills the protocol logger and factory from SyteriaFactory
 * and keeps an error-message buffer that subclasses pass to database calls. Small helpers convert
 * collections and booleans for SQL.
 */
package de.syteria.utils.db;

import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.DefaultFallbackESMProtokoll;
import de.syteria.utils.log.ESMProtokoll;

import java.util.Collection;

public abstract class AbstractSyteriaPersister  {

    protected ESMProtokoll protokoll;
    protected final SyteriaFactory syteriaFactory;
    protected StringBuilder msg;

    public AbstractSyteriaPersister() {
        this(new StringBuilder());
    }

    public AbstractSyteriaPersister(StringBuilder msg) {
        protokoll = SyteriaFactory.getInstance().getProtokoll();
        syteriaFactory = SyteriaFactory.getInstance();
        this.msg = msg;
    }

    void close() {
        // After close, protocol writes go to a fallback logger instead of the factory's.
        protokoll = new DefaultFallbackESMProtokoll() {};
    }

    public void setMsg(StringBuilder msg) {
        this.msg = msg;
    }

    protected String collectionToKommaSeparatedString(Collection<?> collection) {
        // Joins with commas and no spaces, e.g. [1, 2] gives 1,2; an empty collection gives an
        // empty string.
        StringBuilder sb = new StringBuilder();
        for (Object s : collection) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(s);
        }
        return sb.toString();
    }

    public int booleanToDbInt(boolean b) {
        return b ? 1 : 0;
    }

    public boolean intDbToBoolean(int i) {
        return i != 0;
    }
}
