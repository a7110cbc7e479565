/*
 * Base for builders that turn objects of type T into an XML string through an XmlPull serializer
 * writing into a StringWriter. The constructor already starts the document, and subclasses write
 * elements with addTag in namespace ns. getXml ends the document and passes the text through
 * ESMFehler.removeXmlEncoding, so every addDataObject call has to come before getXml.
 */
package de.syteria.utils.xml;

import de.syteria.utils.error.ESMFehler;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public abstract class SyteriaAbstractXmlBuilder<T>
{
	protected XmlSerializer serializer;
	protected StringWriter writer;
	protected String ns = null;

	public SyteriaAbstractXmlBuilder(XmlSerializer serializer, StringWriter writer) throws IllegalArgumentException, IllegalStateException, IOException
	{
		this.writer = writer;
		this.serializer = serializer;
		this.serializer.setOutput(writer);
		this.serializer.startDocument("UTF-8", null);
	}
	
	public SyteriaAbstractXmlBuilder(XmlSerializer serializer) throws IOException
	{
		this(serializer, new StringWriter());
	}

	protected void addTag(String tagName, String tagValue) throws IOException
	{
		serializer.startTag(ns, tagName);
		serializer.text(tagValue);
		serializer.endTag(ns, tagName);
	}

	public String getXml() throws IllegalArgumentException, IllegalStateException, IOException
	{
		serializer.endDocument();
		serializer.flush();
		writer.flush();
		return ESMFehler.removeXmlEncoding(writer.toString());
	}
	
	public abstract void addDataObject(T obj) throws IllegalArgumentException, IllegalStateException, IOException;
	
	public int booleanToXmlInt(boolean value)
	{
		return value ? 1 : 0;
	}
}
