/*
 * Builds a list of fully described books from a top-titles RSS feed on a background thread. run()
 * downloads the feed at the given URL and parses it with XMLAmazonRssDataParser into stub entries
 * holding only an ISBN-10 and title. It then issues one book-info request per stub, in sequence,
 * and parses each with XMLBookInfoDataParser. Entries whose request fails or whose response is not
 * ok are dropped, and the survivors are passed to the data callback. Only a failure of the feed
 * itself reaches the error callback.
 */
package com.daltevia.thread;

import android.util.Log;

import com.daltevia.HttpFunctions;
import com.daltevia.data.BookInfoData;
import com.daltevia.xml.XMLAmazonRssDataParser;
import com.daltevia.xml.XMLBookInfoDataParser;
import com.daltevia.xml.XMLQueryGenerator;
import com.daltevia.xml.XMLResponseParser;

import java.util.Vector;

import org.xml.sax.InputSource;

public class TopTitlesQueryThread extends Thread {
	private TopTitlesThreadInterface mThreadInterface = null;
	private String mURL;
	
	private final String TAG = "TopTitlesQueryThread";
	
	public interface TopTitlesThreadInterface {
		public void OnTopTitlesThreadDataReturned(Vector<BookInfoData> bookInfoDataVector);
		public void OnTopTitlesThreadErrorReturned(String error);
	}
	
	public TopTitlesQueryThread(TopTitlesThreadInterface threadInterface, String url) {
		mThreadInterface = threadInterface;
		mURL = url;
	}

	public void run() {
		Log.d(TAG, "run enter");
		try {
			InputSource is = HttpFunctions.GetUrlContent(mURL);
	        XMLAmazonRssDataParser   xmlDataParser  = new XMLAmazonRssDataParser();
	        XMLResponseParser   xmlParser         = new XMLResponseParser(xmlDataParser);

	        xmlParser.Parse(is);
	        // The RSS parser sets success when the document end is reached, so this branch is
	        // taken whenever the feed parsed completely.
	        if (xmlDataParser.IsSuccessResponse()) {
	        	Vector<BookInfoData> data = xmlDataParser.GetBookInfoDataVector();
	        	
	        	// Initial capacity 1 with increment 1, so the vector grows by one slot per added
	        	// book.
	        	Vector<BookInfoData> bookInfoDataVector = new Vector<BookInfoData>(1, 1);
	        	// The result can be shorter than the feed: 10 feed items with 2 failed lookups
	        	// yield 8 books, in feed order.
	        	for (int i = 0; i < data.size(); i++) {
	        		// The per-item try keeps one failed download, unparsable reply or bad
	        		// attribute from aborting the whole list.
	        		try {
	        			InputSource isInfo = HttpFunctions.GetUrlContent(XMLQueryGenerator.GetBookInfoURL(data.elementAt(i).mIsbn10));
	        	        XMLBookInfoDataParser   xmlDataParserInfoData  = new XMLBookInfoDataParser();
	        	        XMLResponseParser   xmlParserInfoData         = new XMLResponseParser(xmlDataParserInfoData);

	        	        xmlParserInfoData.Parse(isInfo);
	        	        if (xmlDataParserInfoData.IsSuccessResponse()) {
	        	        	// Adds the freshly parsed object, not the stub from the feed, so the
	        	        	// stub's title is discarded.
	        	        	bookInfoDataVector.add(xmlDataParserInfoData.GetBookInfoData());
	        	        }
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        		}
	        	}
	        	
	        	mThreadInterface.OnTopTitlesThreadDataReturned(bookInfoDataVector);
		    } else {
		    	// A fixed message, since the feed parser collects no error text.
		    	throw new Exception("Failed to load data");
		    }
		} catch (Exception e) {
			e.printStackTrace();
			mThreadInterface.OnTopTitlesThreadErrorReturned(e.getMessage());
		}
		Log.d(TAG, "run exit");
	}
}
