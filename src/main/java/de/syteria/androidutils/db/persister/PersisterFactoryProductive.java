/*
 * Registers itself as the shared PersisterFactory instance when constructed, creates a single
 * FahrtwunschPersister lazily on first request, and closes it together with the factory.
 */
package de.syteria.androidutils.db.persister;

import de.syteria.utils.db.FahrtwunschPersister;
import de.syteria.utils.db.PersisterFactory;

public class PersisterFactoryProductive extends PersisterFactory {
    protected FahrtwunschPersister fwPersister;

    public PersisterFactoryProductive() {
        PersisterFactory.instance = this;
    }

    @Override
    public void close() {
        super.close();
        // Stays null if the persister was never requested, in which case close skips it.
        if ( fwPersister != null ) {
            fwPersister.close();
        }
    }

    @Override
    public FahrtwunschPersister getFahrtwunschPersister() {
        if ( fwPersister == null ) {
            fwPersister = new FahrtwunschPersister();
        }
        return fwPersister;
    }
}
