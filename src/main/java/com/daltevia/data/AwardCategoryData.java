/*
 * Plain record of an award category with its award id and year span.
 */
package com.daltevia.data;

public class AwardCategoryData 
{
	public int		mId;
	public int		mAwardId;
	public String	mName;
	public String	mStartYear;
	public String	mEndYear;

	public AwardCategoryData()
	{
		
	}
}
