/*
 * Loads cover bitmaps for a list of books in the background. Each book's mBitmap is filled from
 * its mImage in place, and then the same vector is handed back with button value 1.
 */
package com.daltevia.thread;

import android.util.Log;

import com.daltevia.Utils;
import com.daltevia.data.BookInfoData;

import java.util.Vector;

public class BookInfoBitmapQueryThread extends Thread
{
	private final String				TAG = "BookInfoBitmapQueryThread";
	
	private Vector<BookInfoData>		mWishListCollection;
	private BookInfoBitmapThreadInterface		mThreadInterface;
	
	public BookInfoBitmapQueryThread(BookInfoBitmapThreadInterface 		reference,
									 Vector<BookInfoData>					myCollection)
	{
		mThreadInterface = reference;
		mWishListCollection = myCollection;
	}
	
	public void run() 
	{
		Log.d(TAG, "run enter");
		
		try
		{
			for (int i = 0 ; i < mWishListCollection.size() ; i++)
			{
				// When one image fails, that book keeps its previous mBitmap and the loop
				// continues with the rest.
				try 
				{
					mWishListCollection.elementAt(i).mBitmap = Utils.GetBitmap(mWishListCollection.elementAt(i).mImage);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			
			mThreadInterface.OnBookInfoBitmapThreadDataReturned(mWishListCollection, 1);			
		}
		catch (Exception e) 
		{
			// This catch is reached only when walking the vector or the data callback throws,
			// because per-image errors are caught inside the loop.
			e.printStackTrace();
			mThreadInterface.OnBookInfoBitmapThreadErrorReturned(e.getMessage());
		}
		
		Log.d(TAG, "run exit");
	}
	
	public interface BookInfoBitmapThreadInterface
	{
		void OnBookInfoBitmapThreadDataReturned(Vector<BookInfoData> data, int button);
		void OnBookInfoBitmapThreadErrorReturned(String errorString);
	}
}
