/*
 * Declares the callbacks XMLResponseParser forwards to a response handler, plus a success flag
 * that subclasses set from the response status.
 */
package com.daltevia.xml;

import org.xml.sax.Attributes;

public abstract class XMLResponseParserAbstract 
{
	/**
	 * False until a subclass sets it.
	 */
	protected boolean mSuccessResponse = false;
	
	public boolean IsSuccessResponse()
	{
		return mSuccessResponse;
	}
	
	public abstract void Characters(String string);
	public abstract void EndDocument();
	public abstract void EndElement(String localName);
	public abstract void StartDocument();
	public abstract void StartElement(String localName, Attributes atts);
}
