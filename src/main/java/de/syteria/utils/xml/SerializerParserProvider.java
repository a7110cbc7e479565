/*
 * Supplies XmlPull serializers and parsers. The reflection exceptions in the signatures let
 * implementations create them reflectively and pass any failure on to the caller.
 */
package de.syteria.utils.xml;

import java.lang.reflect.InvocationTargetException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public interface SerializerParserProvider {
	
	public XmlSerializer getSerializer() throws IllegalAccessException, InstantiationException, InvocationTargetException; 
	public XmlPullParser getParser() throws IllegalAccessException, InstantiationException, InvocationTargetException;

}
