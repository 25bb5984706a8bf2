/*
 * Fetches details for several ISBNs one after another, each with its own request and parser.
 * Failed books are logged and skipped, so the result keeps input order minus failures. The error
 * callback runs only when none succeeded, which includes an empty ISBN array.
 */
package com.daltevia.thread;

import android.util.Log;

import com.daltevia.HttpFunctions;
import com.daltevia.data.BookInfoData;
import com.daltevia.xml.XMLBookInfoDataParser;
import com.daltevia.xml.XMLQueryGenerator;
import com.daltevia.xml.XMLResponseParser;

import java.util.Vector;

import org.xml.sax.InputSource;

public class BookInfoVectorQueryThread extends Thread
{
	private final String				TAG = "BookInfoVectorQueryThread";
	
	private String[]					mISBN;
	
	private BookInfoVectorThreadInterface		mThreadInterface;
	
	public BookInfoVectorQueryThread(BookInfoVectorThreadInterface 		reference,
									 String[]													isbn)
	{
		mThreadInterface = reference;
		mISBN = isbn;
	}
	
	public void run() 
	{
		Log.d(TAG, "run enter");
		
		Vector<BookInfoData>			bookInfoVector = new Vector<BookInfoData>(1, 1);
		
		for (int i = 0 ; i < mISBN.length ; i++)
		{
			// The try covers one ISBN at a time, so a failure does not end the loop. For three
			// ISBNs where the second fails, the callback receives books one and three.
			try
			{
				String						strUrl = XMLQueryGenerator.GetBookInfoURL(mISBN[i]);
				InputSource					source = HttpFunctions.GetUrlContent(strUrl);
				XMLBookInfoDataParser		xmlDataParser = new XMLBookInfoDataParser();
				XMLResponseParser			xmlParser = new XMLResponseParser(xmlDataParser);
				
				xmlParser.Parse(source);
				
				if (!xmlDataParser.IsSuccessResponse())
				{
					throw new Exception(xmlDataParser.GetErrorMessage());
				}
				
				bookInfoVector.add(xmlDataParser.GetBookInfoData());
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		// A single success counts as data, and the caller gets no signal of which ISBNs failed.
		if (bookInfoVector.size() > 0)
		{
			mThreadInterface.OnBookInfoVectorThreadDataReturned(bookInfoVector);		
		}
		else
		{
			mThreadInterface.OnBookInfoVectorThreadErrorReturned("Failed load data");
		}
		
		Log.d(TAG, "run exit");
	}
	
	public interface BookInfoVectorThreadInterface
	{
		void OnBookInfoVectorThreadDataReturned(Vector<BookInfoData> data);
		void OnBookInfoVectorThreadErrorReturned(String errorString);
	}
}
