/*
 * Line-break strings; the separator is the blank line that ends a header block.
 */
package de.syteria.utils.vbhelper;

public interface VbConstants
{
	public static final String headerContentSeparator="\r\n\r\n";
	public static final String vbCrLf = "\r\n";
	public static final String vbLf = "\n";
}
