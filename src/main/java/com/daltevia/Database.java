/*
 * Wraps the app's single SQLite database: GetDatabase hands out one shared instance, whose opening
 * creates or upgrades the tables and then copies the one settings row into SharedData's static
 * fields. Settings move both ways through SharedData: LoadConfigs reads the row into the statics,
 * while InsertConfigInitialData and UpdateConfigData write the current statics back. Book lists
 * (collection and wishlist), reference tables filled from asset scripts (amazonrss, Awards,
 * categories, winners) and scan sessions with their child ScannedBook rows are each read into
 * Vectors of data objects. The query and write methods catch their exceptions and report failure
 * as -1, false, null or an empty Vector instead of throwing.
 */
package com.daltevia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.daltevia.data.AmazonRssData;
import com.daltevia.data.AwardCategoryData;
import com.daltevia.data.AwardData;
import com.daltevia.data.MyCollectionData;
import com.daltevia.data.MyWishlistData;
import com.daltevia.data.ScannedData;
import com.daltevia.data.ScannedHistoryData;
import com.daltevia.data.SchoolData;
import com.daltevia.data.SharedData;
import com.daltevia.data.WinnerData;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

public class Database extends SQLiteOpenHelper {
	/**
	 * Shared instance that GetDatabase fills lazily and CloseDatabase clears, so callers that go
	 * through GetDatabase share one open connection until it is closed.
	 */
	private static Database msDatabase = null;
	
    /**
     * Returns the cached instance when present. Otherwise it builds one, and the constructor's
     * getWritableDatabase may run onUpgrade. In that case the first instance is closed and a
     * second is built, which opens the now-current database with no upgrade step and runs
     * LoadConfigs again on the rebuilt settings table.
     */
    public static Database GetDatabase(Context context){
    	if(msDatabase!=null){
    		return msDatabase;
    	}
    	msDatabase = new Database(context);
    	if(msDatabase.mIsUpgraded){
    		Log.d("Database","Upgraded happened. Reopen database");
    		// Cleared before closing, although the replacement instance starts with its own false
    		// value anyway.
    		msDatabase.mIsUpgraded = false;
    		CloseDatabase();
    		msDatabase = new Database(context);
    	}
    	return msDatabase;
    }
    
    /**
     * Closes the shared connection and drops the reference so the next GetDatabase opens a new
     * one; does nothing when none is open.
     */
    public static void CloseDatabase(){
    	if(msDatabase!=null){
    		msDatabase.close();
    		msDatabase = null;
    	}
    }
    
    private final String TAG = "Database";
	private Context mContext;
	/**
	 * Set only in onCreate, so it is true only for an instance whose open had to create the
	 * database.
	 */
	private boolean mIsFirstTime = false;
	/**
	 * Handle used by every query. onCreate and onUpgrade also set it because they run inside
	 * getWritableDatabase, before the constructor's own assignment, and the helpers they call
	 * already read this field.
	 */
	private SQLiteDatabase mSQLiteDatabase;
	
	private final String CONFIG_TABLE = "MyConfig";
	private final String CONFIG_COLUMN_ID = "id"; 
	private final String CONFIG_COLUMN_TWITTER_USERNAME = "twitter_username";
	private final String CONFIG_COLUMN_TWITTER_PASSWORD = "twitter_password";
	private final String CONFIG_COLUMN_ASKING_AGAIN = "asking_again";
	private final String CONFIG_COLUMN_LOCAL_OPTION = "local_option";

	private final String CONFIG_COLUMN_LOCAL_VALUES = "local_values";
	private final String CONFIG_COLUMN_LAST_MILES = "lastMiles";
	private final String CONFIG_COLUMN_LAST_ZIPCODE = "lastZipCode";
	private final String CONFIG_COLUMN_LAST_SCHOOL = "lastSchool";

	/**
	 * Schema of the settings table, which holds a single row with id CONFIG_ID. Miles and zip code
	 * are stored as text, and the last school as the string that SchoolData's toString produces.
	 */
	private final String CONFIG_TABLE_CREATE =
        "create table " + CONFIG_TABLE + "("  + 
        CONFIG_COLUMN_ID + " integer primary key autoincrement, " +
        CONFIG_COLUMN_TWITTER_USERNAME + " varchar(100), " +
        CONFIG_COLUMN_TWITTER_PASSWORD + " varchar(100), " +
        CONFIG_COLUMN_LAST_MILES + " varchar(10), " + 
        CONFIG_COLUMN_LAST_ZIPCODE + " varchar(10), " +
        CONFIG_COLUMN_LAST_SCHOOL + " varchar(200), " + 
        CONFIG_COLUMN_ASKING_AGAIN + " int," +
        CONFIG_COLUMN_LOCAL_VALUES + " varchar(100), " + 
        CONFIG_COLUMN_LOCAL_OPTION + " integer);";

	/**
	 * Fixed id of the only settings row; insert, update and load all address the row by this
	 * value.
	 */
	private final int CONFIG_ID = 1;
    
    /**
     * Set by onUpgrade; GetDatabase reads and clears it to decide whether to reopen.
     */
    public boolean mIsUpgraded = false;
    
	/**
	 * Name and version come from string resources, and the version text must parse as an int or
	 * Integer.parseInt throws here. Opening for write runs onCreate or onUpgrade when needed;
	 * LoadConfigs then copies the settings row into SharedData, so the statics are filled once an
	 * instance exists.
	 */
	public Database(Context context) {
		super(context, context.getResources().getString(R.string.database_name), null, Integer.parseInt(context.getResources().getString(R.string.database_version)));
		mContext = context;
		mSQLiteDatabase = this.getWritableDatabase();
		LoadConfigs();
	}
    public boolean IsFirstTime(){
    	return mIsFirstTime;
    }
	
