/*
 * Holds one book's details as text fields that all start empty, so readers need no null checks.
 * mBitmap alone starts null. BuyQueryThread and BookInfoBitmapQueryThread later fill it from
 * mImage on their worker threads.
 */
package com.daltevia.data;

import android.graphics.Bitmap;

public class BookInfoData 
{
	public String				mIsbn10;
	public String				mIsbn13;
	public String				mTitle;
	public String				mAuthor;
	public String				mBinding;
	public String				mMsrp;
	public String				mPages;
	public String				mPublisher;
	public String				mPublishedDate;
	public String				mEdition;
	public String				mDescription;
	public String				mRank;
	public String				mRating;
	public String				mAmazonItem;
	public String				mImage;	
	public Bitmap				mBitmap;
	
	public BookInfoData()
	{
		mIsbn10 = "";
		mIsbn13 = "";
		mTitle = "";
		mAuthor = "";
		mBinding = "";
		mMsrp = "";
		mPages = "";
		mPublisher = "";
		mPublishedDate = "";
		mEdition = "";
		mDescription = "";
		mRank = "";
		mRating = "";
		mAmazonItem = "";
		mImage = "";
		mBitmap = null;
	}
	
	@Override
	protected void finalize () throws Throwable 
	{
		super.finalize ();
	}
}
