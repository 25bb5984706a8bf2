/*
 * Shows one level of a book category tree as a vertical list of tappable rows and, at a leaf
 * category, offers trend feeds whose results open in a book list. onCreate reads the category id
 * from the intent action and picks either the child categories from Database or two in-memory
 * trend entries, then inflates one row per entry. Tapping a category row starts this activity
 * again for that id, while tapping a trend row builds a feed URL in GetData and starts a
 * TopTitlesQueryThread. The thread reports back through the two interface callbacks, which post to
 * mHandler so that hiding the wait indicator and starting BookList or showing a toast happen in
 * handleMessage.
 */
package com.daltevia;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltevia.data.AmazonRssData;
import com.daltevia.data.BookInfoData;
import com.daltevia.thread.TopTitlesQueryThread;

import java.util.Vector;

public class TopTitles extends BaseActivity implements TopTitlesQueryThread.TopTitlesThreadInterface{
    private final String TAG = "TopTitles";
    
    private Database mDatabase;
    
	/**
	 * Null when the intent carried no action, meaning the root of the tree.
	 */
	private AmazonRssData mCurrAmazonRssData;
    /**
     * Rows of the list in display order; each row view's tag is its index here, which onClick uses
     * to find the entry.
     */
    private Vector<AmazonRssData> mAmazonRssDataVector;
    
    private final int SEARCH_OK = 1;
	private final int SEARCH_ERROR = 2;
	
    /**
     * Trend ids are negative so they never collide with category ids; onClick treats any negative
     * mId as a trend and anything else as a category to open.
     */
    private static final int TREND_BEST_SELLERS = -1;
    private static final int TREND_HOT_NEWRELEASES = -2;
    private static final int TREND_MOST_GIFTED = -3;
    private static final int TREND_MOST_WISHED = -4;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Get database
        mDatabase = Database.GetDatabase(this);
      
        // Get the current call input parameters
        String sCategoryIdString = getIntent().getAction();
        // The action string is the decimal category id set by onClick; a non-numeric value would
        // make parseInt throw NumberFormatException.
        if(sCategoryIdString != null)
        {
	        // Get the current calling category
        	mCurrAmazonRssData = mDatabase.GetAmazonRssData(Integer.parseInt(sCategoryIdString));
        }
        
	    // Update the title
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(mCurrAmazonRssData == null ? "All Categories" : mCurrAmazonRssData.mName);

	    // Get data
        if(mCurrAmazonRssData == null || mCurrAmazonRssData.mIsGroup == 1)
        {
        	// The root and group categories list their children, with 0 used as the parent id at
        	// the root; any other category is a leaf and gets the two trend entries instead.
        	mAmazonRssDataVector = mDatabase.FetchAmazonRssDataByParentCategoryId(mCurrAmazonRssData == null ? 0 : mCurrAmazonRssData.mId);
        }
        else
        {
        	// These entries exist only in memory; their negative ids route taps to GetData rather
        	// than to a new activity.
        	AmazonRssData amazonrssdata = new AmazonRssData();
        	amazonrssdata.mName = "Bestsellers";
        	amazonrssdata.mId = TREND_BEST_SELLERS;
        	AmazonRssData amazonrssdata1 = new AmazonRssData();
        	amazonrssdata1.mName = "Hot New Releases";
        	amazonrssdata1.mId = TREND_HOT_NEWRELEASES;
        	mAmazonRssDataVector = new Vector<AmazonRssData>(1, 1);
        	mAmazonRssDataVector.add(amazonrssdata);
        	mAmazonRssDataVector.add(amazonrssdata1);
        }

