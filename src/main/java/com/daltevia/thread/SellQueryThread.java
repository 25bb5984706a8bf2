/*
 * Fetches sell offers for one book on a background thread and hands them to the caller through the
 * callback interface. run() builds a request URL from the book's ISBN-10 and downloads it.
 * XMLResponseParser then drives XMLSellDataParser, which collects the offers. On success, run()
 * loads the cover bitmap into the shared BookInfoData if it has none and reports the offers; any
 * failure goes to the error callback.
 */
package com.daltevia.thread;

import android.util.Log;

import com.daltevia.HttpFunctions;
import com.daltevia.Utils;
import com.daltevia.data.BookInfoData;
import com.daltevia.data.BuySellData;
import com.daltevia.xml.XMLQueryGenerator;
import com.daltevia.xml.XMLResponseParser;
import com.daltevia.xml.XMLSellDataParser;

import java.util.Vector;

import org.xml.sax.InputSource;

public class SellQueryThread extends Thread {
	private SellThreadInterface mThreadInterface = null;
	private BookInfoData mBookInfoData;
	
	private final String TAG = "SellQueryThread";
	
	public interface SellThreadInterface {
		public void OnSellThreadDataReturned(Vector<BuySellData> buySellDataVector);
		public void OnSellThreadErrorReturned(String error);
	}
	
	/**
	 * Both callbacks are invoked from run(), so once the thread is started they execute on this
	 * worker thread rather than on the caller's thread.
	 */
	public SellQueryThread(SellThreadInterface threadInterface, BookInfoData bookInfoData) {
		mThreadInterface = threadInterface;
		mBookInfoData = bookInfoData;
	}

	public void run() {
		Log.d(TAG, "run enter");
		try {
			InputSource is = HttpFunctions.GetUrlContent(XMLQueryGenerator.GetSellURL(mBookInfoData.mIsbn10));
	        XMLSellDataParser   xmlDataParser  = new XMLSellDataParser();
	        XMLResponseParser   xmlParser         = new XMLResponseParser(xmlDataParser);

	        xmlParser.Parse(is);
	        // Only a response the sell parser accepts reaches the data callback.
	        if (xmlDataParser.IsSuccessResponse()) {
	        	// The bitmap is loaded at most once per BookInfoData object; it mutates the
	        	// instance passed to the constructor, which the caller still holds.
	        	if (mBookInfoData.mBitmap == null) {
	        		mBookInfoData.mBitmap = Utils.GetBitmap(mBookInfoData.mImage);
	        	}
	        	
	        	mThreadInterface.OnSellThreadDataReturned(xmlDataParser.GetBuySellData());
		    } else {
		    	// Turning a failed response into an exception routes it through the same catch as
		    	// network and parse errors.
		    	throw new Exception(xmlDataParser.GetErrorMessage());
		    }
		} catch (Exception e) {
			e.printStackTrace();
			// If OnSellThreadDataReturned itself throws, the error callback is also invoked after
			// the data callback; the message can be null for exceptions without one.
			mThreadInterface.OnSellThreadErrorReturned(e.getMessage());
		}
		Log.d(TAG, "run exit");
	}
}
