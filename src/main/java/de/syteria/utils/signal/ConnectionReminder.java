/*
 * Times how long the internet status stays RED and reports when that exceeds MAX_DAUER. The
 * constructor registers a StatusListener on the factory's status object, and that listener feeds
 * onStatus. close removes the registration again.
 */
package de.syteria.utils.signal;

import de.syteria.utils.enums.StatusFlag;
import de.syteria.utils.init.SyteriaFactory;

public class ConnectionReminder implements StatusHandler {
	private StatusListener statusListener;
	/**
	 * -1 means no red period is being timed. Otherwise the field holds the time of the first RED
	 * seen.
	 */
	private long connectionRedStart = -1;

	public static final int MAX_DAUER = 1000 * 60 * 2;// 2 Min

	public ConnectionReminder() {
		Status status = SyteriaFactory.getInstance().getStatusObject();
		statusListener = new StatusListener(this, status);
		status.addPropertyChangeListener(statusListener);
	}

	public void close() {
	SyteriaFactory.getInstance().getStatusObject().removePropertyChangeListener(statusListener);
	}
	
	@Override
	public void onStatus(Status status, String property) {
		if ("PROPERTY_internetStatus".equals(property)) {
			redStatusExeededMAX_DAUER(status);
		}
	}


	public boolean redStatusExeededMAX_DAUER(StatusProperties props) {
		long now = SyteriaFactory.getInstance().getNow().getTime();
		boolean neededToWarn = false;
		if (props.getInternetStatus() == StatusFlag.RED) {
			// The first RED only records the start and returns false. Example: with the start at
			// 0, a check at 120000 still returns false because the test is strictly greater; a
			// check at 120001 returns true.
			if (connectionRedStart == -1) {
				connectionRedStart = now;
			} else if ((now - connectionRedStart) > MAX_DAUER) {
				neededToWarn = true;
			}
		}
		// Only GREEN resets the timer. Any other flag leaves a running red period untouched.
		if (props.getInternetStatus() == StatusFlag.GREEN) {
			connectionRedStart = -1;
		}
		return neededToWarn;
	}

}
