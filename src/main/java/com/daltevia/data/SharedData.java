/*
 * Process-wide static settings shared by screens and worker threads: sharing identifiers,
 * credentials entered at run time, and the user's local-search choice. BuyQueryThread reads
 * msLocalOption when it runs, not when it is built.
 */
package com.daltevia.data;

public class SharedData 
{
	public final static String					FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	public final static String[]				FACEBOOK_PERMISSIONS =
	{
	    "publish_stream", "status_update"
	};
	
	public final static String					TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public final static String					TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
			
	public static String						msApiKey;
	public static String						msTwitterUsername = "";
	public static String						msTwitterPassword = "";
	
	/**
	 * BuyQueryThread's two constructors set these two modes. The LOCAL_OPTION values below are a
	 * separate numbering that starts at 1.
	 */
	public final static int						LOCAL_WEB = 0;
	public final static int						LOCAL_LOCATION = 1;
	public final static int						LOCAL_LIBRARY = 2;
	
	public final static int						LOCAL_OPTION_NOT_INCLUDED = 1;
	public final static int						LOCAL_OPTION_CURRENT_LOCATION = 2;
	public final static int						LOCAL_OPTION_ZIP_CODE= 3;
	public final static int						LOCAL_OPTION_MY_SCHOOL= 4;
	
	public static boolean						msAskingAgain = true;
	public static int							msLocalOption = LOCAL_OPTION_CURRENT_LOCATION;
	
	public static String						msLastMiles = "10 miles";
	public static String						msLastZipCode = "";
	public static SchoolData					msLastSchool = new SchoolData();
}
