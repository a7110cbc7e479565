// Stand-in for the Woosim printer SDK (not served by the registries here): only the members this project calls.
package com.woosim.printer;

public final class WoosimCmd {
    private WoosimCmd() {
    }

    /** ESC @ : the ESC/POS command that resets the printer to its power-on settings. */
    public static byte[] initPrinter() {
        return new byte[] { 0x1B, 0x40 };
    }
}
