/*
 * Copies a database bundled as a raw resource into the app's database path on first use, then
 * opens it read-only and keeps it in a static field. initializeDB calls openDB, which calls
 * createDataBase; that probes with checkDataBase and, when the file won't open, runs copyDataBase,
 * which streams the resource through writeToFile. onCreate and onUpgrade do nothing because the
 * tables come from the copied file.
 */
package com.eltavo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.daltevia.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataBaseHelper extends SQLiteOpenHelper
{
	private static final String TAG = "DataBaseHelper";

	private static final String DB_NAME = "campusbooks.db";

	private final Context myContext;
	
	/**
	 * Shared read-only handle that SchoolFastAdapter queries directly, so initializeDB has to run
	 * before any adapter is built.
	 */
	public static SQLiteDatabase mGoFoyagesDatabase;

	public DataBaseHelper(Context context, String db_name)
	{
		super(context, db_name, null, 1);
		myContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	void createDataBase(String db_name)
	{
		boolean dbExist = checkDataBase(db_name);

		if (!dbExist)
		{
			try
			{
				copyDataBase(db_name);
			} 
			catch (Exception e)
			{
				e.printStackTrace();
				// A partial copy is removed, so the next start copies again, and the caller gets
				// the cause.
				myContext.getDatabasePath(db_name).delete();
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Existence is judged by whether the file opens read-only: a missing or unreadable file raises
	 * SQLiteException and counts as absent.
	 */
	boolean checkDataBase(String db_name)
	{

		SQLiteDatabase checkDB = null;

		try
		{
			checkDB = SQLiteDatabase.openDatabase(myContext.getDatabasePath(db_name).getPath(), null,
					SQLiteDatabase.OPEN_READONLY);
		} 
		catch (SQLiteException e)
		{
			// database doesn't exist yet.
		}

		if (checkDB != null)
		{
			checkDB.close();
		}

		return checkDB != null;
	}

	private void copyDataBase(String db_name) throws IOException
	{

		Log.d(TAG, "copyDataBase " + db_name);

		// Opening through the helper first makes sure the database path and its folder exist
		// before the stream creates the file there.
		super.getReadableDatabase().close();

		String outFileName = myContext.getDatabasePath(db_name).getPath();

		OutputStream myOutput = new FileOutputStream(outFileName);

		// The same resource is copied whatever db_name is passed.
		writeToFile(myOutput, R.raw.booksdb_local);

		myOutput.flush();
		myOutput.close();

	}

	void writeToFile(OutputStream dbFile, int res_id) throws IOException
	{
		// Copies in 1024-byte chunks until read signals the end of the resource.
		byte[] buffer = new byte[1024];
		int length;
		InputStream myInput = myContext.getResources().openRawResource(res_id);
		while ((length = myInput.read(buffer)) > 0)
		{
			dbFile.write(buffer, 0, length);
		}

		myInput.close();
	}

	public SQLiteDatabase openDB(String db_name)
	{
		createDataBase(db_name);

		// The result is read-only; a failed copy throws from createDataBase.
		return SQLiteDatabase.openDatabase(myContext.getDatabasePath(db_name).getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
	}

	// Initialize it
	public static void initializeDB(Context ctx)
	{
		// The helper object is used only to open the file; the handle it returns is what stays
		// alive.
		mGoFoyagesDatabase = new DataBaseHelper(ctx, DB_NAME)
				.openDB(DB_NAME);
	}
}
