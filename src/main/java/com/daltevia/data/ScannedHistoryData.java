/*
 * One scan session: an id, its date text and the books scanned during it.
 */
package com.daltevia.data;

import java.util.Vector;

public class ScannedHistoryData 
{
	public int					mId;
	public String				mDate;
	public Vector<ScannedData>	mScannedDataVector;
	public ScannedHistoryData() 
	{
		mDate = "";
		mScannedDataVector = new Vector<ScannedData>(1, 1);
	}
}
