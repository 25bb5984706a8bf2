/*
 * Shows a swipeable gallery of books taken from static fields that SetData or SetAdvancedData must
 * fill before the activity starts, and acts on whichever book is selected. Book details, price
 * comparison, selling and loading more search pages each start a worker thread that reports back
 * through the implemented thread interfaces. Those callbacks run off the UI thread, so they only
 * store results and post a message to mHandler, which hides the wait indicator and opens the next
 * screen, shows a toast or refreshes the gallery. onResume starts a cover-image downloader, and
 * location updates for some local options; onPause stops both. The wishlist toggle writes to the
 * Database and can open another BookList showing the wishlist.
 */
package com.daltevia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import com.daltevia.data.BookInfoData;
import com.daltevia.data.BuySellData;
import com.daltevia.data.MyWishlistData;
import com.daltevia.data.SharedData;
import com.daltevia.listadapter.GalleryListAdapter;
import com.daltevia.thread.AdvancedSearchQueryThread;
import com.daltevia.thread.BookInfoQueryThread;
import com.daltevia.thread.BuyQueryThread;
import com.daltevia.thread.SearchQueryThread;
import com.daltevia.thread.SellQueryThread;

import java.util.Vector;

/**
 * This class is used to display a list of book information
 */
public class BookList extends BaseActivity implements BuyQueryThread.BuyThreadInterface, 
											BookInfoQueryThread.BookInfoThreadInterface, 
											SellQueryThread.SellThreadInterface,
											SearchQueryThread.SearchThreadInterface,
											AdvancedSearchQueryThread.AdvancedSearchThreadInterface
														
