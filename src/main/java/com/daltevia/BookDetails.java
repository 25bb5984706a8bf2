/*
 * Shows one book's details on an Android screen and launches price comparison, selling and
 * wishlist actions for it. The book comes from a static field set through SetBookInfoData before
 * the activity starts. If the book has no cached cover, a background thread downloads it. Compare
 * and sell each start a query thread whose callbacks store the results and post a Message to
 * mHandler; the handler hides the wait indicator and opens the screen that matches the search.
 * Coordinates for local searches come from the saved school in onCreate, or from a location
 * manager that is registered in onResume and released in onPause.
 */
package com.daltevia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltevia.data.BookInfoData;
import com.daltevia.data.BuySellData;
import com.daltevia.data.MyWishlistData;
import com.daltevia.data.SharedData;
import com.daltevia.thread.BuyQueryThread;
import com.daltevia.thread.SellQueryThread;

import java.util.Vector;

public class BookDetails extends BaseActivity implements BuyQueryThread.BuyThreadInterface, SellQueryThread.SellThreadInterface{
	
	//Book shown by this screen, set before the activity is started
	private static BookInfoData msBookInfoData = null;
	
	private ImageView ivImage;
	private ImageDownloaderThread mImageDownloaderThread;
	/**
	 * Written by the buy or sell callback just before it posts its message, then read by mHandler
	 * when that message arrives.
	 */
	private Vector<BuySellData> mBuySellDataVector;
	
	/**
	 * Values for Message.what; mHandler switches on them to choose between an error toast, the buy
	 * screens and the sell list.
	 */
	private final int SEARCH_BUY = 1;
	private final int SEARCH_SELL = 2;
	private final int SEARCH_ERROR = -1;
	
	/**
	 * Sent with a local buy query; these stay 0.0 unless onCreate copies the school position or
	 * showCompare gets a location fix.
	 */
	private double mCurrLatitude = 0.0;
	private double mCurrLongitude = 0.0;
	
	/**
	 * Remembers which kind of search ran last, so mHandler knows where to go; showCompare sets
	 * LOCAL_LOCATION or LOCAL_WEB, and showSellIt sets LOCAL_WEB.
	 */
	private int mSelectedLocal = SharedData.LOCAL_WEB;
	
	private MyLocationManager mMyLocationManager;
	
	private final int MENU_SEARCH = Menu.FIRST;
	private final int MENU_COMPARE = Menu.FIRST+1;
	private final int MENU_SELL_IT = Menu.FIRST+2;
	private final int MENU_WISHLIST = Menu.FIRST+3;
	private final int MENU_SCAN = Menu.FIRST+4;
	
	private Database mDatabase;
	