        // Setup list
    	LayoutInflater factory1 = LayoutInflater.from(mActivity);
    	LinearLayout llCategoriesRoot = (LinearLayout)findViewById(R.id.llCategoriesRoot);
    	for(int i = 0; i < mAmazonRssDataVector.size(); i++)
    	{
    		LinearLayout view = (LinearLayout) factory1.inflate(R.layout.top_titles_list_adapter, null);
    		// The index is boxed into the tag so the shared mOnClickListener can tell rows apart,
    		// e.g. the second row carries 1.
    		view.setTag(new Integer(i));
    		view.setOnClickListener(mOnClickListener);
    		
    		TextView txtName = (TextView) view.findViewById(R.id.txtName);
    		txtName.setText(mAmazonRssDataVector.elementAt(i).mName);
    		
    		llCategoriesRoot.addView(view);
    		
    		// Add a black separator line between buttons
    		if(i < mAmazonRssDataVector.size() - 1)
    		{
    			// A 1-pixel-high black strip follows every row except the last, so three rows get
    			// two separators.
    			LinearLayout blackVerticalLine = new LinearLayout(this);
        		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1);
        		blackVerticalLine.setLayoutParams(params);
        		blackVerticalLine.setBackgroundColor(Color.BLACK);
        		llCategoriesRoot.addView(blackVerticalLine);
    		}
    	}
    	
    	// Add bottom bar
		ImageView imageView = new ImageView(this);
		// Added after the loop, so the bottom bar image always ends the list, even when the vector
		// is empty.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		imageView.setLayoutParams(params);
		imageView.setBackgroundResource(R.drawable.bottom_bar);
		llCategoriesRoot.addView(imageView);
    }

    @Override
    public int getLayoutXML()
    {
        return(R.layout.top_titles);
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener()
    {        
        public void onClick(View v)
        {
        	int position = (Integer)v.getTag();
        	// With a trend type (negative id)
        	if(mAmazonRssDataVector.elementAt(position).mId < 0)
        	{
            	// Trend rows are created only when a non-group category is current, so
            	// mCurrAmazonRssData is set when GetData runs from here.
            	GetData(mAmazonRssDataVector.elementAt(position).mId);
        	}
        	// With valid category id
        	else
        	{
        		// Opens another instance of this activity one level deeper; the id travels as the
        		// intent action, e.g. id 42 becomes the string "42" that onCreate parses back.
        		Intent intent = new Intent(mContext, TopTitles.class);
    			intent.setAction(mAmazonRssDataVector.elementAt(position).mId + "");
    			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    			mActivity.startActivity(intent);
        	}
        }
    };
    
    /**
     * Written by OnTopTitlesThreadDataReturned before it posts SEARCH_OK, and read in
     * handleMessage after the message arrives.
     */
    private Vector<BookInfoData> mBookInfoDataVector;
	/**
	 * Created as a field, so it is bound to the looper of the thread that constructs the activity,
	 * normally the UI thread.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Hidden for both outcomes, pairing with the showWait call in GetData.
			hideWait();
			
			switch(msg.what)
			{
				case SEARCH_OK:
					// BookList receives the results through a static setter, since the intent
					// built below carries no data.
					BookList.SetData(mBookInfoDataVector, 1, true, "Books List", "", "Top Titles", false);
					
					Intent intent = new Intent(TopTitles.this, BookList.class);
					// If a BookList is already on the back stack, the activities above it are
					// cleared instead of another one being stacked.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mActivity.startActivity(intent);  
					
					break;

				case SEARCH_ERROR:
					Toast.makeText(TopTitles.this, (String)msg.obj, Toast.LENGTH_LONG).show();
					break;
			}
		}
	};

	
    private void GetData(int aTrendType)
    {
		String surl = "";
		// mCategoryId, not mId, selects the feed; 0 stands for all books.
		int aAmazonRssGroupId = mCurrAmazonRssData.mCategoryId;
	
		// For all books, aAmazonRssGroupId = 0
		if(aAmazonRssGroupId == 0)
		{
			if(aTrendType == TREND_BEST_SELLERS)
			{
				surl = "http://www.amazon.com/rss/bestsellers/books/ref=pd_ts_rss_link";
			}
			else if(aTrendType == TREND_HOT_NEWRELEASES)
			{
				surl = "http://www.amazon.com/rss/new-releases/books/ref=pd_nr_rss_link";
			}
			else if(aTrendType == TREND_MOST_GIFTED)
			{
				surl = "http://www.amazon.com/rss/most-gifted/books/ref=pd_mg_rss_link";
			}
			else if(aTrendType == TREND_MOST_WISHED)
			{
				surl = "http://www.amazon.com/rss/most-wished-for/books/ref=pd_mw_rss_link";
			}
		}
		// For a book group
		else
		{
			if(aTrendType == TREND_BEST_SELLERS)
			{
				// A non-zero group id becomes a path segment, e.g. 17 gives
				// .../bestsellers/books/17/ref=pd_ts_rss_link.
				surl = "http://www.amazon.com/rss/bestsellers/books/" + aAmazonRssGroupId + "/ref=pd_ts_rss_link";
			}
			else if(aTrendType == TREND_HOT_NEWRELEASES)
			{
				surl = "http://www.amazon.com/rss/new-releases/books/" + aAmazonRssGroupId + "/ref=pd_nr_rss_link";
			}
			else if(aTrendType == TREND_MOST_GIFTED)
			{
				surl = "http://www.amazon.com/rss/most-gifted/books/" + aAmazonRssGroupId + "/ref=pd_mg_rss_link";
			}
			else if(aTrendType == TREND_MOST_WISHED)
			{
				surl = "http://www.amazon.com/rss/most-wished-for/books/" + aAmazonRssGroupId + "/ref=pd_mw_rss_link";
			}
		}

		// The indicator shows before the thread starts and stays up until mHandler handles the
		// result or the error.
		showWait("Loading...");
		TopTitlesQueryThread topTitlesThread = new TopTitlesQueryThread(this, surl);
		topTitlesThread.start();
    }
    
    /**
     * Stores the result and then posts SEARCH_OK, so the UI work runs in handleMessage on the
     * handler's thread instead of the caller's.
     */
    public void OnTopTitlesThreadDataReturned(Vector<BookInfoData> bookInfoDataVector)
	{
		mBookInfoDataVector = bookInfoDataVector;
		
		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_OK, ""));
	}

	/**
	 * The text rides in msg.obj and is shown as a long toast.
	 */
	public void OnTopTitlesThreadErrorReturned(String message)
	{
		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, message));
	}
}
