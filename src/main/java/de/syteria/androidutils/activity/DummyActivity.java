/*
 * Minimal concrete subclass of SyteriaPausableActivity that shows a fixed layout and counts calls
 * to cleanupForMemoryRelease in cleanupCalled. onCreate resets the count to 0, and each onStop or
 * qualifying trim-memory event raises it. The other required members return null or false, or do
 * nothing.
 */
package de.syteria.androidutils.activity;

import android.os.Bundle;
import android.view.Menu;

import de.syteria.androidutils.R;
import de.syteria.utils.init.SyteriaFactory;

public class DummyActivity extends SyteriaPausableActivity {

    public int cleanupCalled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Content-View mit vorhandenem Layout füllen
        setContentView(R.layout.activity_dummy);
        cleanupCalled = 0;
    }

    @Override
    protected String getTag() {
        return SyteriaFactory.getInstance().TAG();
    }

    @Override
    protected void cleanupForMemoryRelease() {
        cleanupCalled++;
    }

    @Override
    public ActivityFehlerAndStatusManager getFehlerManager() {
        return null;
    }

    @Override
    public void refreshDatenAnzeige(int dataPsVeraendert) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
}
