/*
 * Lists the kinds of message the header start line can identify.
 */
package de.syteria.utils.http;

public enum MessageTyp
	{
Exception, NonHttp, HttpRequest, HttpResponse
	}
