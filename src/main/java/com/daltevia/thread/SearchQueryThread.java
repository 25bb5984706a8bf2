/*
 * Runs a keyword book search for one result page: it builds the search URL, fetches and parses the
 * XML, and reports the books with the total page count or an error message. Callbacks run on the
 * thread executing run, normally this worker thread.
 */
package com.daltevia.thread;

import android.util.Log;

import com.daltevia.HttpFunctions;
import com.daltevia.data.BookInfoData;
import com.daltevia.xml.XMLQueryGenerator;
import com.daltevia.xml.XMLResponseParser;
import com.daltevia.xml.XMLSearchDataParser;

import java.util.Vector;

import org.xml.sax.InputSource;

public class SearchQueryThread extends Thread
{
	private final String				TAG = "SearchQueryThread";
	
	private String						mKeyword;
	private String						mPage;
	
	private SearchThreadInterface		mThreadInterface;
	
	public SearchQueryThread(SearchThreadInterface 		reference,
							 String													keyword,
							 String													page)
	{
		mThreadInterface = reference;
		mKeyword = keyword;
		// The page number is kept as text and passed unchanged to GetSearchURL.
		mPage = page;
	}
	
	public void run() 
	{
		Log.d(TAG, "run enter");
		
		try
		{
			String						strUrl = XMLQueryGenerator.GetSearchURL(mKeyword, mPage);
			InputSource					source = HttpFunctions.GetUrlContent(strUrl);
			XMLSearchDataParser			xmlDataParser = new XMLSearchDataParser();
			XMLResponseParser			xmlParser = new XMLResponseParser(xmlDataParser);
			
			xmlParser.Parse(source);
			
			// Unsuccessful responses are thrown, so they share the error path with network and
			// parse failures. An exception from the data callback also reaches the catch and
			// triggers the error callback.
			if (!xmlDataParser.IsSuccessResponse())
			{
				throw new Exception(xmlDataParser.GetErrorMessage());
			}

			mThreadInterface.OnSearchThreadDataReturned(xmlDataParser.GetBookInfoDataVector(), xmlDataParser.GetTotalPages());			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			mThreadInterface.OnSearchThreadErrorReturned(e.getMessage());
		}
		
		Log.d(TAG, "run exit");
	}
	
	public interface SearchThreadInterface
	{
		void OnSearchThreadDataReturned(Vector<BookInfoData> data, int totalPages);
		void OnSearchThreadErrorReturned(String errorString);
	}
}
