/*
 * Gives each thread its own SimpleDateFormat, created on first get() from the stored pattern with
 * ESMInit.LOCALE and the Europe/Berlin zone, so threads never share one formatter's state.
 */
package de.syteria.utils.datetime;

import de.syteria.utils.init.ESMInit;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class SyteriaDateFormat extends ThreadLocal<DateFormat> {

	private String pattern;
	
	public SyteriaDateFormat(String pattern) {
		super();
		this.pattern = pattern;
	}

	@Override
    protected DateFormat initialValue() {
		DateFormat df = new SimpleDateFormat(pattern, ESMInit.LOCALE);
		df.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        return df;
    }

}
