/*
 * Fetches one book's details by ISBN: it builds the info URL, downloads and parses the XML, and
 * passes the book to the data callback with button 1, or a message to the error callback.
 * Callbacks run on the thread executing run.
 */
package com.daltevia.thread;

import android.util.Log;

import com.daltevia.HttpFunctions;
import com.daltevia.data.BookInfoData;
import com.daltevia.xml.XMLBookInfoDataParser;
import com.daltevia.xml.XMLQueryGenerator;
import com.daltevia.xml.XMLResponseParser;

import org.xml.sax.InputSource;

public class BookInfoQueryThread extends Thread
{
	private final String				TAG = "BookInfoQueryThread";
	
	private String						mISBN;
	
	private BookInfoThreadInterface		mThreadInterface;
	
	public BookInfoQueryThread(BookInfoThreadInterface 		reference,
							  String													isbn)
	{
		mThreadInterface = reference;
		mISBN = isbn;
	}
	
	public void run() 
	{
		Log.d(TAG, "run enter");
		
		try
		{
			String						strUrl = XMLQueryGenerator.GetBookInfoURL(mISBN);
			InputSource					source = HttpFunctions.GetUrlContent(strUrl);
			XMLBookInfoDataParser		xmlDataParser = new XMLBookInfoDataParser();
			XMLResponseParser			xmlParser = new XMLResponseParser(xmlDataParser);
			
			xmlParser.Parse(source);
			
			// An unsuccessful response becomes an exception, so it shares the error path with
			// network and parse failures.
			if (!xmlDataParser.IsSuccessResponse())
			{
				throw new Exception(xmlDataParser.GetErrorMessage());
			}
			
			mThreadInterface.OnBookInfoThreadDataReturned(xmlDataParser.GetBookInfoData(), 1);			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			// Exceptions thrown by the data callback also end here, so the error callback may run
			// after it.
			mThreadInterface.OnBookInfoThreadErrorReturned(e.getMessage());
		}
		
		Log.d(TAG, "run exit");
	}
	
	public interface BookInfoThreadInterface
	{
		void OnBookInfoThreadDataReturned(BookInfoData data, int button);
		void OnBookInfoThreadErrorReturned(String errorString);
	}
}
