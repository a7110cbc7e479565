/*
 * Callback that receives the Status and the name of the property that changed, including replayed
 * initial values.
 */
package de.syteria.utils.signal;

public interface StatusHandler {
	public void onStatus(Status status, String propertyName);
}
