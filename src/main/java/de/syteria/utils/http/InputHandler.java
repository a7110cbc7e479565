package de.syteria.utils.http;

/**
 * Empfängt neu eingegangene Antworten.
 */
public abstract class InputHandler
	{
	
/**
 * Subclasses must supply this; it is the only member of the class.
 */
abstract public void newInput(ResponseObject responseObject);
	
	}
