/*
 * A school record that round-trips through one ";;"-separated string: toString writes it, and
 * construct rebuilds it.
 */
package com.daltevia.data;

public class SchoolData 
{
	public int					mId;
	public String				mSchoolName;
	public String				mZipCode;
	public String				mPhoneNumber;
	public double				mLat;
	public double				mLong;
	
	public SchoolData()
	{
		mId = 0;
		mSchoolName = "";
		mZipCode = "";
		mPhoneNumber = "";
		mLat = 0.0;
		mLong = 0.0;
	}
	
	@Override
	public String toString() 
	{
		// The field order must match the indexes construct reads. For example, id 3, name Hill,
		// zip 02, phone 9, lat 1.5 and lon 2.0 give "3;;Hill;;02;;9;;1.5;;2.0".
		return new StringBuilder()
			.append(mId)
			.append(";;")
			.append(mSchoolName)
			.append(";;")
			.append(mZipCode)
			.append(";;")
			.append(mPhoneNumber)
			.append(";;")
			.append(mLat)
			.append(";;")
			.append(mLong)
			.toString();
	}
	
	public static SchoolData construct(String data) 
	{
		SchoolData		returnValue = new SchoolData();
		
		String[]		elem = data.split(";;");
		
		// With fewer than six parts, every field keeps its default. A name containing ";;" shifts
		// the parts. Non-numeric id or coordinates throw NumberFormatException.
		if (elem != null && elem.length >= 6)
		{
			returnValue.mId = Integer.parseInt(elem[0]);
			returnValue.mSchoolName = elem[1];
			returnValue.mZipCode = elem[2];
			returnValue.mPhoneNumber = elem[3];
			returnValue.mLat = Double.parseDouble(elem[4]);
			returnValue.mLong = Double.parseDouble(elem[5]);
		}
		
		return returnValue;
	}
}
