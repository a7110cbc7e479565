/*
 * Collects flat tag values from seller XML into a map from tag name to text. It starts at the
 * VerkaeuferID tag and uses the nextTag and tagValue helpers of SyteriaXmlParser.
 */
package de.syteria.utils.xml;

import de.syteria.utils.log.ESMProtokoll;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public final class VerkaeuferXMLParser extends SyteriaXmlParser {

	public VerkaeuferXMLParser(final String xml) throws XmlPullParserException, IOException {
		super(xml);
	}

	public Map<String, String> getValues() {
		
		try {
			XmlReadTag rTag = nextTag( "VerkaeuferID");	
			// Without a VerkaeuferID tag, an error is logged and null is returned. Any exception
			// also ends in null.
			if( rTag.getResult() != XmlReadTag.Result.TAG ){
				proto.write(ESMProtokoll.Stufe.IMMER, getClass(), "getValues", ESMProtokoll.Kenn.PROG, "XML-FEHLER", ESMProtokoll.Typ.FEHLER, null);
				return null;
			}
			
			Map<String, String> result = new HashMap<String, String>();
			while( rTag.getResult() == XmlReadTag.Result.TAG ){
				
				String name = rTag.getTagName();
				String value = this.tagValue();
				// A repeated tag name overwrites the earlier value.
				result.put(name, value);
				rTag = this.nextTag( );
			}
			
			return result;
		
		}
		catch( Exception ex ){
			ex.printStackTrace();
		}
		
		return null;
	}

	
}
