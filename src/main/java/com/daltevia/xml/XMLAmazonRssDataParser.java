/*
 * Turns an RSS feed into a vector of BookInfoData stubs, one per item element, as SAX-style
 * callbacks arrive from XMLResponseParser. StartElement opens a new stub at each item and records
 * the current element name. Characters appends title text to the stub and guid text to a buffer.
 * EndElement at the item's close takes the ISBN-10 from the guid, stores the stub and resets the
 * buffers.
 */
package com.daltevia.xml;

import android.util.Log;

import com.daltevia.data.BookInfoData;

import java.util.Vector;

import org.xml.sax.Attributes;

public class XMLAmazonRssDataParser extends XMLResponseParserAbstract {
	private final String TAG = "XMLAmazonRssDataParser";
	/**
	 * Cleared at every end tag, so text after a nested element closes inside an item is not
	 * captured.
	 */
	private String mCurrElement = "";
	private Vector<BookInfoData> mBookInfoDataVector = new Vector<BookInfoData>(1, 1);
	private BookInfoData mTmpBookInfoData = null;
	private String mGuid = "";
	
	public XMLAmazonRssDataParser() {
	
	}
	
	public void Characters(String value) {
		Log.d(TAG, "Characters " + value);
		// Text outside any item, such as the channel's own title, is ignored.
		if (mTmpBookInfoData != null) {
			if (mCurrElement.equals("title")) {
				// Text can arrive in several chunks, so it is appended rather than assigned.
				mTmpBookInfoData.mTitle = mTmpBookInfoData.mTitle + value;
			} else if (mCurrElement.equals("guid")) {
				mGuid = mGuid + value;
			}
		}
	}

	public void EndDocument() {
		// Success means only that parsing reached the end; the feed carries no status to check.
		mSuccessResponse = true;
	}

	public void EndElement(String localName) {
		if (localName.equals("item")) {
			// The ISBN-10 is the last "_"-separated part of the guid
			String[] guid = mGuid.split("_");
			// Example: a guid of "abc_def_0123456789" yields "0123456789"; a guid with no
			// underscore is used whole.
			mTmpBookInfoData.mIsbn10 = guid[guid.length - 1];
			
			mBookInfoDataVector.add(mTmpBookInfoData);
			mTmpBookInfoData = null;
			mGuid = "";
		}
		
		mCurrElement = "";
	}

	public void StartDocument() {

	}

	public void StartElement(String localName, Attributes atts) {
		Log.d(TAG, "StartElement " + localName);
		if (localName.equals("item")) {
			mTmpBookInfoData = new BookInfoData();
		}
		
		mCurrElement = localName;
	}
	
	public Vector<BookInfoData> GetBookInfoDataVector() {
		return mBookInfoDataVector;
	}
}