	/**
	 * Each table is created in its own try block, so one failing statement does not stop the
	 * others. The four reference tables are filled from asset scripts straight after their CREATE.
	 * ScanHistory is created before ScannedBook, whose history_id column refers to it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Lets callers spot a fresh install through IsFirstTime.
		mIsFirstTime = true;
		// Needed here because the constructor has not yet assigned the field, and
		// InsertConfigInitialData and InsertScriptData both use it.
		mSQLiteDatabase = db; 
		
		try{
			db.execSQL(CONFIG_TABLE_CREATE);
			// Seeds the settings row from whatever SharedData holds when the database is first
			// created.
			InsertConfigInitialData();
			Log.d(TAG,"onCreate Success create CONFIG_TABLE_CREATE");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		try{
			mSQLiteDatabase.execSQL(MyCollection_TABLE_CREATE);
		}
		catch(Exception e){
			e.printStackTrace();
			Log.d(TAG,"onCreate MyCollection_TABLE_CREATE " + e.getMessage());
		}
		
		try{
			mSQLiteDatabase.execSQL(MyWishlist_TABLE_CREATE);
		}
		catch(Exception e){
			e.printStackTrace();
			Log.d(TAG,"onCreate MyWishlist_TABLE_CREATE " + e.getMessage());
		}

		try{
			mSQLiteDatabase.execSQL(AMAZONRSS_TABLE_CREATE);
			// The script runs only if the CREATE succeeded, because an exception skips the rest of
			// the block.
			InsertScriptData("dbscript/amazonrss.txt");
		}
		catch(Exception e){
			e.printStackTrace();
			Log.d(TAG,"onCreate AMAZONRSS_TABLE_CREATE " + e.getMessage());
		}
		
		try{
			mSQLiteDatabase.execSQL(AWARDS_TABLE_CREATE);
			InsertScriptData("dbscript/awards.txt");
		}
		catch(Exception e){
			e.printStackTrace();
			Log.d(TAG,"onCreate AWARDS_TABLE_CREATE " + e.getMessage());
		}
		
		try{
			mSQLiteDatabase.execSQL(CATEGORIES_TABLE_CREATE);
			InsertScriptData("dbscript/categories.txt");
		}
		catch(Exception e){
			e.printStackTrace();
			Log.d(TAG,"onCreate CATEGORIES_TABLE_CREATE " + e.getMessage());
		}

		try{
			mSQLiteDatabase.execSQL(WINNERS_TABLE_CREATE);
			InsertScriptData("dbscript/winners.txt");
		}
		catch(Exception e){
			e.printStackTrace();
			Log.d(TAG,"onCreate WINNERS_TABLE_CREATE " + e.getMessage());
		}

		try{
			mSQLiteDatabase.execSQL(SCAN_HISTORY_TABLE_CREATE);
		}
		catch(Exception e){
			e.printStackTrace();
			Log.d(TAG,"onCreate SCAN_HISTORY_TABLE_CREATE " + e.getMessage());
		}
		
		try{
			mSQLiteDatabase.execSQL(SCANNED_TABLE_CREATE);
		}
		catch(Exception e){
			e.printStackTrace();
			Log.d(TAG,"onCreate SCANNED_TABLE_CREATE " + e.getMessage());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG,"onUpgrade " + oldVersion + " to " + newVersion);
		mIsUpgraded = true;
		mSQLiteDatabase = db;
		if(oldVersion==1 && newVersion==2){
			String where = CONFIG_COLUMN_ID + "=" + CONFIG_ID;
			try{
				Cursor cursor = mSQLiteDatabase.query(CONFIG_TABLE, null, where, null, null, null, null);
				// The credentials are read into SharedData before the drop because
				// InsertConfigInitialData below writes them back from there.
				if(cursor!=null && cursor.moveToFirst()){
					//Backup twitter credential
					SharedData.msTwitterUsername = cursor.getString(cursor.getColumnIndex(CONFIG_COLUMN_TWITTER_USERNAME));
					SharedData.msTwitterPassword = cursor.getString(cursor.getColumnIndex(CONFIG_COLUMN_TWITTER_PASSWORD));
				}
				if(cursor!=null)
					cursor.close();
			}
			catch(Exception e){
				e.printStackTrace();
				Log.d(TAG,"LoadConfigs failed : " + e.getMessage());
			}
			//Drop configuration table
			try{
				mSQLiteDatabase.execSQL("DROP TABLE IF EXISTS "+ CONFIG_TABLE);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			//Recreate configuration table with new schema and then insert the initial value.
			try{
				db.execSQL(CONFIG_TABLE_CREATE);
				// The other settings columns are written from whatever SharedData holds at this
				// point, since only the credentials were read from the old row.
				InsertConfigInitialData();
				Log.d(TAG,"onCreate Success create CONFIG_TABLE_CREATE");
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Inserts the settings row with the explicit id CONFIG_ID, built from SharedData. It returns
	 * the new rowid, which is 1, or -1. SQLiteDatabase.insert returns -1 on a failure such as the
	 * id already existing, and that case falls through to the final return.
	 */
	public int InsertConfigInitialData(){
		Log.d(TAG,"InsertConfigInitialData");
		try{
			ContentValues values = new ContentValues();
			values.put(CONFIG_COLUMN_ID, CONFIG_ID);
			values.put(CONFIG_COLUMN_TWITTER_PASSWORD, SharedData.msTwitterPassword);
			values.put(CONFIG_COLUMN_TWITTER_USERNAME, SharedData.msTwitterUsername);
			values.put(CONFIG_COLUMN_ASKING_AGAIN, Utils.booleanToInt(SharedData.msAskingAgain));
			values.put(CONFIG_COLUMN_LOCAL_OPTION, SharedData.msLocalOption);
			values.put(CONFIG_COLUMN_LAST_MILES, SharedData.msLastMiles);
			values.put(CONFIG_COLUMN_LAST_ZIPCODE, SharedData.msLastZipCode);
			// msLastSchool must be non-null; a null throws here, the exception is caught, no row
			// is written and -1 is returned.
			values.put(CONFIG_COLUMN_LAST_SCHOOL, SharedData.msLastSchool.toString());
	    	int row = (int)mSQLiteDatabase.insert(CONFIG_TABLE, null, values);
	    	if(row>=0){
	    		return row;
	    	}
		}
		catch(Exception e){
			Log.d(TAG,"InsertConfigInitialData failed : " + e.toString());
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Writes the current SharedData settings over row CONFIG_ID. Returns true only when a row
	 * changed. If that row is missing, for example because the initial insert failed, update
	 * matches nothing and the result is false, as it is on any exception.
	 */
	public boolean UpdateConfigData(){
		Log.d(TAG,"UpdateConfigData");
		try{
			String where = CONFIG_COLUMN_ID + "=" + CONFIG_ID;
			ContentValues values = new ContentValues();
			values.put(CONFIG_COLUMN_TWITTER_USERNAME, SharedData.msTwitterUsername);
			values.put(CONFIG_COLUMN_TWITTER_PASSWORD, SharedData.msTwitterPassword);
			values.put(CONFIG_COLUMN_LOCAL_OPTION, SharedData.msLocalOption);
			values.put(CONFIG_COLUMN_ASKING_AGAIN, Utils.booleanToInt(SharedData.msAskingAgain));
			values.put(CONFIG_COLUMN_LAST_MILES, SharedData.msLastMiles);
			values.put(CONFIG_COLUMN_LAST_ZIPCODE, SharedData.msLastZipCode);
			values.put(CONFIG_COLUMN_LAST_SCHOOL, SharedData.msLastSchool.toString());
		    int numUpdated = mSQLiteDatabase.update(CONFIG_TABLE, values, where, null);
		    if(numUpdated>0){
		    	return true;
		    }
		    Log.d(TAG,"UpdateConfigData failed, no records updated");
		}
		catch(Exception e){
			Log.d(TAG,"UpdateConfigData failed : " + e.toString());
		}
		return false;
	}

	/**
	 * Copies row CONFIG_ID into SharedData. When the row or the table is missing, nothing is
	 * assigned and the statics keep their previous values; errors are logged, not thrown.
	 */
	public void LoadConfigs(){
		Log.d(TAG,"LoadConfigs");
		String where = CONFIG_COLUMN_ID + "=" + CONFIG_ID;
		try{
			Cursor cursor = mSQLiteDatabase.query(CONFIG_TABLE, null, where, null, null, null, null);
			if(cursor!=null && cursor.moveToFirst()){
				SharedData.msTwitterUsername = cursor.getString(cursor.getColumnIndex(CONFIG_COLUMN_TWITTER_USERNAME));
				SharedData.msTwitterPassword = cursor.getString(cursor.getColumnIndex(CONFIG_COLUMN_TWITTER_PASSWORD));
				SharedData.msLocalOption = cursor.getInt(cursor.getColumnIndex(CONFIG_COLUMN_LOCAL_OPTION));
				// Stored as an int, and Utils.intToBoolean reverses what booleanToInt wrote.
				SharedData.msAskingAgain = Utils.intToBoolean(cursor.getInt(cursor.getColumnIndex(CONFIG_COLUMN_ASKING_AGAIN)));
				
				SharedData.msLastMiles = cursor.getString(cursor.getColumnIndex(CONFIG_COLUMN_LAST_MILES));
				SharedData.msLastZipCode = cursor.getString(cursor.getColumnIndex(CONFIG_COLUMN_LAST_ZIPCODE));
				// Rebuilds the school object from the string saved by its toString in the insert
				// and update methods.
				SharedData.msLastSchool = SchoolData.construct(cursor.getString(cursor.getColumnIndex(CONFIG_COLUMN_LAST_SCHOOL)));
			}
			if(cursor!=null)
				cursor.close();
		}
		catch(Exception e){
			e.printStackTrace();
			Log.d(TAG,"LoadConfigs failed : " + e.getMessage());
		}
	}

	public static final String MyCollection_TABLE = "MyCollection";
	public static final String MyCollection_COLUMN_ROWID = "id";
	public static final String MyCollection_COLUMN_BOOKNAME = "bookname";
	public static final String MyCollection_COLUMN_ISBN10 = "isbn10";
	public static final String MyCollection_COLUMN_AUTHOR = "author";
	public static final String MyCollection_COLUMN_FAVORITED_DATE = "favDate";
	public static final String MyCollection_COLUMN_FAVORITED_ISWISHEDFOR = "isWishedFor";
	public static final String MyCollection_COLUMN_IMAGE = "imageUrl";

	/**
	 * Ids come from autoincrement. The insert below fills only title, ISBN, author and image, so
	 * the other columns stay null.
	 */
	private static final String MyCollection_TABLE_CREATE =
			"create table " + MyCollection_TABLE + "("  + 
			MyCollection_COLUMN_ROWID + " INTEGER primary key autoincrement," +
			MyCollection_COLUMN_BOOKNAME + " varchar(256)," +
			MyCollection_COLUMN_ISBN10 + " varchar(15), " +
			MyCollection_COLUMN_AUTHOR + " varchar(256), " +
			MyCollection_COLUMN_FAVORITED_DATE + " REAL, " +
			MyCollection_COLUMN_FAVORITED_ISWISHEDFOR + " Boolean, " +
			MyCollection_COLUMN_IMAGE + " varchar(256) );";

	/**
	 * Returns the rowid SQLite assigns, or -1 on failure. Duplicate ISBNs are accepted here, so
	 * IsCollectionExist can be checked first when one copy per ISBN is wanted.
	 */
	public long InsertNewCollection(MyCollectionData data){
		Log.d(TAG,"InsertNewCollection");
		try{
			ContentValues initialValues = new ContentValues();
			initialValues.put(MyCollection_COLUMN_BOOKNAME, data.mTitle);
			initialValues.put(MyCollection_COLUMN_AUTHOR, data.mAuthor);
			initialValues.put(MyCollection_COLUMN_ISBN10, data.mIsbn10);
			initialValues.put(MyCollection_COLUMN_IMAGE, data.mImage);
			return mSQLiteDatabase.insert(MyCollection_TABLE, null, initialValues);
		}
		catch(Exception e){
			Log.d(TAG,"InsertNewCollection: failed");
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Deletes by row id; an id that is absent removes nothing and reports nothing.
	 */
	public void DeleteCollection(int id){
		String where = MyCollection_COLUMN_ROWID + "=" + id;	
		try{
			mSQLiteDatabase.delete(MyCollection_TABLE, where, null);
		}
		catch(Exception e){
			Log.d(TAG,"DeleteCollection failed : " + e.getMessage());
		}
	}

	/**
	 * Deletes every row carrying this ISBN, so duplicates are removed together; the ISBN is bound
	 * as a ? argument.
	 */
	public void DeleteCollection(String isbn){
		String where = MyCollection_COLUMN_ISBN10 + "=?";	
		try{
			mSQLiteDatabase.delete(MyCollection_TABLE, where, new String[]{isbn});
		}
		catch(Exception e){
			Log.d(TAG,"DeleteCollection failed : " + e.getMessage());
		}
	}

	/**
	 * Returns all rows in the order SQLite yields them, since the query has no ORDER BY. An empty
	 * table or any error gives an empty Vector, never null.
	 */
	public Vector<MyCollectionData> FetchMyCollection(){
		// Initial capacity 1, and the Vector grows by one slot each time it fills.
		Vector<MyCollectionData> data = new Vector<MyCollectionData>(1,1);
		try{
			Cursor cursor = mSQLiteDatabase.query(MyCollection_TABLE, null, null, null, null, null, null);
			if(cursor!=null){
				if(cursor.moveToFirst()){
					do{
						MyCollectionData tmp = new MyCollectionData();
						tmp.mId = cursor.getInt(cursor.getColumnIndex(MyCollection_COLUMN_ROWID));
						tmp.mTitle = cursor.getString(cursor.getColumnIndex(MyCollection_COLUMN_BOOKNAME));
						tmp.mAuthor = cursor.getString(cursor.getColumnIndex(MyCollection_COLUMN_AUTHOR));
						tmp.mIsbn10 = cursor.getString(cursor.getColumnIndex(MyCollection_COLUMN_ISBN10));
						tmp.mImage = cursor.getString(cursor.getColumnIndex(MyCollection_COLUMN_IMAGE));
						data.add(tmp);
					}
					while(cursor.moveToNext());
					}
				cursor.close();
			}
		}
		catch(Exception e){
			Log.d(TAG,"FetchCacheData failed : " + e.getMessage());
		}	
		return data;
	}

	/**
	 * True when at least one row has the ISBN, because the row count is used only as a presence
	 * test. On an error the result is false, the same as absent.
	 */
	public boolean IsCollectionExist(String isbn){
		boolean ret = false;
		String where = MyCollection_COLUMN_ISBN10 + "=?";	
		try{
			Cursor cursor = mSQLiteDatabase.query(true, MyCollection_TABLE, null, where, new String[]{isbn}, null, null, null, null);
			if(cursor!=null){
				if(cursor.getCount()>=1 ){
					ret = true;
				}
				cursor.close();
			}
		}
		catch(Exception e){
			Log.d(TAG,"IsCollectionExist failed : " + e.getMessage());
		}
		return ret;
	}

	///// my wish list
	public static final String MyWishlist_TABLE = "MyWishlist";
	public static final String MyWishlist_COLUMN_ROWID = "id";
	public static final String MyWishlist_COLUMN_BOOKNAME = "bookname";
	public static final String MyWishlist_COLUMN_ISBN10 = "isbn10";
	public static final String MyWishlist_COLUMN_AUTHOR = "author";
	public static final String MyWishlist_COLUMN_FAVORITED_DATE = "favDate";
	public static final String MyWishlist_COLUMN_IMAGE = "imageUrl";

	/**
	 * Same layout as MyCollection but without isWishedFor; the insert below likewise leaves
	 * favDate null.
	 */
	private static final String MyWishlist_TABLE_CREATE =
			"create table " + MyWishlist_TABLE + "("  + 
			MyWishlist_COLUMN_ROWID + " INTEGER primary key autoincrement," +
			MyWishlist_COLUMN_BOOKNAME + " varchar(256)," +
			MyWishlist_COLUMN_ISBN10 + " varchar(15), " +
			MyWishlist_COLUMN_AUTHOR + " varchar(256), " +
			MyWishlist_COLUMN_FAVORITED_DATE + " REAL, " +
			MyWishlist_COLUMN_IMAGE + " varchar(256) );";

	/**
	 * Returns the assigned rowid, or -1 on failure; duplicate ISBNs are not checked here.
	 */
	public long InsertNewWishlist(MyWishlistData data){
		Log.d(TAG,"InsertNewWishlist");
		try{
			ContentValues initialValues = new ContentValues();
			initialValues.put(MyWishlist_COLUMN_BOOKNAME, data.mTitle);
			initialValues.put(MyWishlist_COLUMN_AUTHOR, data.mAuthor);
			initialValues.put(MyWishlist_COLUMN_ISBN10, data.mIsbn10);
			initialValues.put(MyWishlist_COLUMN_IMAGE, data.mImage);
			return mSQLiteDatabase.insert(MyWishlist_TABLE, null, initialValues);
		}
		catch(Exception e){
			Log.d(TAG,"InsertNewWishlist: failed");
			e.printStackTrace();
			return -1;
		}
	}

	public void DeleteWishlist(int id){
		String where = MyWishlist_COLUMN_ROWID + "=" + id;	
		try{
			mSQLiteDatabase.delete(MyWishlist_TABLE, where, null);
		}
		catch(Exception e){
			Log.d(TAG,"DeleteWishlist failed : " + e.getMessage());
		}
	}

	/**
	 * Removes every wishlist row with this ISBN, bound as a ? argument.
	 */
	public void DeleteWishlist(String isbn){
		String where = MyWishlist_COLUMN_ISBN10 + "=?";	
		try{
			mSQLiteDatabase.delete(MyWishlist_TABLE, where, new String[]{isbn});
		}
		catch(Exception e){
			Log.d(TAG,"DeleteWishlist failed : " + e.getMessage());
		}
	}

	/**
	 * All wishlist rows in table order; an empty table or an error gives an empty Vector.
	 */
	public Vector<MyWishlistData> FetchMyWishlist(){
		Vector<MyWishlistData> data = new Vector<MyWishlistData>(1,1);
		try{
			Cursor cursor = mSQLiteDatabase.query(MyWishlist_TABLE, null, null, null, null, null, null);
			if(cursor!=null){
				if(cursor.moveToFirst()){
					do{
						MyWishlistData tmp = new MyWishlistData();
						tmp.mId = cursor.getInt(cursor.getColumnIndex(MyWishlist_COLUMN_ROWID));
						tmp.mTitle = cursor.getString(cursor.getColumnIndex(MyWishlist_COLUMN_BOOKNAME));
						tmp.mAuthor = cursor.getString(cursor.getColumnIndex(MyWishlist_COLUMN_AUTHOR));
						tmp.mIsbn10 = cursor.getString(cursor.getColumnIndex(MyWishlist_COLUMN_ISBN10));
						tmp.mImage = cursor.getString(cursor.getColumnIndex(MyWishlist_COLUMN_IMAGE));
						data.add(tmp);
					}
					while(cursor.moveToNext());
					}
				cursor.close();
			}
		}
		catch(Exception e){
			Log.d(TAG,"FetchMyWishlist failed : " + e.getMessage());
		}	
		return data;
	}

	/**
	 * Returns the first row matching the ISBN, or null when none matches or the query fails. With
	 * duplicate ISBNs, the query does not fix which row comes first.
	 */
	public MyWishlistData GetMyWishlist(String isbn){
		MyWishlistData data = null;
		try{
			String where = MyWishlist_COLUMN_ISBN10 + "=?";	
			Cursor cursor = mSQLiteDatabase.query(MyWishlist_TABLE, null, where, new String[]{isbn}, null, null, null);
			if(cursor!=null && cursor.moveToFirst()){
				MyWishlistData tmp = new MyWishlistData();
				tmp.mId = cursor.getInt(cursor.getColumnIndex(MyWishlist_COLUMN_ROWID));
				tmp.mTitle = cursor.getString(cursor.getColumnIndex(MyWishlist_COLUMN_BOOKNAME));
				tmp.mAuthor = cursor.getString(cursor.getColumnIndex(MyWishlist_COLUMN_AUTHOR));
				tmp.mIsbn10 = cursor.getString(cursor.getColumnIndex(MyWishlist_COLUMN_ISBN10));
				tmp.mImage = cursor.getString(cursor.getColumnIndex(MyWishlist_COLUMN_IMAGE));
				data = tmp;
			}
			if(cursor!=null)
				cursor.close();
		}
		catch(Exception e){
			Log.d(TAG,"GetMyWishlist failed : " + e.getMessage());
		}	
		return data;
	}

	public boolean IsWishlistExist(String isbn){
		boolean ret = false;
		String where = MyWishlist_COLUMN_ISBN10 + "=?";	
		try{
			Cursor cursor = mSQLiteDatabase.query(true, MyWishlist_TABLE, null, where, new String[]{isbn}, null, null, null, null);
			if(cursor!=null){
				if(cursor.getCount()>=1 ){
					ret = true;
				}
				cursor.close();
			}
		}
		catch(Exception e){
			Log.d(TAG,"IsWishlistExist failed : " + e.getMessage());
		}
		return ret;
	}

	/**
	 * Reference rows from dbscript/amazonrss.txt, each pointing to its parent through
	 * parentCategoryId, which forms a tree read one level at a time.
	 */
	public static final String AMAZONRSS_TABLE = "amazonrss";
	public static final String AMAZONRSS_COLUMN_ROWID = "id";
	public static final String AMAZONRSS_COLUMN_NAME = "name";
	public static final String AMAZONRSS_COLUMN_CATEGORY_ID = "categroyId";
	public static final String AMAZONRSS_COLUMN_CATEGORY_ISGROUP = "isGroup";
	public static final String AMAZONRSS_COLUMN_CATEGORY_PARENT_CATEGORY_ID = "parentCategoryId";

	private static final String AMAZONRSS_TABLE_CREATE =
			"create table " + AMAZONRSS_TABLE + "("  + 
			AMAZONRSS_COLUMN_ROWID + " INTEGER primary key autoincrement," +
			AMAZONRSS_COLUMN_NAME + " varchar(256)," +
			AMAZONRSS_COLUMN_CATEGORY_ID + " INTEGER, " +
			AMAZONRSS_COLUMN_CATEGORY_ISGROUP + " varchar(10), " +
			AMAZONRSS_COLUMN_CATEGORY_PARENT_CATEGORY_ID + " INTEGER );";

	/**
	 * Returns only the direct children of one parent, so reading deeper means calling again; an
	 * unknown parent gives an empty Vector.
	 */
	public Vector<AmazonRssData> FetchAmazonRssDataByParentCategoryId(int parentCategoryId){
		Vector<AmazonRssData> data = new Vector<AmazonRssData>(1,1);
		try{
			String where = AMAZONRSS_COLUMN_CATEGORY_PARENT_CATEGORY_ID + "=" + parentCategoryId;	
			Cursor cursor = mSQLiteDatabase.query(AMAZONRSS_TABLE, null, where, null, null, null, null);
			if(cursor!=null && cursor.moveToFirst()){
				do{
					AmazonRssData tmp = new AmazonRssData();
					tmp.mId =                 	cursor.getInt(cursor.getColumnIndex(AMAZONRSS_COLUMN_ROWID));
					tmp.mName =               	cursor.getString(cursor.getColumnIndex(AMAZONRSS_COLUMN_NAME));
					tmp.mCategoryId =       	cursor.getInt(cursor.getColumnIndex(AMAZONRSS_COLUMN_CATEGORY_ID));
					// isGroup is a text column read with getInt, so SQLite converts the text; text
					// that is not numeric reads as 0.
					tmp.mIsGroup =       	    cursor.getInt(cursor.getColumnIndex(AMAZONRSS_COLUMN_CATEGORY_ISGROUP));
					tmp.mParentCategoryId =     cursor.getInt(cursor.getColumnIndex(AMAZONRSS_COLUMN_CATEGORY_PARENT_CATEGORY_ID));
					data.add(tmp);
				}
				while(cursor.moveToNext());
			}
			if(cursor!=null)
				cursor.close();
		}
		catch(Exception e){
			Log.d(TAG,"AmazonRssData failed : " + e.getMessage());
		}	
		return data;
	}

	/**
	 * Looks up one row by row id; logs and returns null when it is absent.
	 */
	public AmazonRssData GetAmazonRssData(int id){
		AmazonRssData data = null;
		try{
			String where = AMAZONRSS_COLUMN_ROWID + "="+ id;	
			Cursor cursor = mSQLiteDatabase.query(AMAZONRSS_TABLE, null, where, null, null, null, null);
			if(cursor!=null && cursor.moveToFirst()){
				data = new AmazonRssData();
				data.mId =                 	cursor.getInt(cursor.getColumnIndex(AMAZONRSS_COLUMN_ROWID));
				data.mName =               	cursor.getString(cursor.getColumnIndex(AMAZONRSS_COLUMN_NAME));
				data.mCategoryId =       	cursor.getInt(cursor.getColumnIndex(AMAZONRSS_COLUMN_CATEGORY_ID));
				data.mIsGroup =       	    cursor.getInt(cursor.getColumnIndex(AMAZONRSS_COLUMN_CATEGORY_ISGROUP));
				data.mParentCategoryId =     cursor.getInt(cursor.getColumnIndex(AMAZONRSS_COLUMN_CATEGORY_PARENT_CATEGORY_ID));
			}
			else{
				Log.d(TAG,"GetAmazonRssData not found id : "+ id);
			}
			if(cursor!=null)
				cursor.close();
		}
		catch(Exception e){
			Log.d(TAG,"GetAmazonRssData failed : " + e.getMessage());
		}	
		return data;
	}


	///// Awards database	
	public static final String AWARDS_TABLE = "Awards";
	public static final String AWARDS_COLUMN_ROWID = "id";
	public static final String AWARDS_COLUMN_NAME = "name";

	/**
	 * Award names loaded from dbscript/awards.txt; categories refer to these ids through awardId.
	 */
	private static final String AWARDS_TABLE_CREATE =
			"create table " + AWARDS_TABLE + "("  + 
			AWARDS_COLUMN_ROWID + " INTEGER primary key autoincrement," +
			AWARDS_COLUMN_NAME + " varchar(256) );";

	public static final String CATEGORIES_TABLE = "categories";
	public static final String CATEGORIES_COLUMN_ROWID = "id";
	public static final String CATEGORIES_COLUMN_NAME = "name";
	public static final String CATEGORIES_COLUMN_AWARD_ID = "awardId";

	public static final String CATEGORIES_COLUMN_START_YEAR = "startYear";
	public static final String CATEGORIES_COLUMN_END_YEAR = "endYear";

	/**
	 * Each category belongs to one award through awardId; the start and end years are kept as
	 * text.
	 */
	private static final String CATEGORIES_TABLE_CREATE =
			"create table " + CATEGORIES_TABLE + "("  + 
			CATEGORIES_COLUMN_ROWID + " INTEGER primary key autoincrement," +
			CATEGORIES_COLUMN_NAME + " varchar(256)," +
			CATEGORIES_COLUMN_AWARD_ID + " INTEGER, " +
			CATEGORIES_COLUMN_START_YEAR + " varchar(10), " +
			CATEGORIES_COLUMN_END_YEAR + " varchar(10) );";

	/**
	 * All categories of one award in table order; an empty Vector when the award has none.
	 */
	public Vector<AwardCategoryData> FetchAwardCategoryDataByAwardId(int awardId){
		Vector<AwardCategoryData> data = new Vector<AwardCategoryData>(1,1);
		try{
			String where = CATEGORIES_COLUMN_AWARD_ID + "=" + awardId;	
			Cursor cursor = mSQLiteDatabase.query(CATEGORIES_TABLE, null, where, null, null, null, null);
			if(cursor!=null && cursor.moveToFirst()){
				do{
					AwardCategoryData tmp = new AwardCategoryData();
					tmp.mId = cursor.getInt(cursor.getColumnIndex(CATEGORIES_COLUMN_ROWID));
					tmp.mName = cursor.getString(cursor.getColumnIndex(CATEGORIES_COLUMN_NAME));
					tmp.mAwardId = cursor.getInt(cursor.getColumnIndex(CATEGORIES_COLUMN_AWARD_ID));
					tmp.mStartYear = cursor.getString(cursor.getColumnIndex(CATEGORIES_COLUMN_START_YEAR));
					tmp.mEndYear = cursor.getString(cursor.getColumnIndex(CATEGORIES_COLUMN_END_YEAR));
					data.add(tmp);
				}
				while(cursor.moveToNext());
			}
			if(cursor!=null)
				cursor.close();
		}
		catch(Exception e){
			Log.d(TAG,"FetchAwardCategoryDataByAwardId failed : " + e.getMessage());
		}	
		return data;
	}	

	/**
	 * Every award row, unfiltered and in table order.
	 */
	public Vector<AwardData> FetchAwardData(){
		Vector<AwardData> data = new Vector<AwardData>(1,1);
		try{
			Cursor cursor = mSQLiteDatabase.query(AWARDS_TABLE, null, null, null, null, null, null);
			if(cursor!=null && cursor.moveToFirst()){
				do{
					AwardData tmp = new AwardData();
					tmp.mId =                 	cursor.getInt(cursor.getColumnIndex(AWARDS_COLUMN_ROWID));
					tmp.mName =               	cursor.getString(cursor.getColumnIndex(AWARDS_COLUMN_NAME));
					data.add(tmp);
				}
				while(cursor.moveToNext());
			}
			if(cursor!=null)
				cursor.close();
		}
		catch(Exception e){
			Log.d(TAG,"FetchAwardData failed : " + e.getMessage());
		}	
		return data;
	}

	/**
	 * A single award by row id, or null when absent or on error.
	 */
	public AwardData GetAwardData(int id){
		AwardData data = null;
		try{
			String where = AWARDS_COLUMN_ROWID + "=" + id;
			Cursor cursor = mSQLiteDatabase.query(AWARDS_TABLE, null, where, null, null, null, null);
			if(cursor!=null && cursor.moveToFirst()){
				data = new AwardData();
				data.mId =                 	cursor.getInt(cursor.getColumnIndex(AWARDS_COLUMN_ROWID));
				data.mName =               	cursor.getString(cursor.getColumnIndex(AWARDS_COLUMN_NAME));
			}
			if(cursor!=null)
				cursor.close();
		}
		catch(Exception e){
			Log.d(TAG,"GetAwardData failed : " + e.getMessage());
		}	
		return data;
	}

	///// Winner Table
	public static final String WINNERS_TABLE = "winners";

	public static final String WINNERS_COLUMN_ROWID = "id";
	public static final String WINNERS_COLUMN_YEAR = "year";
	public static final String WINNERS_COLUMN_BOOK_NAME = "bookName";

	public static final String WINNERS_COLUMN_ISBN_ID = "isbnID";
	public static final String WINNERS_COLUMN_AUTHOR_NAME = "authorName";
	public static final String WINNERS_COLUMN_CATEGORY_ID = "categoryId";
	public static final String WINNERS_COLUMN_IMAGE_URL = "imageUrl";

	/**
	 * Each winner belongs to a category through categoryId. year is an INTEGER column, but it is
	 * read back as a string below.
	 */
	private static final String WINNERS_TABLE_CREATE =
			"create table " + WINNERS_TABLE + "("  + 
			WINNERS_COLUMN_ROWID + " INTEGER primary key autoincrement," +
			WINNERS_COLUMN_YEAR + " INTEGER," +
			WINNERS_COLUMN_BOOK_NAME + " varchar(256)," +
			WINNERS_COLUMN_ISBN_ID + " varchar(15), " +
			WINNERS_COLUMN_AUTHOR_NAME + " varchar(256), " +
			WINNERS_COLUMN_CATEGORY_ID + " INTEGER," +
			WINNERS_COLUMN_IMAGE_URL + " varchar(255) );";

	/**
	 * Returns every winner in one category. getString on the integer year gives its decimal text,
	 * so 1999 comes back as "1999".
	 */
	public Vector<WinnerData> FetchWinnerDataByCategoryId(int categoryId){
		Vector<WinnerData> data = new Vector<WinnerData>(1,1);
		try{
			String where = WINNERS_COLUMN_CATEGORY_ID + "=" + categoryId;	
			Cursor cursor = mSQLiteDatabase.query(WINNERS_TABLE, null, where, null, null, null, null);
			if(cursor!=null && cursor.moveToFirst()){
				do{
					WinnerData tmp = new WinnerData();
					tmp.mId              = cursor.getInt(cursor.getColumnIndex(WINNERS_COLUMN_ROWID));
					tmp.mCategoryId      = cursor.getInt(cursor.getColumnIndex(WINNERS_COLUMN_CATEGORY_ID));
					tmp.mAuthorName     = cursor.getString(cursor.getColumnIndex(WINNERS_COLUMN_AUTHOR_NAME));
					tmp.mBookName        = cursor.getString(cursor.getColumnIndex(WINNERS_COLUMN_BOOK_NAME));
					tmp.mIsbn10           = cursor.getString(cursor.getColumnIndex(WINNERS_COLUMN_ISBN_ID));
					tmp.mYear           = cursor.getString(cursor.getColumnIndex(WINNERS_COLUMN_YEAR));
					tmp.mImageURL       = cursor.getString(cursor.getColumnIndex(WINNERS_COLUMN_IMAGE_URL));
					data.add(tmp);
				}
				while(cursor.moveToNext());
			}
			if(cursor!=null)
				cursor.close();
		}
		catch(Exception e){
			Log.d(TAG,"FetchWinnerDataByCategoryId failed : " + e.getMessage());
		}	
		return data;
	}

	
	public static final String SCAN_HISTORY_TABLE = "ScanHistory";
	public static final String SCAN_HISTORY_COLUMN_ROWID = "id";
	public static final String SCAN_HISTORY_COLUMN_DATE = "dateString";
	/**
	 * One row per scan session, holding only a date string; the books of that session live in
	 * ScannedBook rows pointing back through history_id.
	 */
	private static final String SCAN_HISTORY_TABLE_CREATE =
			"create table " + SCAN_HISTORY_TABLE + "("  + 
			SCAN_HISTORY_COLUMN_ROWID + " INTEGER primary key autoincrement," +
			SCAN_HISTORY_COLUMN_DATE + " varchar(256))";
	
	/**
	 * The session row is inserted first because its new id is needed as history_id for every book.
	 * That id is stored in data.mId and returned. When the insert fails (-1), no books are written
	 * and -1 is returned. The book inserts are separate statements, so an error partway leaves the
	 * earlier ones in place.
	 */
	public long InsertNewScannedHistory(ScannedHistoryData data){
		Log.d(TAG,"InsertNewScannedHistory");
		try{
			ContentValues initialValues = new ContentValues();
			initialValues.put(SCAN_HISTORY_COLUMN_DATE, data.mDate);
			data.mId = (int)mSQLiteDatabase.insert(SCAN_HISTORY_TABLE, null, initialValues);
			if(data.mId>=0){
				for(int i =0; i < data.mScannedDataVector.size(); i++){
					// InsertScannedData also writes each book's new rowid into that book's mId.
					InsertScannedData(data.mId,data.mScannedDataVector.elementAt(i));
				}
			}
			return data.mId;
		}
		catch(Exception e){
			Log.d(TAG,"InsertNewScannedHistory: failed");
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Removes the session row by id; DeleteScannedDataByHistoryId deletes the session's books by
	 * history_id.
	 */
	public void DeleteScannedHistory(int id){
		String where = SCAN_HISTORY_COLUMN_ROWID + "=" + id;	
		try{
			mSQLiteDatabase.delete(SCAN_HISTORY_TABLE, where, null);
		}
		catch(Exception e){
			Log.d(TAG,"DeleteScannedHistory failed : " + e.getMessage());
		}
	}
	
	/**
	 * Sessions come newest first by descending id, since autoincrement ids grow with each insert.
	 * After the cursor closes, each session's books are loaded with a separate FetchScannedData
	 * query, so n sessions cost n+1 queries: 3 sessions run 4.
	 */
	public Vector<ScannedHistoryData> FetchScannedHistoryData(){
		Vector<ScannedHistoryData> data = new Vector<ScannedHistoryData>(1,1);
		try{
			Cursor cursor = mSQLiteDatabase.query(SCAN_HISTORY_TABLE, null, null, null, null, null, SCAN_HISTORY_COLUMN_ROWID + " DESC");
			if(cursor!=null){
				if(cursor.moveToFirst()){
					do{
						ScannedHistoryData tmp = new ScannedHistoryData();
						tmp.mId = cursor.getInt(cursor.getColumnIndex(SCAN_HISTORY_COLUMN_ROWID));
						tmp.mDate = cursor.getString(cursor.getColumnIndex(SCAN_HISTORY_COLUMN_DATE));
						data.add(tmp);
					}
					while(cursor.moveToNext());
					}
				cursor.close();
			}
		}
		catch(Exception e){
			Log.d(TAG,"FetchCacheData failed : " + e.getMessage());
		}
		
		for(int i=0; i < data.size(); i++){
			data.elementAt(i).mScannedDataVector = FetchScannedData(data.elementAt(i).mId);
		}
		
		return data;
	}
	
	public static final String SCANNED_TABLE = "ScannedBook";
	public static final String SCANNED_COLUMN_ROWID = "id";
	public static final String SCANNED_COLUMN_BOOKNAME = "bookname";
	public static final String SCANNED_COLUMN_ISBN10 = "isbn10";
	public static final String SCANNED_COLUMN_AUTHOR = "author";
	public static final String SCANNED_COLUMN_IMAGE = "imageUrl";
	public static final String SCANNED_COLUMN_HISTORY_REF = "history_id";
	/**
	 * history_id is NOT NULL and is declared as a reference to ScanHistory(id) with ON DELETE
	 * CASCADE.
	 */
	private static final String SCANNED_TABLE_CREATE =
			"create table " + SCANNED_TABLE + "("  + 
			SCANNED_COLUMN_ROWID + " INTEGER primary key autoincrement," +
			SCANNED_COLUMN_BOOKNAME + " varchar(256)," +
			SCANNED_COLUMN_ISBN10 + " varchar(15), " +
			SCANNED_COLUMN_AUTHOR + " varchar(256), " +
			SCANNED_COLUMN_IMAGE + " varchar(256)," + 
			SCANNED_COLUMN_HISTORY_REF + " INTEGER NOT NULL CONSTRAINT fk_history_id REFERENCES " + SCAN_HISTORY_TABLE + "(id) ON DELETE CASCADE);";

	/**
	 * Links one book to the session id, writes the new rowid (or -1 when the insert fails) into
	 * data.mId and returns it; the cast narrows SQLite's long rowid to int.
	 */
	public long InsertScannedData(int id, ScannedData data){
		Log.d(TAG,"InsertScannedData");
		try{
			ContentValues initialValues = new ContentValues();
			initialValues.put(SCANNED_COLUMN_BOOKNAME, data.mTitle);
			initialValues.put(SCANNED_COLUMN_AUTHOR, data.mAuthor);
			initialValues.put(SCANNED_COLUMN_ISBN10, data.mIsbn10);
			initialValues.put(SCANNED_COLUMN_IMAGE, data.mImage);
			initialValues.put(SCANNED_COLUMN_HISTORY_REF, id);
			data.mId = (int)mSQLiteDatabase.insert(SCANNED_TABLE, null, initialValues);
			return data.mId;
		}
		catch(Exception e){
			Log.d(TAG,"InsertNewCollection: failed");
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Deletes all books of one session; a session with no books removes nothing.
	 */
	public void DeleteScannedDataByHistoryId(int refId){
		String where = SCANNED_COLUMN_HISTORY_REF + "=" + refId;	
		try{
			mSQLiteDatabase.delete(SCANNED_TABLE, where, null);
		}
		catch(Exception e){
			Log.d(TAG,"DeleteScannedDataByHistoryId failed : " + e.getMessage());
		}
	}
	
	/**
	 * Books of one session in table order; an empty Vector when there are none or on error.
	 */
	public Vector<ScannedData> FetchScannedData(int ref_id){
		Vector<ScannedData> data = new Vector<ScannedData>(1,1);
		try{
			String where = SCANNED_COLUMN_HISTORY_REF + "=" + ref_id;	
			Cursor cursor = mSQLiteDatabase.query(SCANNED_TABLE, null, where, null, null, null, null);
			if(cursor!=null){
				if(cursor.moveToFirst()){
					do{
						ScannedData tmp = new ScannedData();
						tmp.mId = cursor.getInt(cursor.getColumnIndex(SCANNED_COLUMN_ROWID));
						tmp.mTitle = cursor.getString(cursor.getColumnIndex(SCANNED_COLUMN_BOOKNAME));
						tmp.mAuthor = cursor.getString(cursor.getColumnIndex(SCANNED_COLUMN_AUTHOR));
						tmp.mIsbn10 = cursor.getString(cursor.getColumnIndex(SCANNED_COLUMN_ISBN10));
						tmp.mImage = cursor.getString(cursor.getColumnIndex(SCANNED_COLUMN_IMAGE));
						data.add(tmp);
					}
					while(cursor.moveToNext());
					}
				cursor.close();
			}
		}
		catch(Exception e){
			Log.d(TAG,"FetchCacheData failed : " + e.getMessage());
		}	
		return data;
	}

	// Executes each line of the asset file, read as UTF-8, as one SQL statement.
	private void InsertScriptData(String filename){
		String line = null;
		Reader is = null;
		try{
			is = new InputStreamReader(mContext.getAssets().open(filename), "UTF-8");
			// A failing statement ends the script at that line: the exception leaves the loop,
			// earlier statements stay applied, and finally still closes the reader.
			do{
				line = GetNextLine(is);
				if(line!=null){
					mSQLiteDatabase.execSQL(line);
				}
			}while(line!=null);
		}
		catch(Exception e){
			e.printStackTrace();
			Log.d(TAG,"InsertScriptData failed " + e.getMessage());
		}
		finally{
			try{
				if(is!=null)
					is.close();
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}
	}

	// Reads one line including its trailing newline; null at end of stream or on error.
	private String GetNextLine(Reader fis){
		int character = -1;
		// Characters are appended one at a time until a newline or the end of the stream, so the
		// newline stays at the end of the returned line.
		StringBuffer buffer = new StringBuffer();
		try{
			while((character=fis.read())!=-1){
				buffer.append((char)character);
				if(character=='\n'){
					break;
				}
			}
		}
		catch(IOException e){
			e.printStackTrace();
			return null;
		}

		// An empty buffer means the stream ended before any character, so null signals the end. A
		// last line without a newline is still returned: "A\nB" yields "A\n", then "B", then null.
		// An IOException drops the partial line and also returns null, which ends the caller's
		// loop.
		if(buffer.length()>0){
			return buffer.toString();
		}
		return null;
	}
}
