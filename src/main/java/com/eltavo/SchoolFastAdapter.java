/*
 * Feeds a list from the schools table of the shared database, paging by raising the LIMIT rather
 * than using an offset. Each getData call reruns the query with a limit of mPage times 100 and
 * swaps in the new cursor, so a later page also holds every earlier row. Typing sets mLastSearch
 * through getFiltered, scrolling raises mPage through getMore, and getAllData returns to the
 * unfiltered list. Instances come only from getIATACodesAdapter.
 */
package com.eltavo;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.daltevia.R;

public class SchoolFastAdapter extends CursorAdapter
{
    static final int mPageSize = 100;
    /**
     * The filtered query has no ORDER BY, so its rows come back in whatever order SQLite picks.
     */
    static final String FILTERED_RECS_SQL_EN = "select * from schools " +
						"WHERE schoolName like ? " +
						"LIMIT ?";

	static final String ALL_RECS_SQL_EN = "SELECT * FROM schools ORDER BY schoolName ASC " +
										  "LIMIT ?";

	/**
	 * The row limit is mPage * mPageSize, so page 3 asks for 300 rows.
	 */
	int     mPage 		= 1;
    String  mLastSearch;

    private SchoolFastAdapter(Context context, Cursor c) 
    {
        super(context, c);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) 
    {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // CursorAdapter binds each new view right after creating it, so this three-column text is
        // replaced by bindView's school name.
        TextView view = (TextView) inflater.inflate
        						(R.layout.simple_list_item_1, parent, false);

        view.setTextSize(14);
        view.setPadding(0, 5, 0, 5);
        view.setTextColor(Color.BLACK);
        view.setText(cursor.getString(1) + " " +
    				cursor.getString(2) + " " + 
					cursor.getString(3));

        return view;
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) 
    {
        if (view != null) 
        {
            ((TextView) view).setText(cursor.getString(cursor.getColumnIndex("schoolName")));
        }
    }

    @Override
    public String convertToString(Cursor cursor) 
    {
        // Column 1 is the text CursorAdapter uses when a row is turned into a string.
        return cursor.getString(1);
    }

    public void getFiltered(CharSequence newText)
    {
    	mPage = 1;

    	// Null or empty text clears the search, so getData falls back to the full list.
    	if(newText != null && newText.toString().length() > 0)
    	{
    		mLastSearch = newText.toString();
    	}
    	else
    	{
    		mLastSearch = null;
    	}

    	getData();
    }

    public static SchoolFastAdapter getIATACodesAdapter(Context ctx)
    {
    	Cursor c = DataBaseHelper.mGoFoyagesDatabase.rawQuery(ALL_RECS_SQL_EN,
    								   new String[]{""+mPageSize});

    	return new SchoolFastAdapter(ctx, c);
    }

    // When the data is scrolled this is called.. Send the next page
    public void getMore()
    {
    	Cursor c = getCursor();

    	// If count < 100 then we have already pulled all the values (no more)
    	if(c.getCount() >= mPageSize)
    	{
    		mPage++;
    		getData();
    	}
    }

    public void getAllData()
    {
    	mLastSearch = null;
    	mPage       = 1;
    	getData();
    }

    public void getData()
    {
    	Cursor c = null;

    	// Searches shorter than three characters show the full alphabetical list; "Sta" on page 2
    	// binds "%Sta%" with a limit of 200.
    	if(mLastSearch != null && mLastSearch.length() >= 3)
    	{
    		c = DataBaseHelper.mGoFoyagesDatabase.rawQuery(FILTERED_RECS_SQL_EN,
    								   new String[]{"%" + mLastSearch + "%", "" + (mPage * mPageSize)});
    	}
    	else
    	{
    		c = DataBaseHelper.mGoFoyagesDatabase.rawQuery(ALL_RECS_SQL_EN,
    								   new String[]{"" + (mPage * mPageSize)});
    	}

    	// changeCursor closes the previous cursor, so nothing else may keep using it.
    	changeCursor(c);
    	notifyDataSetChanged();
    }

    public void closeAll()
    {
    	try
    	{
			// Any exception here, such as no cursor being set, is ignored.
			Cursor c = getCursor();
			c.close();
    	} catch(Exception e) {}

    }
}
