/*
 * Builds request URLs for the remote book REST API. Each URL is a fixed endpoint followed by the
 * shared API key from SharedData and the query parameters. Free-text search terms are escaped with
 * Uri.encode, while ISBNs, page numbers, coordinates and the zip code are appended as given. The
 * bookprices variants use a different API path, add nocache, and take the location from
 * coordinates, the saved mile radius or the saved zip code.
 */
package com.daltevia.xml;

import android.net.Uri;

import com.daltevia.data.SharedData;

public class XMLQueryGenerator
{
	public static String GetSearchURL(String word, String start)
	{
		return "http://api.campusbooks.com/5/rest/search?key=" + SharedData.msApiKey + "&keywords=" + Uri.encode(word) + "&page=" + start;
	}
	
	public static String GetAdvancedSearchURL(String title, String author, String keywords, String page)
	{
		String query = "http://api.campusbooks.com/5/rest/search?key=" + SharedData.msApiKey;
		// Only non-empty fields are added; e.g. title "Calculus", author "", keywords "" and page
		// "1" give "&title=Calculus&page=1".
		if(title.length() > 0)
		{
			query += "&title=" + Uri.encode(title);
		}
		if(author.length() > 0)
		{
			query += "&author=" + Uri.encode(author);
		}
		if(keywords.length() > 0)
		{
			query += "&keywords=" + Uri.encode(keywords);
		}
		
		// The page is always appended, even when every search field is empty.
		query += "&page=" + page;
		
		return query;
	}
	
	public static String GetBookInfoURL(String isbn)
	{
		return "http://api.campusbooks.com/5/rest/bookinfo?key=" + SharedData.msApiKey + "&isbn=" + isbn;
	}
	
	public static String GetBuyURL(String isbn)
	{
		return "http://api.campusbooks.com/5/rest/prices?key=" + SharedData.msApiKey + "&isbn=" + isbn;
	}
	
	public static String GetSellURL(String isbn)
	{
		return "http://api.campusbooks.com/5/rest/buybackprices?key=" + SharedData.msApiKey + "&isbn=" + isbn;
	}
	
	public static String GetBuyURLWithLocation(String isbn, double latitude, double longitude)
	{
		String miles = "10";
		// Uses the first space-separated token of the saved radius, e.g. "25 miles" gives 25; "10"
		// remains only when split yields no token.
		String []split = SharedData.msLastMiles.split(" ");
		if(split.length > 0)
		{
			miles = split[0];
		}
		// The doubles are concatenated in Java's default text form, e.g. 40.5 becomes "40.5".
		return "http://api.campusbooks.com/8/rest/bookprices?key=" + SharedData.msApiKey + "&isbn=" + isbn + "&lat=" + latitude + "&lon=" + longitude + "&nocache" + "&miles=" + miles;
	}
	
	public static String GetBuyURLWithSchool(String isbn, double latitude, double longitude)
	{
		// Same request as GetBuyURLWithLocation but with no miles parameter.
		return "http://api.campusbooks.com/8/rest/bookprices?key=" + SharedData.msApiKey + "&isbn=" + isbn + "&lat=" + latitude + "&lon=" + longitude + "&nocache";
	}
	
	public static String GetBuyURLWithZip(String isbn)
	{
		// The zip code comes from SharedData.msLastZipCode and is appended without encoding.
		return "http://api.campusbooks.com/8/rest/bookprices?key=" + SharedData.msApiKey + "&isbn=" + isbn + "&nocache" + "&zip=" + SharedData.msLastZipCode;
	}
}
