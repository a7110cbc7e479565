package de.lordatec.telegrammmanipulation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.lordatec.stringmanipulation.ReplaceFunction;

/**
 * Hands the value of every attribute with the given name to a ReplaceFunction and puts its result
 * in place. Example: with name "Zst", {@code <A Zst="+5"/>} becomes {@code <A Zst="f(+5)"/>}.
 * The rest of the text stays as it is.
 */
public class XmlAttributeReplacor implements ReplaceFunction {

	private Pattern pattern;
	private ReplaceFunction function;

	public XmlAttributeReplacor(String attributeName, ReplaceFunction function) {
		// The name must follow white space, so "Zst" does not match "AbZst".
		this(Pattern.compile("(?<pre>\\s" + Pattern.quote(attributeName) + "\\s*=\\s*(?<q>[\"']))(?<val>.*?)(?<post>\\k<q>)"), function);
	}

	/**
	 * @param pattern with the groups pre, val and post; only val is replaced.
	 */
	protected XmlAttributeReplacor(Pattern pattern, ReplaceFunction function) {
		super();
		this.pattern = pattern;
		this.function = function;
	}

	@Override
	public String replace(String origin) {
		Matcher m = pattern.matcher(origin);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = function.replace(m.group("val"));
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group("pre") + value + m.group("post")));
		}
		m.appendTail(sb);
		return sb.toString();
	}

}
