/*
 * Static helpers that open a URL and hand back its content, either buffered as a SAX InputSource
 * or as a live stream. Each helper logs the cause of a failure and rethrows a plain Exception with
 * the message "Failed load data", so callers see one error type and text.
 */
package com.daltevia;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xml.sax.InputSource;

public class HttpFunctions
{
	private static final String TAG = "HttpFunctions";

	/**
	 * Reads the whole body into memory as UTF-8 characters, encodes it back to UTF-8 bytes and
	 * wraps those in an InputSource. The network stream is closed before returning, so the caller
	 * owns nothing that needs closing.
	 */
	public static InputSource GetUrlContent(String link) throws Exception
	{
		Log.d(TAG, "new GetUrlContent A "+link);
		InputStream is = null;
		try
		{
			URL url = new URL(link);
			is = url.openStream();
			Log.d(TAG, "new GetUrlContent B");

			StringBuffer b = new StringBuffer();
			InputStreamReader reader = new InputStreamReader(is, "UTF-8");
			while (true)
			{
				int ch;
				// The response is read as UTF-8, so a multi-byte character stays one char.
				ch = reader.read();
				if (ch == -1)
					break;

			    b.append((char) ch);

			}
			Log.d(TAG, "new GetUrlContent C");

			ByteArrayInputStream s = new ByteArrayInputStream(b.toString().getBytes("UTF-8"));

			InputSource i = new InputSource(s);

			is.close();

			Log.d(TAG, "new GetUrlContent D");

			return i;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d(TAG, "new getUrlContent exit with error");
			// is stays null when the URL or the connection failed, so it is closed only if it was
			// opened.
			if (is != null)
				is.close();
			throw new Exception("Failed load data");
		}
	}
	/**
	 * Returns the connection's response stream still open; the caller must read and close it.
	 */
	public static InputStream GetInputStream(String url) throws Exception
	{	
		Log.d("GetInputStream", "GetInputStream : "+url);
		HttpURLConnection conn = null;
		
		try
		{
			URL connectURL = new URL(url);
			conn = (HttpURLConnection)connectURL.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "text/html; charset=UTF-8");
			InputStream is = conn.getInputStream();
			Log.d(TAG, "GetInputStream exit");
			return is;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d(TAG, "GetInputStream exit with error");
			throw new Exception("Failed load data");
		}
	}

	/**
	 * Returns the raw stream from URL.openStream, left open for the caller to read and close.
	 */
	public static InputStream GetInputStreamImageText(String link) throws Exception
	{
		InputStream is = null;
		try
		{
			URL url = new URL(link);
			is = url.openStream();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d(TAG, "getUrlContent exit with error");
			throw new Exception("Failed load data");
		}

		return is;
	}
}
