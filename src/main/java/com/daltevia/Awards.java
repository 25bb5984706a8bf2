/*
 * Lists award data from the local database in one of two modes, chosen by the intent action. With
 * no action it lists every award; with an award id as the action it lists that award's categories
 * with their year ranges. Tapping an award starts this same activity with that award's id, and
 * tapping a category collects its winners' ISBN-10 values from the database and fetches book info
 * for them on a background thread. The thread's callbacks store the books and post to mHandler,
 * which hides the wait indicator and either opens BookList with the books or shows the error in a
 * toast.
 */
package com.daltevia;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltevia.data.AwardCategoryData;
import com.daltevia.data.AwardData;
import com.daltevia.data.BookInfoData;
import com.daltevia.data.WinnerData;
import com.daltevia.thread.BookInfoVectorQueryThread;

import java.util.Vector;

public class Awards extends BaseActivity implements BookInfoVectorQueryThread.BookInfoVectorThreadInterface {
	private final String TAG = "Awards";
	
	/**
	 * onCreate fills only one of these two vectors and leaves the other null; the click listener
	 * uses that to tell which page it is on.
	 */
	private Vector<AwardData> mAwardDataVector;
	private Vector<AwardCategoryData> mAwardCategoryDataVector;
	private AwardData mCurrAwardData;

	private Database mDatabase;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//
		// Get params
		//
		mDatabase = Database.GetDatabase(this);
		String id = getIntent().getAction();
		
		if(id != null) {
			// The action is written by the award-row click below as String.valueOf of an award id;
			// text that is not a decimal int makes parseInt throw NumberFormatException.
			mCurrAwardData = mDatabase.GetAwardData( Integer.parseInt(id) );
			mAwardCategoryDataVector = mDatabase.FetchAwardCategoryDataByAwardId(mCurrAwardData.mId);
		}
		else
			mAwardDataVector = mDatabase.FetchAwardData();
		
		// Set Titles
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
    	txtTitle.setText(mCurrAwardData == null ? "All Awards" : mCurrAwardData.mName);

		// For views
		LinearLayout llRoot;
		View listAdapter;
    	LayoutInflater factory = LayoutInflater.from(mActivity);
    	
    	// View's root
    	llRoot = (LinearLayout) findViewById(R.id.llCategoriesRoot);
    	
    	if(mAwardCategoryDataVector != null) {
			for(int i=0; i<mAwardCategoryDataVector.size(); i++) {
				listAdapter = factory.inflate(R.layout.top_titles_list_adapter, null);
				
				// Keeps it's position 
				listAdapter.setTag(new Integer(i));
				listAdapter.setOnClickListener(mOnClickListener);
				
				// Set the data
				((TextView)listAdapter.findViewById(R.id.txtName)).setText(
									mAwardCategoryDataVector.elementAt(i).mName  +
									" (" +
									mAwardCategoryDataVector.elementAt(i).mStartYear +
									" - " +
									mAwardCategoryDataVector.elementAt(i).mEndYear +
									")");
				
				llRoot.addView(listAdapter);
				
				// Don't put a separator to last item
				if(i < mAwardCategoryDataVector.size()-1) {
					LinearLayout separator = new LinearLayout(this);
					separator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
					separator.setBackgroundColor(Color.BLACK);
					llRoot.addView(separator);
				}
			}

			// Draw the bottom bar
			ImageView imgBottom = new ImageView(this);
			// The bottom bar is added after the last row and fills the remaining space of the root
			// layout.
			imgBottom.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			imgBottom.setBackgroundResource(R.drawable.bottom_bar);
			llRoot.addView(imgBottom);
		}
    	else if (mAwardDataVector != null) {
			for(int i=0; i<mAwardDataVector.size(); i++) {
				listAdapter = factory.inflate(R.layout.top_titles_list_adapter, null);
				
				// Keeps it's position 
				listAdapter.setTag(new Integer(i));
				listAdapter.setOnClickListener(mOnClickListener);
				
				// Set the data
				((TextView)listAdapter.findViewById(R.id.txtName)).setText(mAwardDataVector.elementAt(i).mName);
				
				llRoot.addView(listAdapter);
				
				// Don't put a separator to last item
				if(i < mAwardDataVector.size()-1) {
					LinearLayout separator = new LinearLayout(this);
					separator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
					separator.setBackgroundColor(Color.BLACK);
					llRoot.addView(separator);
				}
			}

			// Draw the bottom bar
			ImageView imgBottom = new ImageView(this);
			imgBottom.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			imgBottom.setBackgroundResource(R.drawable.bottom_bar);
			llRoot.addView(imgBottom);
    	}
	}

	
	@Override
	public int getLayoutXML() {
		return R.layout.awards;
	}
	
	
	
	
	
	
	//	--------------------------	
	//	VIEW UPDATE
	//	--------------------------	
	private final static int SEARCH_OK = 1;
	private final static int SEARCH_ERROR = 2;
	private Vector<BookInfoData> mBookInfoDataVector;
	
	//- ---------------------------
	//- OnClickListener for clicking
	//- ---------------------------
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int position = ((Integer)v.getTag()).intValue();
			
			// A null award vector means this instance was opened for one award, so the tapped row
			// is a category.
			if(mAwardDataVector == null) {
				//- Page 2
				Log.d(TAG, "Get data with categoryId=" + mAwardCategoryDataVector.elementAt(position).mId);
				Vector<WinnerData> winnerDataVector = mDatabase.FetchWinnerDataByCategoryId(mAwardCategoryDataVector.elementAt(position).mId);

				// Put all the ISBNs to string array
				String[] isbnList = new String[winnerDataVector.size()];
				
				for(int i=0; i<winnerDataVector.size(); i++)
					isbnList[i] = winnerDataVector.elementAt(i).mIsbn10;
				
				// The wait indicator is shown before the thread starts; the handler hides it
				// whichever message arrives.
				Awards.this.showWait("Loading...");
				BookInfoVectorQueryThread winnerQueryThread = new BookInfoVectorQueryThread(Awards.this, isbnList);
				winnerQueryThread.start();
			}
			else {
				//- Page 1				
				Intent intent = new Intent(mContext, Awards.class);
				intent.setAction(String.valueOf(mAwardDataVector.elementAt(position).mId));
    			// Opens over the award list, as TopTitles does, so Back returns to it.
    			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    			mActivity.startActivity(intent);
			}
		}
	};
	
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        	hideWait();
            switch (msg.what) {
	            case SEARCH_OK:
            		// The winners are shown as a single page, so the page count is fixed at 1.
            		BookList.SetData(mBookInfoDataVector, 1, true, "Books List", "", "Awards", false);

            		Intent intent = new Intent(Awards.this, BookList.class);
            		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			mActivity.startActivity(intent);
	                break;
	            case SEARCH_ERROR:
	                Toast.makeText(Awards.this, (String)msg.obj, Toast.LENGTH_LONG).show();
	                break;
            }
        }
    };
	
	/**
	 * The books are stored before posting so the handler finds them when it builds the BookList.
	 */
	public void OnBookInfoVectorThreadDataReturned(Vector<BookInfoData> data) {
		mBookInfoDataVector = data;
		
		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_OK, ""));
	}

	public void OnBookInfoVectorThreadErrorReturned(String message) {
		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, message));
	}
}
