/*
 * Looks up purchase offers for a book by its ISBN-10, picks one of four query URLs, parses the XML
 * into offers, and reports them or an error. The constructor fixes web or local mode. In local
 * mode, SharedData.msLocalOption is read at run time to choose the variant. Before reporting data,
 * it loads the cover bitmap if the book has none.
 */
package com.daltevia.thread;

import android.util.Log;

import com.daltevia.HttpFunctions;
import com.daltevia.Utils;
import com.daltevia.data.BookInfoData;
import com.daltevia.data.BuySellData;
import com.daltevia.data.SharedData;
import com.daltevia.xml.XMLBuyDataParser;
import com.daltevia.xml.XMLQueryGenerator;
import com.daltevia.xml.XMLResponseParser;

import java.util.Vector;

import org.xml.sax.InputSource;

public class BuyQueryThread extends Thread
{
	private final String				TAG = "BuyQueryThread";
	
	private BookInfoData				mBookInfoData;
	private BuyThreadInterface			mThreadInterface;
	private int							mSelectedLocationMode;
	private double						mLat;
	private double						mLon;
	
	public BuyQueryThread(BuyThreadInterface 		reference,
						  BookInfoData 				bookInfoData)
	{
		mThreadInterface = reference;
		mBookInfoData = bookInfoData;
		// This constructor leaves mLat and mLon at 0.0; they are read only in local mode.
		mSelectedLocationMode = SharedData.LOCAL_WEB;
	}
	
	public BuyQueryThread(BuyThreadInterface 		reference,
				  		  BookInfoData 				bookInfoData,
				  		  double					lat,
				  		  double					lon)
	{
		mThreadInterface = reference;
		mBookInfoData = bookInfoData;
		mSelectedLocationMode = SharedData.LOCAL_LOCATION;
		mLat = lat;
		mLon = lon;
	}
	
	public void run() 
	{
		Log.d(TAG, "run enter");
		
		try
		{
			String						strUrl;
			
			if (mSelectedLocationMode != SharedData.LOCAL_WEB)
			{
				if (SharedData.msLocalOption == SharedData.LOCAL_OPTION_CURRENT_LOCATION)
				{
					strUrl = XMLQueryGenerator.GetBuyURLWithLocation(mBookInfoData.mIsbn10, mLat, mLon);
				}
				else if (SharedData.msLocalOption == SharedData.LOCAL_OPTION_MY_SCHOOL)
				{
					// The school variant sends the same constructor coordinates as the
					// current-location variant.
					strUrl = XMLQueryGenerator.GetBuyURLWithSchool(mBookInfoData.mIsbn10, mLat, mLon);
				}
				else
				{
					// Any other option, such as zip code or not included, uses the zip variant,
					// which takes only the ISBN.
					strUrl = XMLQueryGenerator.GetBuyURLWithZip(mBookInfoData.mIsbn10);
				}
			}
			else
			{
				strUrl = XMLQueryGenerator.GetBuyURL(mBookInfoData.mIsbn10);
			}
			InputSource					source = HttpFunctions.GetUrlContent(strUrl);
			XMLBuyDataParser			xmlDataParser = new XMLBuyDataParser();
			XMLResponseParser			xmlParser = new XMLResponseParser(xmlDataParser);
			
			xmlParser.Parse(source);
			
			if (!xmlDataParser.IsSuccessResponse())
			{
				throw new Exception(xmlDataParser.GetErrorMessage());
			}
			
			/// If image bitmap is still null, does a bitmap load.
			if (mBookInfoData.mBitmap == null)
			{
				// This mutates the caller's book object. If the bitmap load throws, the error
				// callback runs even though the offers parsed successfully.
				mBookInfoData.mBitmap = Utils.GetBitmap(mBookInfoData.mImage);
			}
			
			mThreadInterface.OnBuyThreadDataReturned(xmlDataParser.GetBuyData());			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			mThreadInterface.OnBuyThreadErrorReturned(e.getMessage());
		}
		
		Log.d(TAG, "run exit");
	}
	
	public interface BuyThreadInterface
	{
		void OnBuyThreadDataReturned(Vector<BuySellData> data);
		void OnBuyThreadErrorReturned(String errorString);
	}
}
