/*
 * Plain record of an award winner: book, author, year, image and category id.
 */
package com.daltevia.data;

public class WinnerData 
{
	public int					mId;
	public String				mIsbn10;
	public String				mAuthorName;
	public String				mBookName;
	public String				mYear;
	public String				mImageURL;	
	public int					mCategoryId;
	
	public WinnerData()
	{
		
	}
}
