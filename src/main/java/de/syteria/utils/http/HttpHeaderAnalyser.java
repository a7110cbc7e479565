package de.syteria.utils.http;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Writes into the given HeaderData. Fields are not cleared between calls, so a value from an
 * earlier header stays when the new header lacks that line.
 */
public class HttpHeaderAnalyser
	{
	private String[] tmpParts;
	private HeaderData data;
	public HttpHeaderAnalyser(HeaderData data)
		{
		this.data = data;
		}
	
	
	/**
	 * Prüft, ob der HTTP-Header vollständig ist, und wertet ihn in diesem Fall
	 * (oder wenn unvollständige Pakete erkannt werden sollen) aus.
	 * @param headerPart
	 * @param erkenneUnvollständigePakete
	 */
	public void checkHeaderComplete(String headerPart, boolean erkenneUnvollständigePakete)
		{
		// Input without "HTTP/x.y" anywhere leaves data unchanged, including headerComplete.
		if (headerPart.matches("(?s).*HTTP/\\d\\.\\d.*") == false)
			{
			return; // kein HTTPHeader -> Ausgang
			}
		// The header ends at the first blank line, LF or CRLF. Element 0 is the header; anything
		// after it is body.
		tmpParts = headerPart.split("\\n\\n|\\r\\n\\r\\n");
		data.fullHeader = tmpParts[0];
		// The contains checks are needed: "abc\r\n\r\n" splits into one element because trailing
		// empty strings are dropped, yet the header is complete.
		if ((tmpParts.length > 1) || headerPart.contains("\n\n") || headerPart.contains("\r\n\r\n")) data.headerComplete = true;
		else data.headerComplete = false;

		if ((data.headerComplete == false) && (erkenneUnvollständigePakete == false))
			{
			return; // auf neues Paket warten
			}
		// Only CRLF splits lines. With bare LF the header stays one string, and no header field
		// matches, because "." in the field patterns stops at a line break.
		String[] zeilen = data.fullHeader.split("\r\n");
		// Header fields are stored before the start line is checked, so they are kept even when
		// the start line is too short.
		analysiereHeader(zeilen);
		tmpParts = zeilen[0].split(" ");
		// "HTTP/1.1 404 Not Found" gives status 404 and reason "Not Found".
		if (zeilen[0].matches("^HTTP/[0-9]\\.[0-9].*"))
			{
			data.messageTyp = MessageTyp.HttpResponse;
			if (tmpParts.length < 2)
				{
				
				// Fewer than two tokens in the start line counts as incomplete, so the caller
				// waits for more data.
				data.headerComplete = false; // auf neues Paket warten
				return;
				}
			data.httpVersion = tmpParts[0];
			// Throws NumberFormatException if the second token is not a number.
			data.httpStatusCode = Integer.parseInt(tmpParts[1]);
			data.reasonPhrase = String.join(" ", Arrays.copyOfRange(tmpParts, 2, tmpParts.length));
			data.methode = ""; // kein requestPart
			data.path = "";
			}
		else if (zeilen[0].matches("(?s)[^\\n]*HTTP/[0-9]\\.[0-9].*"))
			{
			// Example: "GET /pfad HTTP/1.1" gives method GET and path /pfad.
			data.messageTyp = MessageTyp.HttpRequest;
			if (tmpParts.length < 3)
				{
				data.headerComplete = false; // auf neues Paket warten
				return;
				}
			data.methode = tmpParts[0];
			data.path = tmpParts[1];
			
			data.httpVersion = tmpParts[2];
			data.httpStatusCode = -1; // kein responsePart
			data.reasonPhrase = ""; // kein responsePart
			}
		else
			{
			data.messageTyp = MessageTyp.NonHttp;
			data.methode = ""; // kein requestPart
			data.path = "";
			data.httpVersion = ""; // kein messageTyp HTTP
			data.httpStatusCode = -1; // kein messageTyp HTTP
			data.reasonPhrase = ""; // kein messageTyp HTTP
			data.host = "";
			}
		}

	/**
	 * @param header
	 */
	private void analysiereHeader(String[] header)
		{
		for (String line : header)
			{
			// Matching is case-sensitive and needs exactly one space after the colon.
			line = line.trim();
			// ---> bei allen: auf Groß/Kleinschreibung achten!
			if (line.matches("^ETag: .*"))
				{
				// The sender is the text between the first and second "/", e.g. "ETag: x/y/z"
				// gives "y".
				data.sender = getHeadItemValue(line, "/");
				}
			else if (line.matches("^Host: .*"))
				{
				data.host = getHeadItemValue(line, " ");
				}
			else if (line.matches("^Content-Type: .*"))
				{
				analyseContentType(line);
				}
			else if (line.matches("^User-Agent: .*"))
				{
				tmpParts = line.split(" ");
				// A User-Agent without a version skips to the next line.
				if (tmpParts.length < 2) continue;
				tmpParts = tmpParts[1].split("/");
				data.productName = tmpParts[0];
				if (tmpParts.length < 2) continue;
				data.productVersion = tmpParts[1];

				}
			else if (line.matches("^Server: .*"))
				{
				tmpParts = line.split(" ");
				if (tmpParts.length < 2) return;
				tmpParts = tmpParts[1].split("/");
				data.productName = tmpParts[0];
				if (tmpParts.length > 1)
					{
					data.productVersion = tmpParts[1];
					}
				else
					{
					data.productVersion = "";
					}
				}
			else if (line.matches("^Content-Length: .*"))
				{
				try
					{
					// A value that is not a number keeps the previous contentLength.
					data.contentLength = Integer.parseInt(getHeadItemValue(line, " "));
					}
				catch (Exception e)
					{
					// nicht schlimm, darf fehlen/leer sein
					}
				}
			}// for (String line : header)
		}


	/**
	 * delim is a regex. Returns the second token trimmed, or "" when delim does not occur; "Host:
	 * a b" gives "a".
	 */
	private String getHeadItemValue(String headItemString, String delim)
		{
		String[] parts = headItemString.split(delim);
		if (parts.length < 2) return "";
		return parts[1].trim();
		}


	/**
	 * @param contentTypeString
	 */
	private void analyseContentType(String contentTypeString)
		{
		// "Content-Type: text/xml; charset=UTF-8" gives contentType "text/xml" and charset UTF-8.
		data.contentType = getHeadItemValue(contentTypeString, " ");
		if (data.contentType.endsWith(";"))
			{
			data.contentType = data.contentType.substring(0,data.contentType.length() - 1);
			}
		tmpParts = contentTypeString.split(" ");
		if (tmpParts.length > 2)
			{// wenn Charset enthalten...
			tmpParts = tmpParts[2].split("=");
			if (tmpParts.length > 1)
				{
				try
					{
					if (Charset.isSupported(tmpParts[1])) data.charset = Charset.forName(tmpParts[1]);
					else data.charset = null;
					}
				catch (Exception e)
					{
					// darf null liefern
					data.charset = null;
					}
				}
			}
		else data.charset = null;
		}


	/**
	 * @param contentType
	 */
	public void setContentType(String contentType)
		{
		data.contentType = contentType;

		}


	/**
	 * Clears only headerComplete; all other fields keep their values.
	 */
	public void reset()
		{
		data.headerComplete = false;

		}
	}
