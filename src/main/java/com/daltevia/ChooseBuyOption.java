/*
 * Shows one book's offers split into library, web and local-bookstore groups, with a count and the
 * lowest price for each group. From there the user can open the matching list, the book details,
 * search, scan history or a sell query. A caller must call SetData first, because onCreate reads
 * those static fields, splits the offers into three vectors and wires each row to BuySellList. The
 * Sell It menu item runs a SellQueryThread. Its callbacks store the result and post a message to
 * mHandler, which hides the wait indicator and then either shows the error or replaces this screen
 * with the sell list.
 */
package com.daltevia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltevia.data.BookInfoData;
import com.daltevia.data.BuySellData;
import com.daltevia.data.MyWishlistData;
import com.daltevia.data.SharedData;
import com.daltevia.thread.SellQueryThread;

import java.util.Vector;

public class ChooseBuyOption
	extends BaseActivity
	implements SellQueryThread.SellThreadInterface
{
	/**
	 * Static inputs set by SetData and shared by every instance; they keep their values until
	 * SetData is called again, so the book shown and the data passed on come from the latest call.
	 */
	private static BookInfoData msBookInfoData;
	private static Vector<BuySellData> msBuyDataVector;
	private static double msLatitude;
	private static double msLongitude;
	
	/**
	 * Must run before this activity starts, because onCreate calls size() on the stored vector
	 * without a null check; the same book and coordinates are later forwarded to BookDetails and
	 * BuySellList.
	 */
	public static void SetData(BookInfoData bookInfoData, Vector<BuySellData> buydata, double latitude, double longitude)
	{
		msBookInfoData = bookInfoData;
		msBuyDataVector = buydata;
		msLatitude = latitude;
		msLongitude = longitude;
	}

	private Database mDatabase;
	/**
	 * Offers split out by onCreate; each vector starts empty with capacity 1 and grows by 1.
	 */
	private Vector<BuySellData> mLibraryData = new Vector<BuySellData>(1, 1);
	private Vector<BuySellData> mWebData = new Vector<BuySellData>(1, 1);
	private Vector<BuySellData> mBookStoreData = new Vector<BuySellData>(1, 1);
	/**
	 * Group code passed to BuySellList with sell results; showSellIt resets it to LOCAL_WEB before
	 * each query.
	 */
	private int mSelectedLocal=SharedData.LOCAL_WEB;
	/**
	 * Message codes for mHandler: SEARCH_SELL marks a finished sell query whose data is in
	 * mBuySellDataVector, SEARCH_ERROR carries the error text in msg.obj.
	 */
	private final int SEARCH_SELL = 2;
	private final int SEARCH_ERROR = -1;
	/**
	 * Last sell query result, written by OnSellThreadDataReturned before it posts SEARCH_SELL, so
	 * the handler reads it only after the write.
	 */
	private Vector<BuySellData> mBuySellDataVector;
	public int getLayoutXML() { return R.layout.choose_buy_option; }
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
    	mDatabase = Database.GetDatabase(this);
        
        BuySellData currData;
        int i;
        // The library flag wins over the bookstore flag, and an offer with neither flag goes to
        // the web group, so each offer lands in exactly one vector.
        for (i = 0; i < msBuyDataVector.size(); i++)
        {
        	currData = msBuyDataVector.elementAt(i);
        	if (currData.mIsLibrary)
        		mLibraryData.add(currData);
        	else
        	{
        		if (currData.mIsLocalBookstore)
        			mBookStoreData.add(currData);
        		else
        			mWebData.add(currData);
        	}        	
        }
        
        // The cover area and the details label both hand the book to BookDetails through its
        // static setter before starting it, the same steps as GotoBookDetails.
        LinearLayout llBookLayout = (LinearLayout)findViewById(R.id.llBookLayout);
        llBookLayout.setOnClickListener(new View.OnClickListener() 
        {
    		@Override
    		public void onClick(View v) 
    		{
    			BookDetails.SetBookInfoData(msBookInfoData);
    			Intent intent = new Intent(ChooseBuyOption.this, BookDetails.class);
    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			mActivity.startActivity(intent);
    		}
    	});
        
        TextView txtBookDetails = (TextView)findViewById(R.id.txtBookDetails);
        txtBookDetails.setOnClickListener(new View.OnClickListener() 
        {
    		@Override
    		public void onClick(View v) 
    		{
    			BookDetails.SetBookInfoData(msBookInfoData);
    			Intent intent = new Intent(ChooseBuyOption.this, BookDetails.class);
    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			mActivity.startActivity(intent);
    		}
    	});
        
        // Finds the cheapest web offer and keeps its original string so the price shows as given.
        // Starting at 1000000 with a strict less-than, the first of equal prices wins, and with no
        // offers the string stays "0". Example: "12.50" then "9.99" gives 9.99. An mTotalPrice
        // that Float.parseFloat cannot read throws NumberFormatException out of onCreate.
        String webLowestPriceString = "0";
        float webLowestPrice = 1000000, temp;
        for (i = 0; i < mWebData.size(); i++)
        {
        	temp = Float.parseFloat(mWebData.elementAt(i).mTotalPrice);
        	if (temp < webLowestPrice)
        	{
        		webLowestPrice = temp;
                webLowestPriceString = mWebData.elementAt(i).mTotalPrice;
        	}
        }
        
        // Same search for the bookstore group, with the same "0" result when it is empty.
        String bookstoreLowestPriceString = "0";
        float bookstoreLowestPrice = 1000000;
        for (i = 0; i < mBookStoreData.size(); i++)
        {
        	temp = Float.parseFloat(mBookStoreData.elementAt(i).mTotalPrice);
        	if (temp < bookstoreLowestPrice)
        	{
        		bookstoreLowestPrice = temp;
        		bookstoreLowestPriceString = mBookStoreData.elementAt(i).mTotalPrice;
        	}
        }
        
        ImageView ivCoverImage = (ImageView)findViewById(R.id.ivImage);
        // Falls back to a bundled placeholder when no cover bitmap was loaded.
        if (msBookInfoData.mBitmap != null)
        	ivCoverImage.setImageBitmap(msBookInfoData.mBitmap);
        else
        	ivCoverImage.setImageResource(R.drawable.missingcover);
        
        TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
        txtTitle.setText(msBookInfoData.mTitle);
        
        TextView txtLocalLibrary = (TextView)findViewById(R.id.txtLocalLibrary);
        txtLocalLibrary.setText("Local Library ("+mLibraryData.size()+")");
        
        TextView txtWeb = (TextView)findViewById(R.id.txtWeb);
        txtWeb.setText("Web ("+mWebData.size()+")");
        
        TextView txtBookstore = (TextView)findViewById(R.id.txtBookstore);
        txtBookstore.setText("Local Bookstore ("+mBookStoreData.size()+")");
        
        TextView txtPriceLocalLibrary = (TextView)findViewById(R.id.txtPriceLocalLibrary);
        // Library offers are always labelled free, whatever their prices.
        txtPriceLocalLibrary.setText("Free");
        
        TextView txtPriceWeb = (TextView)findViewById(R.id.txtPriceWeb);
        txtPriceWeb.setText("$"+Utils.FormatPriceString(webLowestPriceString));
        
        TextView txtPriceBookstore = (TextView)findViewById(R.id.txtPriceBookstore);
        txtPriceBookstore.setText("$"+Utils.FormatPriceString(bookstoreLowestPriceString));
        
        Button btnBack = (Button)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	finish();
            }
        });

        LinearLayout llLocalLibrary = (LinearLayout)findViewById(R.id.llLocalLibrary);
        llLocalLibrary.setOnClickListener(new View.OnClickListener() 
        {
    		@Override
    		public void onClick(View v) 
    		{
    			// Hands the library group to BuySellList with the first argument true, whereas the
    			// sell-query path passes false, and with group LOCAL_LIBRARY.
    			if (mLibraryData.size() > 0)
    			{
	    			BuySellList.SetBuySellData(true, msBookInfoData, mLibraryData, SharedData.LOCAL_LIBRARY, msLatitude, msLongitude);
	    			Intent intent = new Intent(ChooseBuyOption.this, BuySellList.class);
	    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			ChooseBuyOption.this.mActivity.startActivity(intent);
    			}
    			else
    			{
    				ShowSimpleDialog("Library", "No data found");
    			}
    		}
    	});
        
        // A row with no offers is removed from the layout rather than shown with a zero count.
        if (mLibraryData.size() <= 0)
        	llLocalLibrary.setVisibility(View.GONE);
        
        LinearLayout llWeb = (LinearLayout)findViewById(R.id.llWeb);
        llWeb.setOnClickListener(new View.OnClickListener() 
        {
    		@Override
    		public void onClick(View v) 
    		{
    			if (mWebData.size() > 0)
    			{
	    			BuySellList.SetBuySellData(true, msBookInfoData, mWebData, SharedData.LOCAL_WEB, msLatitude, msLongitude);
	    			Intent intent = new Intent(ChooseBuyOption.this, BuySellList.class);
	    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			ChooseBuyOption.this.mActivity.startActivity(intent);
    			}
    			else
    			{
    				ShowSimpleDialog("Web", "No data found");
    			}
    		}
    	});
        
        if (mWebData.size() <= 0)
        	llWeb.setVisibility(View.GONE);
        
        LinearLayout llBookstore = (LinearLayout)findViewById(R.id.llBookstore);
        llBookstore.setOnClickListener(new View.OnClickListener() 
        {
    		@Override
    		public void onClick(View v) 
    		{
    			if (mBookStoreData.size() > 0)
    			{
	    			// The bookstore group is passed with the LOCAL_LOCATION group code.
	    			BuySellList.SetBuySellData(true, msBookInfoData, mBookStoreData, SharedData.LOCAL_LOCATION, msLatitude, msLongitude);
	    			Intent intent = new Intent(ChooseBuyOption.this, BuySellList.class);
	    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			ChooseBuyOption.this.mActivity.startActivity(intent);
    			}
    			else
    			{
    				ShowSimpleDialog("Local Bookstore", "No data found");
    			}
    		}
    	});
        
        if (mBookStoreData.size() <= 0)
        	llBookstore.setVisibility(View.GONE);
    }
    
    /**
     * Item ids are offsets from Menu.FIRST, so each one is distinct.
     */
    private final int MENU_SEARCH = Menu.FIRST;
    private final int MENU_DETAILS = Menu.FIRST + 1;
    private final int MENU_COMPARE_SELL = Menu.FIRST + 2;
    private final int MENU_WISHLIST = Menu.FIRST + 3;
	private final int MENU_SCAN = Menu.FIRST + 4;
    
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
		// This runs each time the menu opens, so clearing first keeps the items from being added
		// again on every opening.
		menu.clear();
		menu.add(0, MENU_SEARCH, 0, "Search");
		menu.add(0, MENU_DETAILS, 0, "Details");
		menu.add(0, MENU_COMPARE_SELL, 0, "Sell It");
		menu.add(0, MENU_SCAN, 0, "Scan History");
		return true;
	}
	
	/**
	 * Calls the superclass first and then dispatches on the item id; it returns true for every id,
	 * including unknown ones.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		super.onMenuItemSelected(featureId, item);
		switch (item.getItemId()) 
		{
		case MENU_SEARCH:
		{
			Intent intent = new Intent(mContext, AdvancedSearch.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}
		case MENU_DETAILS:
			GotoBookDetails(msBookInfoData);
			break;
		case MENU_COMPARE_SELL:
			showSellIt();
			break;
		case MENU_WISHLIST:
			addRemoveWishlist();
			break;
		case MENU_SCAN:
		{
			Intent intent = new Intent(mContext, ScanHistory.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivity(intent);
			break;
		}
		default:
			break;
		}
		return true;
	}
	
	private void GotoBookDetails(BookInfoData book)
	{
		BookDetails.SetBookInfoData(book);
		Intent intent = new Intent(ChooseBuyOption.this, BookDetails.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mActivity.startActivity(intent);
	}
	
	/**
	 * Toggles the book in the wishlist database, keyed by mIsbn10. If the book is absent, it adds
	 * a record copied from the book's author, image, ISBN-10 and title. If it is present, it
	 * deletes it. Either way a dialog reports the result.
	 */
	private void addRemoveWishlist()
	{
		if (!mDatabase.IsWishlistExist(msBookInfoData.mIsbn10))
		{
			MyWishlistData wishlist = new MyWishlistData();
			wishlist.mAuthor = msBookInfoData.mAuthor;
			wishlist.mImage = msBookInfoData.mImage;
			wishlist.mIsbn10 = msBookInfoData.mIsbn10;
			wishlist.mTitle = msBookInfoData.mTitle;
			mDatabase.InsertNewWishlist(wishlist);
			wishListDialog(getString(R.string.app_name), "'"+msBookInfoData.mTitle+"' has been successfully added to your wishlist");
		}
		else
		{
			mDatabase.DeleteWishlist(msBookInfoData.mIsbn10);
			wishListDialog(getString(R.string.app_name), "'"+msBookInfoData.mTitle+"' has been successfully removed to your wishlist");
		}
	}
	
	/**
	 * OK has no listener and just closes the dialog. View Wishlist reads the wishlist fresh from
	 * the database, so it reflects the change just made, and opens BookList only when there are
	 * entries.
	 */
	private void wishListDialog(String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", null);
		builder.setNeutralButton("View Wishlist", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				Vector<MyWishlistData> myCollection = Database.GetDatabase(mContext).FetchMyWishlist();
				if (myCollection.size() <= 0)
				{
					Toast.makeText(mContext, "You don't have a wishlist", Toast.LENGTH_LONG).show();
					return;
				}
				
				// Converts the wishlist records to BookInfoData and hands them to BookList through
				// its static setter before starting it.
				Vector<BookInfoData> bookInfoDataVector = Utils.DuplicateWishlistAsBookInfoData(myCollection);
				BookList.SetData(bookInfoDataVector, 1, false, "Wishlist", null, null, false);
				Intent intent = new Intent(mContext, BookList.class);
				intent.setAction("Wishlist");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActivity.startActivity(intent);
			}
		});
		builder.create().show();
	}
	
	/**
	 * Shows the wait indicator and starts the query on a separate thread; the result comes back
	 * through the two SellThreadInterface callbacks below.
	 */
	private void showSellIt()
	{
		mSelectedLocal = SharedData.LOCAL_WEB;
		showWait();
		new SellQueryThread(this, msBookInfoData).start();
		return;
	}
	
	/**
	 * Runs on the query thread, so it only stores the result and posts a message, and all UI work
	 * happens in mHandler.
	 */
	@Override
	public void OnSellThreadDataReturned(Vector<BuySellData> data)
	{
		mBuySellDataVector = data;
		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_SELL, ""));
	}

	@Override
	public void OnSellThreadErrorReturned(String message)
	{
		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, message));
	}
	
	/**
	 * Created along with the activity, so it is bound to the main thread's looper and
	 * handleMessage may touch views. The wait indicator is hidden for every message, whether
	 * success or error.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			hideWait();

			switch (msg.what)
			{
			case SEARCH_ERROR:
				Toast.makeText(ChooseBuyOption.this, (String)msg.obj, Toast.LENGTH_LONG).show();
				break;
			case SEARCH_SELL:
				// On success this screen is finished, and BuySellList receives the sell results
				// with the current mSelectedLocal.
				finish();
				BuySellList.SetBuySellData(false, msBookInfoData, mBuySellDataVector, mSelectedLocal, msLatitude, msLongitude);
				Intent intent = new Intent(ChooseBuyOption.this, BuySellList.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActivity.startActivity(intent);
				break;
			}
		}
	};

}
