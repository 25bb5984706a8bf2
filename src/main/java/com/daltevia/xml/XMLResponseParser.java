/*
 * Wraps a namespace-aware SAX reader and forwards its events to an XMLResponseParserAbstract
 * handler. Document start and end, element start and end (local names only) and character chunks
 * are all passed on. The constructor builds the reader once and registers this object as its
 * content handler. Call Parse with the XML source, then read the results from the handler that was
 * passed in.
 */
package com.daltevia.xml;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XMLResponseParser extends DefaultHandler 
{
	/**
	 * Receives every forwarded callback; it holds all parsed state.
	 */
	XMLResponseParserAbstract mXMLResponseMethod;
	XMLReader mXMLReader;
	
	public XMLResponseParser(XMLResponseParserAbstract xmlMethod)
	{		
		mXMLResponseMethod = xmlMethod;
		
        try 
        {
        		SAXParserFactory spf = SAXParserFactory.newInstance();
        		spf.setNamespaceAware(true);
        		SAXParser sp = spf.newSAXParser();

        		mXMLReader = sp.getXMLReader();
        		mXMLReader.setContentHandler(this);
        		// Never load external entities
        		mXMLReader.setEntityResolver(new EntityResolver()
        		{
        			@Override
        			public InputSource resolveEntity(String publicId, String systemId)
        			{
        				// Every external entity resolves to empty input, so DTD and entity
        				// references pull in no outside content.
        				return new InputSource(new StringReader(""));
        			}
        		});
        }
        catch (Exception e) 
        {
        }	
		
	}
	
	public void Parse(InputSource source) throws Exception
	{
       	try 
       	{                     		          		
         		// Parses the whole document synchronously; all handler callbacks run on the
         		// calling thread before this returns.
         		mXMLReader.parse(source);    
         		
          } 
       	catch (Exception ex) 
       	{			
       		// Rethrown unchanged, so the caller sees the original SAX or I/O exception.
       		throw ex;		
       	}
	}

	@Override
	public void startDocument() throws SAXException 
	{		
		mXMLResponseMethod.StartDocument();
	}

	@Override
	public void endDocument() throws SAXException 
	{
		mXMLResponseMethod.EndDocument();
	}
	
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes atts) throws SAXException 
	{				
		// Only localName is passed on; the factory is namespace-aware, so it is always set.
		mXMLResponseMethod.StartElement(localName, atts);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException 
	{                
		mXMLResponseMethod.EndElement(localName);
	}

	@Override
	public void characters(char[] ch, int start, int length) 
	{                       
		// The slice is copied because SAX may reuse the buffer. One element's text can arrive over
		// several calls, which is why handlers append.
		String string = String.copyValueOf(ch, start, length);  
		mXMLResponseMethod.Characters(string);        		
	}	
}
