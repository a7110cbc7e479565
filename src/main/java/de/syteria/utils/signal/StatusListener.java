/*
 * Turns PropertyChangeEvents from a Status into StatusHandler.onStatus calls. Each call passes the
 * Status given at construction and the event's property name. Each listener draws an index from a
 * static counter, and equality uses the handler together with that index. As a result, two
 * listeners built for the same handler never count as equal.
 */
package de.syteria.utils.signal;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class StatusListener implements PropertyChangeListener {

	private static int nextIndex = 1;
	private StatusHandler handler;
	private int index;
	private Status statusObject;

	public StatusListener(StatusHandler handler, Status statusObject) {
		// Chaining to the private constructor makes every instance draw the next index.
		this();
		this.handler = handler;
		this.statusObject = statusObject;
	}

	private StatusListener() {
		index = nextIndex++;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// The old and new values are not passed on, so the handler must read the current value
		// from the Status itself.
		handler.onStatus(statusObject, evt.getPropertyName());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((handler == null) ? 0 : handler.hashCode());
		result = prime * result + index;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StatusListener other = (StatusListener) obj;
		if (handler == null) {
			if (other.handler != null)
				return false;
		} else if (!handler.equals(other.handler))
			return false;
		if (index != other.index)
			return false;
		return true;
	}
}
