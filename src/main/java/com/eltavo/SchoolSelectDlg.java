/*
 * Builds a dialog with a text field and a list for picking a school from the shared database.
 * Typing refilters the adapter, scrolling near the end of the list loads the next page, and
 * tapping a row copies its columns into a SchoolData, passes it to the callback and then closes
 * the dialog through the activity. The adapter reads DataBaseHelper's static handle, so the
 * database must be initialized before this builder is made.
 */
package com.eltavo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.daltevia.R;
import com.daltevia.data.SchoolData;

public class SchoolSelectDlg 	extends 	AlertDialog.Builder
								implements  AdapterView.OnItemClickListener,
								TextWatcher, AbsListView.OnScrollListener
{
	EditText 				mCode;
	ListView 				mList;
	SchoolFastAdapter 		mAdapter;
	Activity				mActivity;
	/**
	 * Passed to Activity.dismissDialog, so the dialog must have been shown as the activity's
	 * managed dialog with this id.
	 */
	int						mDialogId;
	SchoolSelectDlgInterface mSchoolSelectDlgInterface;

	public interface SchoolSelectDlgInterface
	{
		public void onItemReturn(SchoolData obj);
	}
	
	public SchoolSelectDlg(Context ctx, Activity schoolSearchActivity,
							int dialogId,
							SchoolSelectDlgInterface schoolSelectDlgInterface) 
	{
		super(ctx);
		
		mActivity = schoolSearchActivity;
		mDialogId = dialogId;
		mSchoolSelectDlgInterface = schoolSelectDlgInterface;
		
		View layout  =  LayoutInflater.from(ctx).inflate(R.layout.iata_code_select, null);

		setView(layout);
		mCode		  =	  (EditText)layout.findViewById(R.id.iata_code);
		mList         =   (ListView)layout.findViewById(R.id.iata_list);

		mCode.addTextChangedListener(this);
		mList.setOnItemClickListener(this);
		mList.setOnScrollListener(this);

		// Show the keyboard
		InputMethodManager mgr = (InputMethodManager)ctx.getSystemService(
												 Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(mCode, InputMethodManager.SHOW_FORCED);
		mCode.requestFocus();

		// The list starts with the first 100 schools in alphabetical order.
		mAdapter = SchoolFastAdapter.getIATACodesAdapter(ctx);
		mList.setAdapter(mAdapter);
	}

	@Override
	public void onItemClick(AdapterView av, View v,
							int position, long id) 
	{
		if(position >= 0)
		{
			// Get the school row from the filtered list
			Cursor c = (Cursor)av.getItemAtPosition(position);

			SchoolData schoolData = new SchoolData();
			
			schoolData.mId = c.getInt(c.getColumnIndex("_id"));
			schoolData.mSchoolName = c.getString(c.getColumnIndex("schoolName"));
			schoolData.mZipCode = c.getString(c.getColumnIndex("zipCode"));
			schoolData.mPhoneNumber = c.getString(c.getColumnIndex("phoneNumber"));
			// Coordinates are stored as text and parsed here; Double.parseDouble throws on null or
			// non-numeric text.
			schoolData.mLat = Double.parseDouble(c.getString(c.getColumnIndex("latValue")));
			schoolData.mLong = Double.parseDouble(c.getString(c.getColumnIndex("langValue")));
			
			// The callback gets the school before the dialog is dismissed.
			mSchoolSelectDlgInterface.onItemReturn(schoolData);

			// Dismiss the dialog
			mActivity.dismissDialog(mDialogId);
		}
	}

	@Override
	public void afterTextChanged(Editable s) 
	{
		// The text listener is attached before the adapter exists, so edits made before then are
		// ignored.
		if(mAdapter != null)
			mAdapter.getFiltered(s);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start,
			int count, int after) 
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start,
			int before, int count) 
	{
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) 
	{
		// Check if more data needs to be pulled...
		if(visibleItemCount > 0 &&
			(firstVisibleItem + visibleItemCount + 10) > totalItemCount)
		{
    		mAdapter.getMore();
 		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view,
			int scrollState) 
	{
	}

}
