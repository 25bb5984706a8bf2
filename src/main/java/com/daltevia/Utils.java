/*
 * Groups static helpers that the activities call directly; the class holds no fields. The network
 * and asset loaders catch their exceptions and return null, so callers must check the bitmap they
 * get. The two email paths differ: SendEmail writes an HTML table of several offers to a temporary
 * file and attaches it, while sendEmail puts HTML-converted text for a single store straight into
 * the message body. FormatPriceString renders totals with thousands separators and two decimals
 * and is used by sendEmail.
 */
package com.daltevia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Button;

import com.daltevia.data.BookInfoData;
import com.daltevia.data.BuySellData;
import com.daltevia.data.MyCollectionData;
import com.daltevia.data.MyWishlistData;
import com.daltevia.data.ScannedData;
import com.daltevia.data.SharedData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Utils
{
	/*********************************************** Utility functions *******************************************************/
	public static boolean intToBoolean(int value)
	{
		// Only strictly positive values count as true, so 0 and negatives give false.
		return(value > 0 ? true : false);
	}
	
	public static int booleanToInt(boolean value)
	{
		// False maps to -1 rather than 0; intToBoolean still reads -1 back as false.
		return(value ? 1 : -1);
	}
	
	public static Bitmap GetBitmap(String url)
	{
		Bitmap bitmap = null;
		
    	// Use larger images
		if(url.contains("_SL75_"))
		{
			// Every occurrence of the marker is replaced before the adjusted URL is fetched.
			url = url.replace("_SL75_", "_SL180_");
		}
		
		try
		{
			HttpGet httpRequest = new HttpGet(url);
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpRequest);
			HttpEntity entity = response.getEntity();
			// The entity is buffered in memory so BitmapFactory decodes from a complete copy of
			// the response.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			InputStream instream = bufHttpEntity.getContent();

			bitmap = BitmapFactory.decodeStream(instream);
		}
		catch(Exception e)
		{
			// Any failure, such as a bad URL or an I/O error, falls through to return null;
			// decodeStream also yields null for undecodable data.
			e.printStackTrace();
		}
		
		return(bitmap);
	}
	
	private static Object fetch(String address) throws Exception
	{
		URL url = new URL(address);
		return url.getContent();
	}
	
	/**
	 * Only ISBN-10, title, author and image are copied; other BookInfoData fields keep their
	 * defaults, and an empty input gives an empty vector.
	 */
	public static Vector<BookInfoData> DuplicateCollectionAsBookInfoData(Vector<MyCollectionData> collectionDataVector)
	{
		Vector<BookInfoData> bookInfoDataVector = new Vector<BookInfoData>(1, 1);
		for(int i = 0; i < collectionDataVector.size(); i++)
		{
			BookInfoData bookinfodata = new BookInfoData();
			bookinfodata.mIsbn10 = collectionDataVector.elementAt(i).mIsbn10;
			bookinfodata.mTitle = collectionDataVector.elementAt(i).mTitle;
			bookinfodata.mAuthor = collectionDataVector.elementAt(i).mAuthor;
			bookinfodata.mImage = collectionDataVector.elementAt(i).mImage;
			
			bookInfoDataVector.add(bookinfodata);
		}
		
		return(bookInfoDataVector);
	}

	/**
	 * Same four-field copy as DuplicateCollectionAsBookInfoData, for wishlist entries.
	 */
	public static Vector<BookInfoData> DuplicateWishlistAsBookInfoData(Vector<MyWishlistData> wishlistDataVector)
	{
		Vector<BookInfoData> bookInfoDataVector = new Vector<BookInfoData>(1, 1);
		for(int i = 0; i < wishlistDataVector.size(); i++)
		{
			BookInfoData bookinfodata = new BookInfoData();
			bookinfodata.mIsbn10 = wishlistDataVector.elementAt(i).mIsbn10;
			bookinfodata.mTitle = wishlistDataVector.elementAt(i).mTitle;
			bookinfodata.mAuthor = wishlistDataVector.elementAt(i).mAuthor;
			bookinfodata.mImage = wishlistDataVector.elementAt(i).mImage;
			
			bookInfoDataVector.add(bookinfodata);
		}
		
		return(bookInfoDataVector);
	}

	/**
	 * Same four-field copy again, for scanned entries.
	 */
	public static Vector<BookInfoData> DuplicateScannedDataAsBookInfoData(Vector<ScannedData> scannedDataVector)
	{
		Vector<BookInfoData> bookInfoDataVector = new Vector<BookInfoData>(1, 1);
		for(int i = 0; i < scannedDataVector.size(); i++)
		{
			BookInfoData bookinfodata = new BookInfoData();
			bookinfodata.mIsbn10 = scannedDataVector.elementAt(i).mIsbn10;
			bookinfodata.mTitle = scannedDataVector.elementAt(i).mTitle;
			bookinfodata.mAuthor = scannedDataVector.elementAt(i).mAuthor;
			bookinfodata.mImage = scannedDataVector.elementAt(i).mImage;

			bookInfoDataVector.add(bookinfodata);
		}
		
		return(bookInfoDataVector);
	}
	
	public static Bitmap GetMerchantLogo(Context ctx, int type)
	{
		Bitmap bmpMerchantLogo = null;
		try
		{
			// The logo file is named after the type number, e.g. type 3 opens "merchant
			// logo/3.png" in the assets.
			AssetFileDescriptor fd = ctx.getAssets().openFd("merchant logo/" + type + ".png");
			bmpMerchantLogo = BitmapFactory.decodeStream(fd.createInputStream());
			fd.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			// A missing or unreadable asset yields null, so callers must handle an absent logo.
			bmpMerchantLogo = null;
		}
		
		return(bmpMerchantLogo);
	}

	public static void EnableButton(Button btn)
	{
		btn.setTextColor(Color.WHITE);
		btn.setEnabled(true);
	}
	
	public static void DisableButton(Button btn)
	{
		// Grey text marks the button visually as well as disabling it; EnableButton restores
		// white.
		btn.setTextColor(Color.GRAY);
		btn.setEnabled(false);
	}

	/*********************************************** Email functions *******************************************************/
	private static String GetEmailContent(String title, Vector<BuySellData> buySellDataVector)
	{
    	// html
		String result = "<html><head><title></title></head><body> <p>Check out the best offers to grab your copy of '<i>'";
    	// Title and offer fields are escaped for HTML before they are concatenated.
    	result = result + TextUtils.htmlEncode(title) + "'</i>'.</p><table ><tr><th>Merchant</th><th>Condition</th><th>Price</th></tr>";
    	// Each offer adds one table row of merchant link, condition and price; an empty vector
    	// leaves only the header row.
    	for(int i = 0; i < buySellDataVector.size(); i++)
    	{
    		BuySellData buySellData = buySellDataVector.elementAt(i);
    		result = result + "<tr><td><a href='" + TextUtils.htmlEncode(buySellData.mLink) + "'>" + TextUtils.htmlEncode(buySellData.mMerchantName) + "</a></td>";
    		result = result + "<td>" + TextUtils.htmlEncode(buySellData.mConditionText) + "</td>";
    		// The total is appended as stored, without FormatPriceString.
    		result = result + "<td>" + "$" + buySellData.mTotalPrice + "</td></tr>";
    	}
    	result = result + "</table> <p>These offers are collected by '<a href='http://itunes.apple.com/WebObjects/MZStore.woa/wa/viewSoftware?id=326904377&mt=8'> Cheap-Textbooks</a>', the virtual book store, on Android.<br></p></body></html>";
    	
    	return(result);
	}
	
    public static void SendEmail(Activity activity, String title, Vector<BuySellData> buySellDataVector) throws IOException
    {
        // One fixed file name, so each call overwrites the previous attachment.
        String bookPricesFilename = Configurations.DIR_TEMP + "bookprices.html";
        
        String bookPricesContent = Utils.GetEmailContent(title, buySellDataVector);
        // If writing fails, IOException propagates and no email chooser is shown.
        Utils.SaveToFile(bookPricesFilename, bookPricesContent.getBytes());
	    
    	final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
    	emailIntent.setType("plain/text");
    	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Best offers to grab your copy of '" + title + "'");
    	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Please see attached file for book prices");
    	// The mail app reads the attachment through this file URI after the method returns, so the
    	// file must still exist then.
    	emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + bookPricesFilename));
    	activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }
    
    private static void SaveToFile(String filename, byte[] data) throws IOException
    {
    	File file = new File(filename);
    	FileOutputStream out = new FileOutputStream(file);
    	try {
    		out.write(data);
    	} finally {
    		// close sits in finally so the stream is released even when write throws.
    		out.close();
    	}
    }

    public static String FormatPriceString(String price)
    {
    	// An empty string returns an empty string; price must not be null, since length() is
    	// called on it.
    	if(price.length() > 0)
    	{
	    	// Separate the prices by commas according to some rules
	    	String[] sPricesWhole = price.split("\\.");
	    	
	    	// e.g. 1,234,567.89
	    	//      1234567.89
	    	//012345678901234
	    	int size = sPricesWhole[0].length();
	    	int counter = 0;
	    	// Walks right to left over the integer digits, inserting a comma before every third
	    	// one; an insert at k shifts only characters to its right, so lower indices stay
	    	// valid. For 1234567, commas go in at k=4 and then k=1, giving 1,234,567.
	    	for(int k = size - 1; k > 0; k--)
	    	{
	    		counter++;
	    		if(counter >= 3)
	    		{
	    			counter = 0;
	    			sPricesWhole[0] = sPricesWhole[0].substring(0, k) + "," + sPricesWhole[0].substring(k);
	    		}
	    	}
	    	
	    	// At least prices are displayed by 2 decimal points
	    	if(sPricesWhole.length > 1)
	    	{
	    		// A single decimal digit is padded, e.g. 5.5 becomes 5.50.
	    		if(sPricesWhole[1].length() < 2)
	    		{
	    			sPricesWhole[1] += "0";
	    		}
	    		else if(sPricesWhole[1].length() > 2)
	    		{
	    			// Extra digits are cut, not rounded, e.g. 5.559 becomes 5.55.
	    			sPricesWhole[1] = sPricesWhole[1].substring(0, 2);
	    		}
	    		
	        	return(sPricesWhole[0] + "." + sPricesWhole[1]);
	    	}
	    	else
	    	{
	        	// A price without a point gets .00, e.g. 1234 becomes 1,234.00.
	        	return(sPricesWhole[0] + ".00");
	    	}
    	}
		return("");
    }

    public static void sendEmail(Context ctx, BookInfoData bookInfoData, int localMode, BuySellData buySellData)
	{
    	String body = "<html><head><title></title></head><body>";
		body += "<p>Check out the best place to grab your copy of '<i>" + TextUtils.htmlEncode(bookInfoData.mTitle) + "</i>'.</p>";
		// The store address is URI-encoded for the map query and HTML-escaped for the link text.
		body += "<a href='" + TextUtils.htmlEncode(buySellData.mLink) + "'>" + TextUtils.htmlEncode(buySellData.mStoreName) + "</a>, " + "<a href='http://maps.google.com/maps?q=" + Uri.encode(buySellData.mStoreAddr1) + "'>" + TextUtils.htmlEncode(buySellData.mStoreAddr1) + "</a> for ";
		// A price is shown only in SharedData.LOCAL_LOCATION mode; any other mode states Free.
		if(localMode == SharedData.LOCAL_LOCATION)
		{
			body += "$" + FormatPriceString(buySellData.mTotalPrice);
		}
		else
		{
			body += "Free";
		}
	    body += "<p>This store is collected by <a href='http://www.bookstore-app.example'>'Cheap-Textbooks'</a>, the virtual book store, on Android.</p>";
		body += "</body></html>";
	    
    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
    	emailIntent.setType("text/html");
    	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Best place to grab your copy of '" + bookInfoData.mTitle + "'");
    	// Html.fromHtml turns the markup into styled text, so the body carries formatting rather
    	// than raw tags.
    	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
    	ctx.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}
}
