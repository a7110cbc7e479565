package de.lordatec.telegrammmanipulation;

import java.util.regex.Pattern;

import de.lordatec.stringmanipulation.ReplaceFunction;

/**
 * Hands the text of every element with the given tag name to a ReplaceFunction and puts its
 * result in place. Example: with tag "Einstiegszeit", {@code <Einstiegszeit>+6</Einstiegszeit>}
 * becomes {@code <Einstiegszeit>f(+6)</Einstiegszeit>}. Only elements holding plain text (no child
 * elements) are matched; the rest of the text stays as it is.
 */
public class XmlTagValueReplacor extends XmlAttributeReplacor {

	public XmlTagValueReplacor(String tagName, ReplaceFunction function) {
		super(Pattern.compile("(?<pre><" + Pattern.quote(tagName) + "(?:\\s[^>]*)?>)(?<val>[^<]*)(?<post></" + Pattern.quote(tagName) + "\\s*>)"), function);
	}

}
