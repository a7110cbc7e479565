package de.syteria.utils.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 *  Erzeugt XML wie SyteriaIstFahrtXmlBuilder
 */
public class OediRueckXmlBuilder extends SyteriaIstFahrtXmlBuilder {
	
	/**
	 * Adds no behaviour. All output comes from SyteriaIstFahrtXmlBuilder.
	 */
	public OediRueckXmlBuilder(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
		super(serializer);
	}

	

}
