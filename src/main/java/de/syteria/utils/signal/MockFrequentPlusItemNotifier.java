package de.syteria.utils.signal;

public class MockFrequentPlusItemNotifier extends FrequentPlusItemNotifier {

    public MockFrequentPlusItemNotifier() {
        super(null);
        // Code that reaches the shared instance gets this mock until shutdown sets the field back
        // to null.
        instance = this;
    }

    @Override
    /** {@inheritDoc} */
    public void shutdown() {
        instance = null;
    }

    @Override
    /** {@inheritDoc} */
    public void setFehlerActive(boolean fehlerActive) {
        throw new IllegalStateException("Timer nicht initialisiert im Test");
    }

    @Override
    /** {@inheritDoc} */
    public void neuerAuftrag(int anzahlWartend, String auftrag) {
        throw new IllegalStateException("Timer nicht initialisiert im Test");
    }

    @Override
    /** {@inheritDoc} */
    public void neueHaltestellen(int anzahlAuftrage, String auftragsBezeichnung) {
        throw new IllegalStateException("Timer nicht initialisiert im Test");
    }
}
