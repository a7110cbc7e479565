package de.syteria.utils.log;

/**
 * Logger Klasse.
 * Die Instanz wird von der jeweiligen Implementierung gesetzt.
 */
public abstract class SyteriaLogger  {
	/**
	 * Set by a concrete subclass, such as in the SyteriaConsoleLogger constructor. It stays null
	 * until one has been created.
	 */
	protected static SyteriaLogger instance = null;
	
	/**
	 * Reads the field once, so the null check and the return use the same value. Throws
	 * IllegalStateException while no implementation has registered.
	 */
	public static SyteriaLogger getLogger() {
		SyteriaLogger instance = SyteriaLogger.instance;
		
		if (instance==null) {
			throw new IllegalStateException("SyteriaLogger ist nicht initialisiert worden!");
		}
		
		return instance;
	}

	public abstract void d(String tag, String msg);
	public abstract void d(String tag, String msg, Throwable tr);
	public abstract void e(String tag, String msg);
	public abstract void e(String tag, String msg, Throwable tr);
	public abstract void w(String tag, String msg);
	public abstract void w(String tag, String msg, Throwable tr);

	public abstract void i(String tag, String msg);
	public abstract void i(String tag, String msg, Throwable tr);

	public abstract void v(String tag, String msg);
	public abstract void v(String tag, String msg, Throwable tr);

	public abstract void w(String tag, Throwable tr);

	public abstract String getStackTraceString(Throwable tr);
}
