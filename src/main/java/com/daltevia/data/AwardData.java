/*
 * Plain record pairing an award id with its name.
 */
package com.daltevia.data;

public class AwardData 
{
	public int		mId;
	public String	mName;
	
	public AwardData()
	{
		
	}
}
