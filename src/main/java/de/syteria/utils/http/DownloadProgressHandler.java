package de.syteria.utils.http;

/**
 * Interface zum Melden vom Fortschritt beim Download.
 */
public interface DownloadProgressHandler {

	/**
	 * Reports the total; setCurrentContentLength reports progress against it.
	 */
	void setExpectedContentLength(int length);

	void setCurrentContentLength(int length);

	void setName(CharSequence name);

}
