package de.lordatec.telegrammmanipulation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.lordatec.stringmanipulation.ReplaceFunction;

/**
 * Hands the text of every element with the given tag name to a ReplaceFunction and puts its
 * result in place. Example: with tag "Einstiegszeit", {@code <Einstiegszeit>+6</Einstiegszeit>}
 * becomes {@code <Einstiegszeit>f(+6)</Einstiegszeit>}. Only elements holding plain text (no child
 * elements) are matched; the rest of the text stays as it is.
 */
public class XmlTagValueReplacor implements ReplaceFunction {

	private Pattern pattern;
	private ReplaceFunction function;

	public XmlTagValueReplacor(String tagName, ReplaceFunction function) {
		super();
		String tag = Pattern.quote(tagName);
		this.pattern = Pattern.compile("(<" + tag + "(?:\\s[^>]*)?>)([^<]*)(</" + tag + "\\s*>)");
		this.function = function;
	}

	@Override
	public String replace(String origin) {
		Matcher m = pattern.matcher(origin);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = function.replace(m.group(2));
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + value + m.group(3)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

}