{
	private final String TAG = "BookList";
	
	private Database mDatabase;
	
	private Gallery mGallery;
	/**
	 * One-based page of search results last requested: onCreate sets it to 1, moreTitles
	 * increments it before querying, and the search error callbacks step it back.
	 */
	private int mCurrPage;
	/**
	 * Static total page count for the current search; Refresh compares it with mCurrPage to decide
	 * whether More Titles is offered.
	 */
	private static int msTotalPage;
	/**
	 * Position that Refresh restores on the gallery after it rebuilds the adapter.
	 */
	private int mCurrBookPosition = 0;
	/**
	 * Index into msBookInfoDataVector that every menu action works on; it is updated whenever the
	 * gallery selection changes.
	 */
	private int mCurrSelectedIndex = 0;
	/**
	 * Coordinates passed to the buy query and the following screens; they come from the last
	 * school in onCreate or from a location fix in showCompare, and stay 0.0 when neither applies.
	 */
	private double mCurrLatitude;
	private double mCurrLongitude;
	/**
	 * Static and shared by every BookList instance. The static setters replace it, search
	 * callbacks append to it, and the downloader thread writes bitmaps into its elements.
	 */
	private static Vector<BookInfoData> msBookInfoDataVector;
	/**
	 * Parallel to msBookInfoDataVector, one flag per book; Refresh rebuilds it from the database.
	 */
	private boolean[] mCollectionStatus;
	/**
	 * Parallel to msBookInfoDataVector; it drives the wishlist menu label and the add/remove
	 * choice, and is kept in step with the database by addRemoveWishlist.
	 */
	private boolean[] mWishlistStatus;
	/**
	 * Written by the book-info worker callback and read by mHandler when it handles
	 * SEARCH_BOOK_INFO.
	 */
	private BookInfoData mQueriedBookInfoData;
	/**
	 * Holds the last buy or sell result; both callbacks write it and mHandler reads it.
	 */
	private Vector<BuySellData> mBuySellDataVector;
	
	private TextView mTxtTitle;
	private TextView mTxtAuthor;
	private TextView mTxtISBN;
	/**
	 * Whether the More Titles entry appears in the popup and options menus; Refresh sets it.
	 */
	private boolean mHasMoreTitles = false;		
	private GalleryListAdapter mGalleryListAdapter;
		
	private MyLocationManager mMyLocationManager;
	private ImageDownloaderThread mImageDownloaderThread;

	/**
	 * Label for the wishlist options-menu item; it stays empty until the gallery reports a
	 * selection.
	 */
	private String mWishListItem = "";
	/**
	 * Decides which screen mHandler opens for SEARCH_BUY: LOCAL_WEB goes straight to BuySellList,
	 * anything else goes to ChooseBuyOption.
	 */
	private int mSelectedLocal = SharedData.LOCAL_WEB;
	
	private static String msKeyword;		// search keyword. If search keyword is null, then it means we are doing wishlist load
	private static String msBackString;
	
	/**
	 * Message codes carried in Message.what from the worker callbacks to mHandler.
	 */
	private final int SEARCH_BOOK_INFO = 1;
	private final int SEARCH_BUY = 2;
	private final int SEARCH_SELL = 3;
	private final int SEARCH_MORE_TITLES = 4;
	private final int SEARCH_ERROR = -1;
	
	// since this activity can be called from advance search, then we need to handle more titles differently
	private static String msSearchAuthor;
	private static String msSearchTitle;

	/**
	 * When true, showBookDetails opens the details screen directly; when false, it first queries
	 * the full record by ISBN.
	 */
	private static boolean msIsHasCompleteData;
	public static boolean msIsAdvancedSearch;		// if it's an advanced search, then we need to handle 'more titles' differently
	
	/**
	 * Option-menu item ids, numbered upward from Menu.FIRST; onMenuItemSelected switches on them.
	 */
	private final int MENU_DETAILS = Menu.FIRST;
	private final int MENU_COMPARE = Menu.FIRST + 1;
	private final int MENU_SELL_IT = Menu.FIRST + 2;
	private final int MENU_WISHLIST = Menu.FIRST + 3;
	private final int MENU_MORE_TITLES = Menu.FIRST + 4;
		
	/**
	 * Must be called before this activity starts, because onCreate reads msBookInfoDataVector
	 * right away. It clears the advanced flag so More Titles uses the plain keyword search;
	 * msSearchAuthor and msSearchTitle keep whatever they held before.
	 */
	public static void SetData(Vector<BookInfoData> bookInfoDataVector,		// vector of book information data
								int maxPages, 										// total max pages for this search
								boolean isHasCompleteData, 					// indicate if all the book info data have complete data
								String layoutTitle,							// title to be displayed on top of the layout
								String keyword,								// searched keyword. Used to search more titles when there are more titles
								String backText,							// text to be displayed for the back button
								boolean forwardToComparePrice)
	{
		msBookInfoDataVector = bookInfoDataVector;
		msTotalPage = maxPages;
		msIsHasCompleteData = isHasCompleteData;
		msKeyword = keyword;
		msBackString = backText;
		msIsAdvancedSearch = false;
	}
	
	/**
	 * Advanced results are marked complete, so Book Details opens without the extra ISBN query,
	 * and More Titles goes through AdvancedSearchQueryThread.
	 */
	public static void SetAdvancedData(Vector<BookInfoData> bookInfoDataVector,		// vector of book information data
									   int maxPages, 								// total max pages for this search
									   String keyword,								// searched keyword. Used to search more titles when there are more titles
									   String searchAuthor,							// searched author of the advanced search
									   String searchTitle,
									   String backText							// text to be displayed for the back button
)
	{
		msBookInfoDataVector = bookInfoDataVector;
		msTotalPage = maxPages;
		msKeyword = keyword;
		msSearchAuthor = searchAuthor;
		msSearchTitle = searchTitle;
		msIsAdvancedSearch = true;
		msIsHasCompleteData = true;
		msBackString = backText;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
       
        mDatabase = Database.GetDatabase(this);
        
    	// The data handed in through the static setters counts as page 1.
    	mCurrPage = 1;
    	
    	TextView txtLayoutTitle = (TextView)findViewById(R.id.txtLayoutTitle);
    	
    	// A single book gets the "Book Info" title, but an intent action such as "Wishlist" from
    	// wishListDialog overrides it.
    	if (msBookInfoDataVector.size() == 1)
    	{
    		txtLayoutTitle.setText("Book Info");
    	}
    	
    	String action = getIntent().getAction();
    	if (action != null)
    	{
    		txtLayoutTitle.setText(action); 
    	}
    	
    	mTxtTitle = (TextView)findViewById(R.id.txtTitle);
    	mTxtAuthor = (TextView)findViewById(R.id.txtAuthor);
    	mTxtISBN = (TextView)findViewById(R.id.txtISBN);
    	
    	// setup the image gallery
    	mGallery = (Gallery)findViewById(R.id.glBook);
    	mGallery.setHorizontalFadingEdgeEnabled(true);
    	mGallery.setFadingEdgeLength(2);
    	// Tapping a cover opens the action popup; the actions use mCurrSelectedIndex, which the
    	// selection listener below sets.
    	mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				showPopUpMenu(position);
			}
		});
    	
    	mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    	{
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// Both indexes follow the selection: one is used by the actions, the other is
				// restored by Refresh after more titles are appended.
				mCurrSelectedIndex = position;
				mCurrBookPosition = position;
				BookInfoData book = msBookInfoDataVector.elementAt(position);
				mTxtTitle.setText(book.mTitle);
				mTxtAuthor.setText(book.mAuthor);
				mTxtISBN.setText(book.mIsbn10);
				
				// Picks the options-menu label from the cached status, so the menu shows the
				// opposite of the book's current wishlist state.
				if (mWishlistStatus[position] == true)
				{
					mWishListItem = "Remove from Wishlist";
				}
				else
				{		
					mWishListItem = "Add to Wishlist";
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) 
			{
			}
		});
       	
    	Button btnBack = (Button)findViewById(R.id.btnBack);
    	btnBack.setOnClickListener(new View.OnClickListener()
    	{
			public void onClick(View v) 
			{
				finish();
			}
		});
    	
    	// With the my-school option, the starting coordinates are the stored school's; showCompare
    	// does not replace them because no location manager is created for this option.
    	if (SharedData.msLocalOption == SharedData.LOCAL_OPTION_MY_SCHOOL &&
    		SharedData.msLastSchool != null)
    	{
    		mCurrLatitude = SharedData.msLastSchool.mLat;
    		mCurrLongitude = SharedData.msLastSchool.mLong;
    	}
    	
    	// Builds the adapter and the status arrays for the data set by the static setters.
    	Refresh();
    }
    
    /**
     * Rebuilds the gallery adapter from the whole static vector, recomputes whether more pages
     * remain, and re-reads each book's collection and wishlist membership from the database by
     * ISBN-10. It runs once from onCreate and again after each page of more titles is appended.
     */
    private void Refresh() 
    {
    	Log.d(TAG, "Refresh msTotalPage=" + msTotalPage);
		if (msBookInfoDataVector != null)
    	{
			// For example, with 3 total pages More Titles shows on page 1 and page 2, and
			// disappears once mCurrPage reaches 3.
			if (mCurrPage < msTotalPage)
	    	{
	    		mHasMoreTitles = true;
	    	}
	    	else
	    	{
	    		mHasMoreTitles = false;
	    	}
			
			// A null keyword means the list did not come from a search, so there is no next page
			// to ask for.
			if (msKeyword == null)
			{
				mHasMoreTitles = false;		// nothing more to search
			}
    		
	    	mGalleryListAdapter = new GalleryListAdapter(this, msBookInfoDataVector);
	    	mGallery.setAdapter(mGalleryListAdapter);
	    	// Keeps the user on the same book instead of jumping back to the first one when the
	    	// adapter is replaced.
	    	mGallery.setSelection(mCurrBookPosition);
	    		    	
	    	mCollectionStatus = new boolean[msBookInfoDataVector.size()];
	    	int i;
	        for (i=0; i<msBookInfoDataVector.size(); ++i)
	        {
	        	BookInfoData bookInfoData = msBookInfoDataVector.elementAt(i);
	        	mCollectionStatus[i] = mDatabase.IsCollectionExist(bookInfoData.mIsbn10);
	        }  
	        
	    	mWishlistStatus = new boolean[msBookInfoDataVector.size()];
	        for (i=0; i<msBookInfoDataVector.size(); ++i)
	        {
	        	BookInfoData bookInfoData = msBookInfoDataVector.elementAt(i);
	        	mWishlistStatus[i] = mDatabase.IsWishlistExist(bookInfoData.mIsbn10);
	        } 			

			Log.d(TAG, "Refresh exit");
    	}
    }
    
    /** This overrides the onResume call */
    @Override
	protected void onResume() 
    {
    	Log.d(TAG, "onResume enter");
    	
    	super.onResume();

		// Live location updates are only registered for the current-location and zip-code options;
		// for the others mMyLocationManager stays null, and showCompare then skips the location
		// lookup.
		if (SharedData.msLocalOption == SharedData.LOCAL_OPTION_CURRENT_LOCATION ||
			SharedData.msLocalOption == SharedData.LOCAL_OPTION_ZIP_CODE)
		{
			mMyLocationManager = new MyLocationManager(this);
			mMyLocationManager.RegisterLocationUpdates();
		}
    	
    	// start image downloading
    	mImageDownloaderThread = new ImageDownloaderThread();
    	mImageDownloaderThread.start();
		
		Log.d(TAG, "onResume exit");
	}
    
    
    /** This overrides the onPause call. We'll stop the image downloader and the location updates */
	@Override
	protected void onPause() 
	{
		Log.d(TAG, "onPause enter");
		
		// stopThread only clears a flag that the loop checks between books, so a download already
		// in progress still finishes.
		if (mImageDownloaderThread != null)
    	{
			mImageDownloaderThread.stopThread();    		
    	}
		
		if (mMyLocationManager != null)
		{
			mMyLocationManager.UnregisterLocationUpdates();
			mMyLocationManager = null;
		}
		
		super.onPause(); 
	}
	
	@Override
	protected void onDestroy() 
	{
		Log.d(TAG, "onPause enter");
		super.onDestroy();
		
		Log.d(TAG, "onPause exit");
	}
	
	/**
	 * The details screen gets its data through a static setter before it is started, the same way
	 * this activity receives its own data.
	 */
	private void GotoBookDetails(BookInfoData queriedBookInfoData)
	{
		BookDetails.SetBookInfoData(queriedBookInfoData);
    	Intent intent = new Intent(this, BookDetails.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	mActivity.startActivity(intent);
	}

	@Override
	public int getLayoutXML()
	{
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		// Width greater than height counts as landscape; the two Surface constants serve here only
		// as labels for that choice.
		int orientation = display.getWidth() > display.getHeight() ? Surface.ROTATION_0:Surface.ROTATION_90;		// 0=landscape
		
		return orientation == Surface.ROTATION_0 ? R.layout.booklist:R.layout.booklist_vertical;
	}
	
	private void showPopUpMenu(int position)
	{
		CharSequence[] menu;
		
		// The popup's item indexes must stay in step with the if-chain below; no branch handles
		// Cancel.
		if (mHasMoreTitles == true)
		{
			menu = new CharSequence[] {"Book Details", "Compare Prices", "Sell It", "More Titles", "Cancel"};
		}
		else
		{
			menu = new CharSequence[] {"Book Details", "Compare Prices", "Sell It", "Cancel"};			
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setItems(menu, new DialogInterface.OnClickListener() 
		{
		    // With More Titles, index 3 is More Titles and Cancel is 4; without it, Cancel is 3,
		    // and the mHasMoreTitles check keeps that tap from calling moreTitles.
		    public void onClick(DialogInterface dialog, int itemPos) 
		    {
		    	if (itemPos == 0)
		    	{
		    		showBookDetails();
		    	}
		    	else if (itemPos == 1)
		    	{
		    		showCompare();
		    	}
		    	else if (itemPos == 2)
		    	{
		    		showSellIt();
		    	}
		    	else if (itemPos == 3 && mHasMoreTitles == true)
		    	{
		    		moreTitles();
		    	}
		    }
		});
		builder.show(); 
	}	
	
	/**
	 * Worker callbacks run off the UI thread, so they only store the result and post a message;
	 * mHandler does the UI work.
	 */
	@Override
	public void OnBuyThreadDataReturned(Vector<BuySellData> buyData) 
	{
		mBuySellDataVector = buyData;
		
		// A null or empty result becomes an error toast, so the buy screens are only opened with
		// at least one entry.
		if (mBuySellDataVector != null && mBuySellDataVector.size() > 0)
		{
			mHandler.sendMessage(mHandler.obtainMessage(SEARCH_BUY, ""));
		}
		else
		{
			mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "No data found"));
		}
	}

	@Override
	public void OnBuyThreadErrorReturned(String errorText) 
	{
		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, errorText));
	}
	

	@Override
	public void OnBookInfoThreadDataReturned(BookInfoData data, int totalPage) 
	{
		// Stored in a field because the message carries only the code; the handler reads it back
		// when it opens the details screen.
		mQueriedBookInfoData = data;
		
		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_BOOK_INFO, ""));
	}

	@Override
	public void OnBookInfoThreadErrorReturned(String errorText) 
	{
		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, errorText));
	}	
	
	@Override
	public void OnSellThreadDataReturned(Vector<BuySellData> data) 
	{
		Log.d(TAG, "OnSellThreadDataReturned");
		
		mBuySellDataVector = data;
		
		if (mBuySellDataVector != null && mBuySellDataVector.size() > 0)
		{
			mHandler.sendMessage(mHandler.obtainMessage(SEARCH_SELL, ""));
		}
		else
		{
			mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "Failed to load data"));
		}
	}
	
	@Override
	public void OnSellThreadErrorReturned(String errorText) 
	{
		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, errorText));
	}

	@Override
	public void OnSearchThreadDataReturned(Vector<BookInfoData> data,
											int totalPages) 
	{
		// New results are appended to the shared vector, so existing gallery positions stay valid;
		// the handler then keeps the current selection and calls Refresh.
		msBookInfoDataVector.addAll(data);
		
		msTotalPage = totalPages;
		
		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_MORE_TITLES, ""));
	}

	@Override
	public void OnSearchThreadErrorReturned(String errorText) 
	{
		// The failed page is asked for again on the next "More Titles".
		mCurrPage--;
		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, errorText));
	}

	@Override
	public void OnAdvancedSearchThreadDataReturned( Vector<BookInfoData> data,
													int totalPages) 
	{
		msBookInfoDataVector.addAll(data);

		msTotalPage = totalPages;
		
		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_MORE_TITLES, ""));
	}

	@Override
	public void OnAdvancedSearchThreadErrorReturned(String errorText) 
	{
		// Steps back the page incremented in moreTitles, as in the plain search error callback.
		mCurrPage--;
		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, errorText));
	}
	
	/**
	 * Created as a field initializer, so it is bound to the UI thread that constructs the
	 * activity, and handleMessage runs there. Every message, including unknown codes, first hides
	 * the wait indicator that the action showed.
	 */
	private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) 
        {
        	hideWait();
            
        	switch (msg.what) 
            {
        		case SEARCH_BOOK_INFO:
        		{
        			GotoBookDetails(mQueriedBookInfoData);
        		}
        		break;
        		
        		case SEARCH_BUY:
        		{
        			// A web-only comparison goes straight to the list of offers; a local
        			// comparison first lets the user choose among buy options, with the
        			// coordinates found in showCompare.
        			if (mSelectedLocal == SharedData.LOCAL_WEB)
        			{
		        		BuySellList.SetBuySellData(true,
		        				msBookInfoDataVector.elementAt(mCurrSelectedIndex), 
		        				mBuySellDataVector,
		        				mSelectedLocal,
		        				mCurrLatitude,
		        				mCurrLongitude);
		            	Intent intent = new Intent(BookList.this, BuySellList.class);
		            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            	mActivity.startActivity(intent);
        			}
        			else
        			{
        				ChooseBuyOption.SetData(msBookInfoDataVector.elementAt(mCurrSelectedIndex),
												mBuySellDataVector,
												mCurrLatitude,
												mCurrLongitude);
						
		            	Intent intent = new Intent(BookList.this, ChooseBuyOption.class);
		            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            	mActivity.startActivity(intent);
	        		}
        		}
        		break;
        		
        		case SEARCH_SELL:
        		{
        			// Selling always lists web offers, whatever the local option is.
        			BuySellList.SetBuySellData(false,
        					msBookInfoDataVector.elementAt(mCurrSelectedIndex), 
        					mBuySellDataVector,
        					SharedData.LOCAL_WEB,
        					mCurrLatitude,
        					mCurrLongitude);
        			
	            	Intent intent = new Intent(BookList.this, BuySellList.class);
	            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            	mActivity.startActivity(intent);
        		}
        		break;
        		
        		case SEARCH_ERROR:
        		{
        			Toast.makeText(BookList.this, (String)msg.obj, Toast.LENGTH_LONG).show();
        		}
        		break;
        		
        		case SEARCH_MORE_TITLES:
        		{
        			// Read before Refresh replaces the adapter, so the selection is restored
        			// afterwards.
        			mCurrBookPosition = mGallery.getSelectedItemPosition();
        			
        			Refresh();
        		}
        		break;
        		
        		default:
        		{
        		}
        		break;
            }
        }
    };
    
    /**
     * Posted from the downloader thread through runOnUiThread so the adapter is redrawn on the UI
     * thread once a new cover bitmap is set.
     */
    private Runnable mGalleryUpdaterRunnable = new Runnable()
    {
        public void run() 
        {
    		if (mGalleryListAdapter != null)
    		{
    			mGalleryListAdapter.notifyDataSetChanged();
    		}
        }
    };
	
	/**
	 * Walks the book list once, fetching a bitmap for each book that has none; the outer activity
	 * starts one per resume and stops it on pause.
	 */
	private class ImageDownloaderThread extends Thread
	{
		private boolean mIsRunning = true;
		
		public void stopThread()
		{
			mIsRunning = false;
		}
		
		@Override
		public void run() 
		{
			super.run();

			// The size is re-read on every pass, so books appended during a run are also reached
			// if the thread is still going.
			for (int i=0; i<msBookInfoDataVector.size() && mIsRunning; ++i)
			{
				if (msBookInfoDataVector.elementAt(i).mBitmap == null)
				{
					// Whatever Utils.GetBitmap returns is stored; a null leaves the book eligible
					// for another try on the next resume.
					msBookInfoDataVector.elementAt(i).mBitmap = Utils.GetBitmap(msBookInfoDataVector.elementAt(i).mImage);
						
					// send a message to the UI to refresh
					if (msBookInfoDataVector.elementAt(i).mBitmap != null)
					{
						// The gallery is only redrawn when a bitmap was actually obtained.
						runOnUiThread(mGalleryUpdaterRunnable);
					}
				}
			}
		}	
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// The menu is rebuilt each time it opens, so the wishlist label and the More Titles entry
		// match the current selection and page state.
		menu.clear();
		
		menu.add(Menu.NONE, MENU_DETAILS, Menu.NONE, "Book Details");
		menu.add(Menu.NONE, MENU_COMPARE, Menu.NONE, "Compare Prices");
		menu.add(Menu.NONE, MENU_SELL_IT, Menu.NONE, "Sell It");
		menu.add(Menu.NONE, MENU_WISHLIST, Menu.NONE, mWishListItem);
		
		if (mHasMoreTitles == true)
		{
			menu.add(Menu.NONE, MENU_MORE_TITLES, Menu.NONE, "More Titles");
		}
		
		return true;	// Must return true for the menu to be displayed;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		super.onMenuItemSelected(featureId, item);
		
		switch (item.getItemId()) 
		{
			case MENU_DETAILS:
			{
				showBookDetails();
			}
			break;
			
			case MENU_COMPARE:
			{
				showCompare();		
			}
			break;
			
			case MENU_SELL_IT:
			{
				showSellIt();
			}
			break;
			
			case MENU_WISHLIST:
			{
				addRemoveWishlist();
			}
			break;
			
			case MENU_MORE_TITLES:
			{
				moreTitles();
			}
			break;
		}

		return true;
	}
	
	/**
	 * Uses the cached flag, not a fresh database check, to decide whether to add or remove; it
	 * then updates the database, the flag and the menu label together, so the next menu shows the
	 * opposite action.
	 */
	private void addRemoveWishlist()
	{
		BookInfoData book = msBookInfoDataVector.elementAt(mCurrSelectedIndex);
		
		if (mWishlistStatus[mCurrSelectedIndex] == true)
		{
			// we need to remove the book from wish list
			mDatabase.DeleteWishlist(book.mIsbn10);
			mWishlistStatus[mCurrSelectedIndex] = false;
			mWishListItem = "Add to Wishlist";
			wishListDialog(this.getString(R.string.app_name),
					"'" + book.mTitle + "' has been successfully removed from your wishlist");
		}
		else
		{
			// need to add to wishlist
    		MyWishlistData wishlist = new MyWishlistData();
    		wishlist.mAuthor = book.mAuthor;
    		wishlist.mImage = book.mImage;
    		wishlist.mIsbn10 = book.mIsbn10;
    		wishlist.mTitle = book.mTitle;
    		
    		mDatabase.InsertNewWishlist(wishlist);
    		
			mWishListItem = "Remove from Wishlist";
			mWishlistStatus[mCurrSelectedIndex] = true;
			wishListDialog(this.getString(R.string.app_name),
					"'" + book.mTitle + "' has been successfully added to your wishlist");
		}
	}
	
	/**
	 * OK just dismisses. View Wishlist reads the whole wishlist from the database and, if it is
	 * not empty, shows it in a new BookList.
	 */
	private void wishListDialog(String title, String text)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(text);
		builder.setPositiveButton("OK", null);
		builder.setNeutralButton("View Wishlist", new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
		    	Vector<MyWishlistData> myCollection = Database.GetDatabase(mContext).FetchMyWishlist();
		
            	if (myCollection.size() > 0)
            	{
            		Vector<BookInfoData> bookInfoDataVector = Utils.DuplicateWishlistAsBookInfoData(myCollection);
        			// show the wishlist in a new book list
        			SetData(bookInfoDataVector, 1, false, "Wishlist", null, null, false);
        			
                	Intent intent = new Intent(mContext, BookList.class);
                	// The action string becomes the layout title in the new instance's onCreate.
                	intent.setAction("Wishlist");
	            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            	mActivity.startActivity(intent);
            	}
            	else
            	{
					Toast.makeText(mContext, "You don't have a wishlist", Toast.LENGTH_LONG).show();
            	}
		    }
		});
		builder.create().show();    	
	}
	
	/**
	 * Asks for the page after mCurrPage, e.g. from page 1 the thread is given "2". The page is
	 * incremented before the result arrives and undone by the error callbacks.
	 */
	private void moreTitles()
    {
		// more results
		showWait();			
		if (msIsAdvancedSearch == false)
		{			
			SearchQueryThread searchThread = new SearchQueryThread(this, msKeyword, String.valueOf(++mCurrPage)); 
			searchThread.start();
		}
		else
		{
			AdvancedSearchQueryThread searchThread = new AdvancedSearchQueryThread(this, msSearchAuthor, msSearchTitle, msKeyword, String.valueOf(++mCurrPage)); 
			searchThread.start();
		}
    }
    
	
    private void showBookDetails()
    {
		// Complete data goes straight to the details screen; otherwise the wait indicator is shown
		// and the SEARCH_BOOK_INFO message opens the screen once the ISBN query returns.
		if (msIsHasCompleteData == true)
		{
			// we already have complete data
			GotoBookDetails(msBookInfoDataVector.elementAt(mCurrSelectedIndex));
		}
		else
		{
			// we need to query for the remaining data
			showWait();
			BookInfoQueryThread bookInfoQueryThread = new BookInfoQueryThread(this, msBookInfoDataVector.elementAt(mCurrSelectedIndex).mIsbn10); 
			bookInfoQueryThread.start();
		}
    }
    
    private void showCompare()
    {
		// Without a local option, prices are queried from the web only, with no coordinates.
		if (SharedData.msLocalOption == SharedData.LOCAL_OPTION_NOT_INCLUDED)
		{
			mSelectedLocal = SharedData.LOCAL_WEB;
			showWait();
			BuyQueryThread buyThread = new BuyQueryThread(this, msBookInfoDataVector.elementAt(mCurrSelectedIndex));
			buyThread.start();
		}
		else
		{
			mSelectedLocal = SharedData.LOCAL_LOCATION;
			
			boolean isSuccess = true;
			
			// For the zip-code option, or when no location manager was created, no fix is looked
			// up and the coordinates already in the fields are used.
			if (SharedData.msLocalOption != SharedData.LOCAL_OPTION_ZIP_CODE &&
				mMyLocationManager != null)
			{
				// we need to get the user's current location
				// try getting the cached location
				Location loc = mMyLocationManager.GetLastLocation();
				// Falls back to the network provider's last known fix when the manager has no
				// cached location.
				if (loc == null)
				{
					// try from network
		    		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
					loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				
				if (loc != null)
				{
					mCurrLatitude = loc.getLatitude();
					mCurrLongitude = loc.getLongitude();
				}
				else
				{
					// Without a fix, no query is started and no wait indicator is shown, so
					// nothing is left for the handler to hide.
					isSuccess = false;
					ShowSimpleDialog("Error", "Sorry, failed to get your location. Please try again");
				}
			}
			
			if (isSuccess == true)
			{
				showWait();
				BuyQueryThread buyThread = new BuyQueryThread(this, msBookInfoDataVector.elementAt(mCurrSelectedIndex), 
																	  mCurrLatitude, 
																	  mCurrLongitude);
				buyThread.start();
			}

		}
    }
    
    private void showSellIt()
    {
		// Resets the mode to web so a later buy result is not routed as a local comparison.
		mSelectedLocal = SharedData.LOCAL_WEB;
		showWait();
		SellQueryThread sellThread = new SellQueryThread(this, msBookInfoDataVector.elementAt(mCurrSelectedIndex));			
		sellThread.start();
    }
}
