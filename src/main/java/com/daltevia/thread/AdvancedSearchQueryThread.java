/*
 * Runs an advanced book search: it builds the query URL, fetches the XML, parses it and reports
 * either the matching books with the total page count or an error message. Callbacks run on the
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

public class AdvancedSearchQueryThread extends Thread
{
	private final String				TAG = "AdvancedSearchQueryThread";
	
	private String						mKeyword;
	private String						mAuthor;
	private String						mTitle;
	private String						mPage;
	
	private AdvancedSearchThreadInterface		mThreadInterface;
	
	/**
	 * Arguments arrive as author, title, keyword, page, but GetAdvancedSearchURL takes title first
	 * and author second.
	 */
	public AdvancedSearchQueryThread(AdvancedSearchThreadInterface 		reference,
								  	 String													author,
								  	 String													title,
								  	 String													keyword,
									 String													page)
	{
		mThreadInterface = reference;
		mKeyword = keyword;
		mAuthor = author;
		mTitle = title;
		mPage = page;
	}
	
	public void run() 
	{
		Log.d(TAG, "run enter");
		
		try
		{
			String						strUrl = XMLQueryGenerator.GetAdvancedSearchURL(mTitle, mAuthor, mKeyword, mPage);
			InputSource					source = HttpFunctions.GetUrlContent(strUrl);
			XMLSearchDataParser			xmlDataParser = new XMLSearchDataParser();
			XMLResponseParser			xmlParser = new XMLResponseParser(xmlDataParser);
			
			xmlParser.Parse(source);
			
			// A response marked unsuccessful is thrown, so it takes the same error path as network
			// and parse failures.
			if (!xmlDataParser.IsSuccessResponse())
			{
				throw new Exception(xmlDataParser.GetErrorMessage());
			}
			
			mThreadInterface.OnAdvancedSearchThreadDataReturned(xmlDataParser.GetBookInfoDataVector(), xmlDataParser.GetTotalPages());			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			// An exception thrown by the data callback also lands here, so the error callback can
			// follow it. getMessage may return null.
			mThreadInterface.OnAdvancedSearchThreadErrorReturned(e.getMessage());
		}
		
		Log.d(TAG, "run exit");
	}
	
	public interface AdvancedSearchThreadInterface
	{
		void OnAdvancedSearchThreadDataReturned(Vector<BookInfoData> data, int totalPages);
		void OnAdvancedSearchThreadErrorReturned(String errorString);
	}
}
