/*
 * Builds the app's storage paths under the external storage root once, when the class loads.
 */
package com.daltevia;

import android.os.Environment;

public class Configurations {

	private static final String ROOT_PATH  = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Cheap-Textbooks/";
	public static final String DIR_TEMP  = ROOT_PATH+"temp/";

}
