/*
 * Maps one input string to its replacement string; an implementation may keep state between calls.
 */
package de.lordatec.stringmanipulation;

public interface ReplaceFunction {

	public String replace(String origin);
}
