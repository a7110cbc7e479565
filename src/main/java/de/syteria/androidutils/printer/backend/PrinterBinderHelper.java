package de.syteria.androidutils.printer.backend;

import de.syteria.androidutils.printer.PrinterClient;

/**
 * Reicht einen WoosimServer an einen PrinterClient weiter.
 */
public class PrinterBinderHelper {
	private final PrinterClient accessor;
	
	/**
	 * Instantiates a new printer binder helper.
	 *
	 * @param accessor accessor
	 */
	public PrinterBinderHelper(PrinterClient accessor) {
		this.accessor= accessor;
	}

	/**
	 * Registers a Printservice in a Client.
	 *
	 * @param service The PrintService the client gets access to.
	 */
	public void setPrintservice(WoosimServer service) {
		// Hands the server straight to the client given in the constructor. Nothing is kept here.
		this.accessor.setPrintService(service);
	}
}