	/**
	 * Must be called before the activity is started, because onCreate and both query threads read
	 * the stored book.
	 */
	public static void SetBookInfoData(BookInfoData book)
	{
		msBookInfoData = book;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mDatabase = Database.GetDatabase(this);
		
		ivImage = (ImageView) findViewById(R.id.ivImage);
		// A bitmap already on the book is reused; otherwise a placeholder is shown while the
		// downloader fetches the cover.
		if (msBookInfoData.mBitmap == null)
		{
			ivImage.setImageResource(R.drawable.missingcover);
			
			mImageDownloaderThread = new ImageDownloaderThread();
			mImageDownloaderThread.start();
		}
		else
			ivImage.setImageBitmap(msBookInfoData.mBitmap);

				
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText(msBookInfoData.mTitle);
		
		TextView txtAuthor = (TextView) findViewById(R.id.txtAuthor);
		txtAuthor.setText(msBookInfoData.mAuthor);
		
		TextView txtPublisher = (TextView) findViewById(R.id.txtPublisher);
		txtPublisher.setText(msBookInfoData.mPublisher);
		
		TextView txtPublishingDate = (TextView) findViewById(R.id.txtPublishingDate);
		txtPublishingDate.setText(msBookInfoData.mPublishedDate);
		
		TextView txtISBN10 = (TextView) findViewById(R.id.txtISBN10);
		txtISBN10.setText(msBookInfoData.mIsbn10);
		
		TextView txtISBN13 = (TextView) findViewById(R.id.txtISBN13);
		txtISBN13.setText(msBookInfoData.mIsbn13);
		
		TextView txtEdition = (TextView) findViewById(R.id.txtEdition);
		txtEdition.setText(msBookInfoData.mEdition);
		
		TextView txtListPrice = (TextView) findViewById(R.id.txtListPrice);
		txtListPrice.setText("$"+Utils.FormatPriceString(msBookInfoData.mMsrp));
		
		TextView txtBinding = (TextView) findViewById(R.id.txtBinding);
		txtBinding.setText(msBookInfoData.mBinding);
		
		TextView txtPages = (TextView) findViewById(R.id.txtPages);
		txtPages.setText(msBookInfoData.mPages);

		Button btnMore = (Button) findViewById(R.id.btnMore);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				ShowMore();
			}
		});
		
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// School coordinates are used only when the local option is my school and a school is
		// saved; other options get their coordinates in showCompare.
		if (SharedData.msLocalOption == SharedData.LOCAL_OPTION_MY_SCHOOL && SharedData.msLastSchool != null)
		{
			mCurrLatitude = SharedData.msLastSchool.mLat;
			mCurrLongitude = SharedData.msLastSchool.mLong;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// A fresh manager is created on each resume, and only for the current-location and
		// zip-code options; for other options mMyLocationManager stays null.
		if (SharedData.msLocalOption == SharedData.LOCAL_OPTION_CURRENT_LOCATION || SharedData.msLocalOption == SharedData.LOCAL_OPTION_ZIP_CODE)
		{
			mMyLocationManager = new MyLocationManager(this);
			mMyLocationManager.RegisterLocationUpdates();
		}			
	}
	
	@Override
	protected void onPause() {
		
		if (mImageDownloaderThread != null)
			this.mImageDownloaderThread.stopThread();
		// Nulling the manager means a later onResume registers a new one, and showCompare sees
		// null while none is registered.
		if (mMyLocationManager != null)
		{
			mMyLocationManager.UnregisterLocationUpdates();
			mMyLocationManager = null;
		}
		
		super.onPause();
	}
	
	private class ImageDownloaderThread extends Thread
	{
		private boolean mIsRunning = true; 
		public ImageDownloaderThread()
		{		
		}
		
		public void stopThread()
		{
			mIsRunning = false;			
		}

		@Override
		public void run() {
			super.run();
			
			// The bitmap is stored on the shared book, so a later onCreate for the same book skips
			// the download; the UI is updated only when a bitmap came back.
			msBookInfoData.mBitmap = Utils.GetBitmap(msBookInfoData.mImage);
			
			if (msBookInfoData.mBitmap != null)
				runOnUiThread(mGalleryUpdaterRunnable);
		}	
	}
	
	/**
	 * Runs through runOnUiThread, so the ImageView is only changed on the UI thread.
	 */
	private Runnable mGalleryUpdaterRunnable = new Runnable()
	{
		@Override
		public void run() 
		{				
			ivImage.setImageBitmap(msBookInfoData.mBitmap);
		}
	};
	
	private void ShowMore()
	{
		String addRemoveWishList = "";
		
		String addSellit = "";
		
		// The wishlist item's text reflects whether the ISBN-10 is already stored, so the same
		// slot adds or removes the book.
		if (mDatabase.IsWishlistExist(msBookInfoData.mIsbn10))
			addRemoveWishList = "Remove from wishlist";//wishlist already added, will remove
		else
			addRemoveWishList = "Add to wishlist";//wishlist not added yet
		
		if (mDatabase.IsCollectionExist(msBookInfoData.mIsbn10))
			addSellit = "Sell it";//collection already exist
		else
			addSellit = "Sell it";
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(new CharSequence[]{"Compare Prices", "Sell it", addRemoveWishList, "Cancel"}, 
				new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// Indexes follow the item array: 0 compare, 1 sell, 2 wishlist toggle; 3
						// (Cancel) matches no branch and only closes the dialog.
						if (which == 0)
							showCompare();
						else if (which == 1)
                            showSellIt();
						else if (which == 2)
							addRemoveWishlist();							
					}
				});			
		builder.show();			
	}

	@Override
	public int getLayoutXML() 
	{
		return R.layout.bookdetails;
	}
	
	@Override
	public void OnBuyThreadDataReturned(Vector<BuySellData> data) 
	{			
		 // The data is assigned before the message is sent so that mHandler reads this result when
		 // it handles the message.
		 mBuySellDataVector = data;
		 mHandler.sendMessage(mHandler.obtainMessage(SEARCH_BUY, ""));		
	}
	
	@Override
	public void OnBuyThreadErrorReturned(String message) 
	{			
		 mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, message));		
	}
	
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
	
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// The wait indicator is hidden for every message, errors included, since each query
			// started with showWait.
			hideWait();
			switch (msg.what) 
			{
			case SEARCH_ERROR:
				Toast.makeText(BookDetails.this, (String)msg.obj, Toast.LENGTH_LONG).show();
				break;
			case SEARCH_BUY:
				// LOCAL_WEB means showCompare ran without a local option, so results go straight
				// to the buy list; a local search goes to ChooseBuyOption with the coordinates.
				if (mSelectedLocal == SharedData.LOCAL_WEB)//full buy
				{
					BuySellList.SetBuySellData(true, msBookInfoData, mBuySellDataVector, SharedData.LOCAL_WEB, mCurrLatitude, mCurrLongitude);
					Intent intent = new Intent(BookDetails.this, BuySellList.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mActivity.startActivity(intent);
				}	
				else
				{
					ChooseBuyOption.SetData(msBookInfoData, mBuySellDataVector, mCurrLatitude, mCurrLongitude);
					Intent intent = new Intent(BookDetails.this, ChooseBuyOption.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mActivity.startActivity(intent);
				}
				break;
			case SEARCH_SELL:
				// Sell results are always passed as a web search with 0,0 coordinates.
				BuySellList.SetBuySellData(false, msBookInfoData, mBuySellDataVector, SharedData.LOCAL_WEB, 0, 0);
				Intent intent = new Intent(BookDetails.this, BuySellList.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActivity.startActivity(intent);
				break;
			};				
		}			
	};
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// The menu is cleared before items are added, so rebuilding it each time it is prepared
		// never creates duplicate entries.
		menu.clear();
		menu.add(0, MENU_SEARCH, 0, "Search");
		menu.add(0, MENU_COMPARE, 0, "Compare Prices");
		menu.add(0, MENU_SELL_IT, 0, "Sell It");
		menu.add(0, MENU_SCAN, 0, "Scan Book"); 
		return true; 
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		// The method returns true for every item id, handled or not.
		super.onMenuItemSelected(featureId, item);
		switch (item.getItemId()) 
		{ 
		case MENU_SEARCH:
			Intent intent = new Intent(mContext, SearchLayout.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivity(intent);
			break;
		case MENU_COMPARE:
			showCompare();
			break;
		case MENU_SELL_IT:
			showSellIt();
			break;
		case MENU_WISHLIST:
			addRemoveWishlist();
			break;
		case MENU_SCAN:
			Scan.setResult(false);
			intent = new Intent(mContext, Scan.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivity(intent);
			break;						
		default: 
			break; 
		} 
		return true; 
	}
	
	private void addRemoveWishlist()
	{
		// Toggles by ISBN-10: a missing book is inserted with author, image, ISBN-10 and title; a
		// stored book is deleted.
		if(!mDatabase.IsWishlistExist(msBookInfoData.mIsbn10))
		{
			MyWishlistData wishlist = new  MyWishlistData();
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
	
	private void wishListDialog(String title, String message)
	{						
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setTitle(title);
		 builder.setMessage(message);
		 builder.setPositiveButton("OK", null);	
		 builder.setNeutralButton("View Wishlist", new DialogInterface.OnClickListener() {				
			     public void onClick(DialogInterface dialog, int whichButton) {
						// The wishlist is read from the database when the button is pressed, so it
						// includes the change just made; an empty list gives a toast and no
						// navigation.
						Vector<MyWishlistData> myCollection = Database.GetDatabase(mContext).FetchMyWishlist();
						if (myCollection.size() <= 0)
							Toast.makeText(mContext, "You don't have a wishlist", Toast.LENGTH_LONG).show();
						else
						{
							Vector<BookInfoData> bookInfoDataVector = Utils.DuplicateWishlistAsBookInfoData(myCollection);
							// BookList gets its data through a static setter before it is
							// launched, in the same way this screen does.
							BookList.SetData(bookInfoDataVector, 1, false, "Wishlist", null, null, false);
							Intent intent = new Intent(mContext, BookList.class);
							intent.setAction("Wishlist");
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							mActivity.startActivity(intent);
						}
			     }
		 });            
		 builder.create().show();  	 	
	}
	
	private void showCompare()
	{
		// There are three paths. Without a local option, a web query runs with no coordinates.
		// With the zip-code option, the stored coordinates are used as they are. Otherwise a fix
		// is taken from the manager, with the network provider's last known location as a
		// fallback; if there is no fix, a dialog is shown and no query starts. For example, with
		// the my-school option the manager is null, so the school position set in onCreate is
		// sent.
		if (SharedData.msLocalOption != SharedData.LOCAL_OPTION_NOT_INCLUDED)
		{
			mSelectedLocal = SharedData.LOCAL_LOCATION;
			boolean isSuccess = true;
			if (SharedData.msLocalOption != SharedData.LOCAL_OPTION_ZIP_CODE)
			{
				// With no manager registered, this step is skipped and isSuccess stays true, so
				// the query runs with the coordinates already held.
				if (mMyLocationManager != null)//only the current location needs a fix, not a searched one
				{				
					Location loc = mMyLocationManager.GetLastLocation();
					
					if (loc == null)
					{
						LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
						loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
					
					if (loc != null)
					{
						mCurrLatitude = loc.getLatitude();
						mCurrLongitude = loc.getLongitude();
					}
					else
					{
						isSuccess = false;
						ShowSimpleDialog("Error", "Sorry, failed to get your location. Please try again");
					}
				}									
			}
			if (isSuccess)
			{
				showWait();				
				new BuyQueryThread(this, msBookInfoData, mCurrLatitude, mCurrLongitude).start();
			}			
		}
		else
		{
			mSelectedLocal = SharedData.LOCAL_WEB;
			showWait();
			new BuyQueryThread(this, msBookInfoData).start();
		}			
	}
	
	private void showSellIt()
	{
		// Selling always searches the web, so mSelectedLocal is reset and no coordinates are
		// passed.
		mSelectedLocal = SharedData.LOCAL_WEB;
		showWait();
		new SellQueryThread(this, msBookInfoData).start();
	}
}
