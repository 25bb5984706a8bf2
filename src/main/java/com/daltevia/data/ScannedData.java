/*
 * Plain record of one scanned book: id, ISBN-10, title, author, image; strings start empty.
 */
package com.daltevia.data;

public class ScannedData 
{
	public int					mId;
	public String				mIsbn10;
	public String				mTitle;
	public String				mAuthor;
	public String				mImage;	
	
	public ScannedData()
	{
		mIsbn10 = "";
		mTitle = "";
		mAuthor = "";
		mImage = "";
	}
	
}
