/*
 * Plain record of a category entry: ids, parent category, group flag and name.
 */
package com.daltevia.data;

public class AmazonRssData 
{
	public int					mId;
	public int					mCategoryId;
	public int					mParentCategoryId;
	public int					mIsGroup;
	public String				mName;
	
	public AmazonRssData()
	{
		
	}
}
