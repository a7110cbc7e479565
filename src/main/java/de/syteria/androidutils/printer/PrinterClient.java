/*
 * A printer status listener that can also get and set the WoosimServer it works with.
 */
package de.syteria.androidutils.printer;

import de.syteria.androidutils.printer.backend.WoosimServer;

public interface PrinterClient extends PrinterStatusListener {

  WoosimServer getPrintService();

  void setPrintService( WoosimServer printService );
}
