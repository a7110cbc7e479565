/*
 * Holds the fields parsed from one HTTP header, which HttpHeaderAnalyser in the same package
 * writes directly into the protected fields while callers read them through getters. A request
 * leaves the status code at -1 and the reason phrase empty, and a response leaves the method and
 * path empty. equals and hashCode take every field into account, while toString shows only the
 * message type and status.
 */
package de.syteria.utils.http;

import java.nio.charset.Charset;

public class HeaderData
	{
	/**
	 * Text before the first blank line of the received data, or the whole text if no blank line
	 * has arrived yet.
	 */
	protected String fullHeader;
	/**
	 * Becomes true once a blank line ends the header; it is reset to false when a start line has
	 * too few tokens, so the caller waits for more data.
	 */
	protected boolean headerComplete;

	/**
	 * Stays -1 when no Content-Length line exists or its value is not a number, because the parse
	 * error is swallowed.
	 */
	protected int contentLength = -1;
	/**
	 * Stays null until a text containing "HTTP/x.y" has been analysed.
	 */
	protected MessageTyp messageTyp = null;
	protected String httpVersion;
	/**
	 * Taken from the second token of a response start line; -1 for requests and for non-HTTP text.
	 */
	protected int httpStatusCode;
	protected String reasonPhrase;
	protected String methode;
	protected String path;
	protected String host;
	/**
	 * Part of the ETag line after the first "/", trimmed; empty if the line has no "/".
	 */
	protected String sender;
	/**
	 * Set only when the Content-Type line has a third token of the form charset=name and the JVM
	 * supports that name.
	 */
	protected Charset charset =  null;
	protected String contentType = null;
	/**
	 * Both values come from the User-Agent or Server line, whichever is read last. Server sets the
	 * version to "" when it has none, but User-Agent leaves it unchanged.
	 */
	protected String productName = null;
	protected String productVersion = null;
	
	
	/**
	 * @return the fullHeader
	 */
	public String getFullHeader()
		{
		return fullHeader;
		}

	/**
	 * @return the headerComplete
	 */
	public boolean isHeaderComplete()
		{
		return headerComplete;
		}

	/**
	 * @return the messageTyp
	 */
	public MessageTyp getMessageTyp()
		{
		return messageTyp;
		}

	/**
	 * @return the httpVersion
	 */
	public String getHttpVersion()
		{
		return httpVersion;
		}

	/**
	 * @return the httpStatusCode
	 */
	public int getHttpStatusCode()
		{
		return httpStatusCode;
		}

	/**
	 * @return the reasonPhrase
	 */
	public String getReasonPhrase()
		{
		return reasonPhrase;
		}

	/**
	 * @return the methode
	 */
	public String getMethode()
		{
		return methode;
		}

	/**
	 * @return the path
	 */
	public String getPath()
		{
		return path;
		}

	/**
	 * @return the host
	 */
	public String getHost()
		{
		return host;
		}

	/**
	 * @return the sender
	 */
	public String getSender()
		{
		return sender;
		}

	/**
	 * Charset aus dem Content-Type-Header; null, wenn nicht angegeben oder nicht unterstützt.
	 * @return
	 */
	public Charset getCharset()
		{
		return charset;
		}

	public String getContentType() 
		{
		return contentType;
		}

	public String getProductName()
		{
		return productName;
		}

	public String getProductVersion()
		{
		return productVersion;
		}

	/**
	 * -1, solange kein gültiger Content-Length-Header gelesen wurde.
	 * @return
	 */
	public int getContentLength()
		{
		return contentLength;
		}

	@Override
	public int hashCode()
		{
		// Uses the usual 31-multiplier scheme; a null field adds 0, and the boolean adds 1231 or
		// 1237, the same values as Boolean.hashCode.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((charset == null) ? 0 : charset.hashCode());
		result = prime * result + contentLength;
		result = prime * result
				+ ((contentType == null) ? 0 : contentType.hashCode());
		result = prime * result
				+ ((fullHeader == null) ? 0 : fullHeader.hashCode());
		result = prime * result + (headerComplete ? 1231 : 1237);
		result = prime * result + ((host == null) ? 0 : host.hashCode());
		result = prime * result + httpStatusCode;
		result = prime * result
				+ ((httpVersion == null) ? 0 : httpVersion.hashCode());
		result = prime * result
				+ ((messageTyp == null) ? 0 : messageTyp.hashCode());
		result = prime * result
				+ ((methode == null) ? 0 : methode.hashCode());
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		result = prime * result
				+ ((productName == null) ? 0 : productName.hashCode());
		result = prime * result
				+ ((productVersion == null) ? 0 : productVersion.hashCode());
		result = prime * result
				+ ((reasonPhrase == null) ? 0 : reasonPhrase.hashCode());
		result = prime * result + ((sender == null) ? 0 : sender.hashCode());
		return result;
		}

	@Override
	public boolean equals(Object obj)
		{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses getClass instead of instanceof, so a subclass instance never equals a plain
		// HeaderData.
		if (getClass() != obj.getClass())
			return false;
		HeaderData other = (HeaderData) obj;
		if (charset == null)
			{
			if (other.charset != null)
				return false;
			} else if (!charset.equals(other.charset))
			return false;
		if (contentLength != other.contentLength)
			return false;
		if (contentType == null)
			{
			if (other.contentType != null)
				return false;
			} else if (!contentType.equals(other.contentType))
			return false;
		if (fullHeader == null)
			{
			if (other.fullHeader != null)
				return false;
			} else if (!fullHeader.equals(other.fullHeader))
			return false;
		if (headerComplete != other.headerComplete)
			return false;
		if (host == null)
			{
			if (other.host != null)
				return false;
			} else if (!host.equals(other.host))
			return false;
		if (httpStatusCode != other.httpStatusCode)
			return false;
		if (httpVersion == null)
			{
			if (other.httpVersion != null)
				return false;
			} else if (!httpVersion.equals(other.httpVersion))
			return false;
		// The enum is compared by reference, which also covers two null values.
		if (messageTyp != other.messageTyp)
			return false;
		if (methode == null)
			{
			if (other.methode != null)
				return false;
			} else if (!methode.equals(other.methode))
			return false;
		if (path == null)
			{
			if (other.path != null)
				return false;
			} else if (!path.equals(other.path))
			return false;
		if (productName == null)
			{
			if (other.productName != null)
				return false;
			} else if (!productName.equals(other.productName))
			return false;
		if (productVersion == null)
			{
			if (other.productVersion != null)
				return false;
			} else if (!productVersion.equals(other.productVersion))
			return false;
		if (reasonPhrase == null)
			{
			if (other.reasonPhrase != null)
				return false;
			} else if (!reasonPhrase.equals(other.reasonPhrase))
			return false;
		if (sender == null)
			{
			if (other.sender != null)
				return false;
			} else if (!sender.equals(other.sender))
			return false;
		return true;
		}

	@Override
	public String toString()
		{
		// Only two fields are printed, so two unequal objects can print the same text.
		return "MessageTyp=" + this.messageTyp + "; HttpStatus=" + httpStatusCode;
		}
	}
