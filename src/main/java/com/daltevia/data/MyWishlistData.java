/*
 * Plain record of a wishlist entry: id, ISBN-10, title, author, image; strings start empty.
 */
package com.daltevia.data;

public class MyWishlistData 
{
	public int					mId;
	public String				mIsbn10;
	public String				mTitle;
	public String				mAuthor;
	public String				mImage;	
	
	public MyWishlistData()
	{
		mIsbn10 = "";
		mTitle = "";
		mAuthor = "";
		mImage = "";
	}
	
}
