/*
 * Console implementation of SyteriaLogger that writes to the standard output and error streams.
 * Constructing one makes it the shared logger returned by getLogger. Debug and info calls route to
 * v and print to standard output, while warnings and errors print to standard error. Tags are
 * ignored, and every method is synchronized so lines from concurrent calls do not interleave.
 */
package de.syteria.utils.log;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Einfacher Ersatz-Logger, als er kein Android verfuegbar ist.
 *
 */
public class SyteriaConsoleLogger extends SyteriaLogger {
	
	/**
	 * Both streams are captured once in the constructor, so later System.setOut or setErr calls do
	 * not redirect this logger.
	 */
	private PrintStream out;
	private PrintStream err;
	
	/**
	 * Registers itself as the shared SyteriaLogger instance. A later construction replaces the
	 * earlier one.
	 */
	public SyteriaConsoleLogger() {
		instance = this;
		this.out = System.out;
		this.err = System.err;		
	}
	
	@Override
	public synchronized void d(String tag, String msg) {
		v(tag, msg);
	}
	
	@Override
	public synchronized void d(String tag, String msg, Throwable tr) {
		v(tag, msg, tr);
	}
	
	@Override
	public synchronized void e(String tag, String msg) {
		err.println(msg);
	}
	
	@Override
	public synchronized void e(String tag, String msg, Throwable tr) {
		// Errors with a throwable reuse the warning path, so the output format is the same as w.
		w(tag, msg, tr);
	}
	
	@Override
	public synchronized void w(String tag, String msg) {
		err.println(msg);		
	}
	
	@Override
	public synchronized void w(String tag, String msg, Throwable tr) {
		// A null throwable falls back to printing only the message.
		if (tr!=null) {
			err.println(msg + ": " + tr.toString());
			err.println(tr.getLocalizedMessage()!=null ? tr.getLocalizedMessage() : tr.toString());
			tr.printStackTrace(err);
		} else
			w(tag,msg);
	}
	
	@Override
	public synchronized void i(String tag, String msg) {
		v(tag, msg);
	}
	
	@Override
	public synchronized void i(String tag, String msg, Throwable tr) {
		v(tag, msg, tr);
	}
	
	@Override
	public synchronized void v(String tag, String msg) {
		out.println(msg);
	}
	@Override
	public synchronized void v(String tag, String msg, Throwable tr) {
		// Requires a non-null tr; unlike w, there is no fallback for null.
		out.println(msg + ": " + tr.toString());
		out.println(tr.getLocalizedMessage()!=null ? tr.getLocalizedMessage() : tr.toString());
		tr.printStackTrace(out);
	}
	@Override
	public synchronized void w(String tag, Throwable tr) {
		// Passes an empty message, so the first printed line begins with ": ".
		w(tag, "", tr);
	}
	@Override
	public synchronized String getStackTraceString(Throwable tr) {
		// Captures the printed stack trace in memory and returns it instead of writing it to a
		// stream.
		StringWriter sw = new StringWriter();
		tr.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
