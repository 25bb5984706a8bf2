/*
 * Shows the details of one book offer, either a web merchant offer or a local store or library
 * entry, from static data that SetData fills before the activity starts. onCreate reads those
 * static fields and shows either the web price table or the location table, depending on
 * msLocalMode. Menu actions start a BuyQueryThread or SellQueryThread in the background. Their
 * callbacks store the result vector and post a message to mHandler, which hides the wait indicator
 * and opens the next list screen on the UI thread. onResume and onPause start and stop location
 * updates, which the price comparison and the directions option read for the user's position.
 */
package com.daltevia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.daltevia.data.BookInfoData;
import com.daltevia.data.BuySellData;
import com.daltevia.data.MyWishlistData;
import com.daltevia.data.SharedData;
import com.daltevia.thread.BuyQueryThread;
import com.daltevia.thread.SellQueryThread;

import java.util.Vector;

/**
 * Implements both query-thread callback interfaces, so whichever thread the menu started reports
 * back to this same instance.
 */
public class BuySellDetails extends BaseActivity implements BuyQueryThread.BuyThreadInterface, SellQueryThread.SellThreadInterface {
	private final String TAG = "BuySellDetails";

	private ImageView ivCoverImage;
	private ImageView ivMerchantLogo;
	private Bitmap mMerchantLogoBitmap;

	/**
	 * Written by the query-thread callbacks and read by mHandler after the matching message
	 * arrives, so it always holds the most recent result set.
	 */
	private Vector<BuySellData> mBuySellDataVector;
	
	/**
	 * These fields are static so that SetData can fill them before the activity instance exists;
	 * all instances share them, and the click handlers read them at click time rather than at
	 * creation.
	 */
	private static BookInfoData msBookInfoData;
	private static BuySellData msBuyData;
	private static boolean msIsBuy;
	private static int msLocalMode;

	private Database mDatabase;
	
	//0 shows the price list, 1 shows the buy options with local results
	private int mSelectedLocal = SharedData.LOCAL_WEB;
	
	//location stuff
	private MyLocationManager mMyLocationManager;
	/**
	 * Stays 0 unless onCreate copies the last school's position or showCompare gets a location
	 * fix; the coordinates are passed to the buy thread and to the next screen.
	 */
	private double mCurrLatitude;
	private double mCurrLongitude;
	
	/**
	 * Message codes that the thread callbacks post to mHandler.
	 */
	private final int SEARCH_BUY = 1;
	private final int SEARCH_SELL = 2;
	private final int SEARCH_ERROR = -1;

	private final int MENU_SEARCH = Menu.FIRST;
	private final int MENU_COMPARE_SELL = Menu.FIRST + 2;
	private final int MENU_WISHLIST = Menu.FIRST + 3;
	private final int MENU_SCAN = Menu.FIRST + 4;
	
    /**
     * Created with the activity, so handleMessage runs on the UI thread. hideWait is called first
     * for every code, including errors, because each query path called showWait before starting
     * its thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	hideWait();
            switch (msg.what) {
                case SEARCH_BUY:
                    // Web results go to the plain price list; local results go to the buy-option
                    // chooser with the same coordinates used for the query.
                    if (mSelectedLocal == SharedData.LOCAL_WEB) {
						BuySellList.SetBuySellData(true, msBookInfoData, mBuySellDataVector, SharedData.LOCAL_WEB, mCurrLatitude, mCurrLongitude);
						Intent intent = new Intent(BuySellDetails.this, BuySellList.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mActivity.startActivity(intent);
                    }
                    else{
						ChooseBuyOption.SetData(msBookInfoData, mBuySellDataVector, mCurrLatitude, mCurrLongitude);
						Intent intent = new Intent(BuySellDetails.this, ChooseBuyOption.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mActivity.startActivity(intent);
                    }
                    break;

                case SEARCH_SELL:
               		// Sell results are always a web list, so no coordinates are passed.
               		BuySellList.SetBuySellData(false, msBookInfoData, mBuySellDataVector, SharedData.LOCAL_WEB, 0, 0);
            		Intent intent = new Intent(BuySellDetails.this, BuySellList.class);
            		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            		mActivity.startActivity(intent);
                    break;
                    
                case SEARCH_ERROR:
                	// For errors, msg.obj carries the text that the thread passed to the error
                	// callback.
                	Toast.makeText(BuySellDetails.this, (String)msg.obj, Toast.LENGTH_LONG).show();
                	break;
                
            }
        }
    };
    
	/**
	 * Must be called before the activity is started, because onCreate dereferences msBookInfoData
	 * and msBuyData without null checks.
	 */
	public static void SetData(boolean isBuy, BuySellData data, BookInfoData bookInfoData, int localMode){
		msIsBuy = isBuy;
		msBuyData = data;
		msBookInfoData = bookInfoData;
		msLocalMode = localMode; 	
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mDatabase = Database.GetDatabase(this);
        
		LinearLayout llBookLayout = (LinearLayout)findViewById(R.id.llBookLayout);
		llBookLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				BookDetails.SetBookInfoData(msBookInfoData);
				Intent intent = new Intent(BuySellDetails.this, BookDetails.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActivity.startActivity(intent);
			}
		});        
        
		Button btnBuySell = (Button)findViewById(R.id.btnBuySell);
		btnBuySell.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// In web mode, the offer link is passed as the intent action and the book title as
				// the "title" extra; in local mode, the call, directions and email options are
				// shown instead.
				if (msLocalMode == SharedData.LOCAL_WEB){
					Intent intent = new Intent(BuySellDetails.this, WebViewer.class);
					intent.setAction(msBuyData.mLink);
					intent.putExtra("title", msBookInfoData.mTitle);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				else{
					showOptionsDialog(msBuyData);
				}
			}
		});
		
		//buy or sell
        if (msIsBuy == false){
        	btnBuySell.setText("Sell");
        }

        // This runs after the sell label, so a local sell offer ends up labelled "More", not
        // "Sell".
        if (msLocalMode != SharedData.LOCAL_WEB){
        	btnBuySell.setText("More");
        }
        
		Button btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		
		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtTitle.setText(msBookInfoData.mTitle);

		ivCoverImage = (ImageView)findViewById(R.id.ivImage);	
		
		// Falls back to the bundled missing-cover image when the book has no loaded bitmap.
		if (msBookInfoData.mBitmap != null){
			ivCoverImage.setImageBitmap(msBookInfoData.mBitmap);
		}
		else{		
			ivCoverImage.setImageResource(R.drawable.missingcover);
		}
		
		if (msLocalMode == SharedData.LOCAL_WEB){
			TextView txtTopTitle = (TextView)findViewById(R.id.txtTopTitle);
			txtTopTitle.setText("Offer");
			
			ivMerchantLogo = (ImageView)findViewById(R.id.ivMerchantLogo);
	        // mMerchantId must be a decimal integer string, because Integer.parseInt throws
	        // otherwise; if no logo bitmap comes back, the ImageView keeps its layout default.
	        mMerchantLogoBitmap = Utils.GetMerchantLogo(mContext, Integer.parseInt(msBuyData.mMerchantId));
	        if (mMerchantLogoBitmap != null){
	        	ivMerchantLogo.setImageBitmap(mMerchantLogoBitmap);
	        }
	        
			TextView txtPrice = (TextView)findViewById(R.id.txtPrice);
			txtPrice.setText("$" + Utils.FormatPriceString(msBuyData.mTotalPrice));
			
			TextView txtPriceDetails = (TextView)findViewById(R.id.txtPriceDetails);
			// Only buy offers break the total down into base price plus ground shipping; sell
			// offers show just the total.
			if (msIsBuy){
				txtPriceDetails.setText("$" + Utils.FormatPriceString(msBuyData.mPrice) + " (Original) + $" + Utils.FormatPriceString(msBuyData.mShippingGround) + " (Shipping)");
			}
			else{
				txtPriceDetails.setVisibility(View.GONE);
			}
			
			TextView txtCondition = (TextView)findViewById(R.id.txtCondition);
			txtCondition.setText(msBuyData.mConditionText);
			
			if (msIsBuy){
				TextView txtAvailability = (TextView)findViewById(R.id.txtAvailability);
				txtAvailability.setText(msBuyData.mAvailabilityText);
			}
			else{
		        // Sell offers have no availability, so both the bar and its table row are hidden.
		        LinearLayout llBarAvailability = (LinearLayout)findViewById(R.id.llBarAvailability);
		        llBarAvailability.setVisibility(View.GONE);
				
		        TableRow trAvailability = (TableRow)findViewById(R.id.trAvailability);
		        trAvailability.setVisibility(View.GONE);
			}
			
			TextView txtComments = (TextView)findViewById(R.id.txtComments);
			// Offer comments are rendered as HTML, so tags in mComments show as formatting rather
			// than as raw text.
			txtComments.setText(Html.fromHtml(msBuyData.mComments));
		}
		else{
	        // Local mode swaps the web price table for the store location table.
	        TableLayout tlWeb = (TableLayout)findViewById(R.id.tlWeb);
	        tlWeb.setVisibility(View.GONE);

	        TableLayout tlLocation = (TableLayout)findViewById(R.id.tlLocation);
	        tlLocation.setVisibility(View.VISIBLE);
	        
	        TextView txtTopTitle = (TextView)findViewById(R.id.txtTopTitle);
			txtTopTitle.setText("Store Details");			
			
			TextView txtStoreName = (TextView)findViewById(R.id.txtStoreName);
			txtStoreName.setText(msBuyData.mStoreName);
			
			String address = msBuyData.mStoreAddr1;
			// The second address line is appended on a new line only when it is non-empty;
			// mStoreAddr2 must not be null because length() is called on it.
			if (msBuyData.mStoreAddr2.length() > 0){
				address += ("\n" + msBuyData.mStoreAddr2);
			}
			
			TextView txtStoreAddress = (TextView)findViewById(R.id.txtStoreAddress);
			txtStoreAddress.setText(address);
			
			TableRow trPhone = (TableRow)findViewById(R.id.trPhone);
			TextView txtStorePhone = (TextView)findViewById(R.id.txtStorePhone);
			// The phone row becomes clickable only when a number exists. ACTION_DIAL opens the
			// dialer with the number filled in but does not place the call.
			if (msBuyData.mStorePhone.length() > 0){
				txtStorePhone.setText(msBuyData.mStorePhone);
			
				trPhone.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:"+msBuyData.mStorePhone));
						startActivity(intent);
					}
				});
			}
			else{
				txtStorePhone.setText("N/A");
			}

			TableRow trWeb = (TableRow)findViewById(R.id.trWeb);
			TextView txtStoreWeb = (TextView)findViewById(R.id.txtStoreWeb);
			// When a link exists, the row opens it in WebViewer and txtStoreWeb keeps its layout
			// text; otherwise the row gets no click handler and shows "N/A".
			if (msBuyData.mLink.length() > 0){
				trWeb.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Intent intent = new Intent(BuySellDetails.this, WebViewer.class);
						intent.setAction(msBuyData.mLink);
						intent.putExtra("title", msBookInfoData.mTitle);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});
			}
			else{
				txtStoreWeb.setText("N/A");
			}			
			
		}
		
		// With the school option, the coordinates come from the last school. With the zip code
		// option, showCompare does not fetch a fix, so these values, or 0, are what the buy query
		// gets.
		if ((SharedData.msLocalOption == SharedData.LOCAL_OPTION_MY_SCHOOL) && (SharedData.msLastSchool != null)){
			mCurrLatitude = SharedData.msLastSchool.mLat;
			mCurrLongitude = SharedData.msLastSchool.mLong;
		}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        //location updates, also for Compare Prices from a sell offer with the current location option
        if (msLocalMode != SharedData.LOCAL_WEB || SharedData.msLocalOption == SharedData.LOCAL_OPTION_CURRENT_LOCATION){
	        mMyLocationManager = new MyLocationManager(this);
	        mMyLocationManager.RegisterLocationUpdates();
        }
    }
    
    
    @Override
    protected void onPause() {
    	super.onPause();
        if (mMyLocationManager != null){
	        mMyLocationManager.UnregisterLocationUpdates();
	        mMyLocationManager = null;
        }
    }	
    
    @Override
    public int getLayoutXML(){
    	return R.layout.buy_sell_details;
    }    

	/**
	 * The vector is stored before sendMessage, so the handler sees it when it processes the
	 * message; the empty string obj is not read for this code.
	 */
	public void OnBuyThreadDataReturned(Vector<BuySellData> data) {
		mBuySellDataVector = data;
        mHandler.sendMessage(mHandler.obtainMessage(SEARCH_BUY, ""));		
	}

	public void OnBuyThreadErrorReturned(String message) {
        mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, message));
	}

	public void OnSellThreadDataReturned(Vector<BuySellData> data) {
		mBuySellDataVector = data;
        mHandler.sendMessage(mHandler.obtainMessage(SEARCH_SELL, ""));
	}

	public void OnSellThreadErrorReturned(String message) {
        mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, message));		
	}

    //Create the menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The menu is cleared and rebuilt on each prepare, so the compare/sell label always
    	// follows the current msIsBuy.
    	menu.clear();
    	menu.add(0, MENU_SEARCH, 0, "Search");
    	if (msIsBuy == false){
    		menu.add(0, MENU_COMPARE_SELL, 0, "Compare Prices");
    	}
    	else{
    		menu.add(0, MENU_COMPARE_SELL, 0, "Sell It"); 		
    	}
    	
    	menu.add(0, MENU_SCAN, 0, "Scan Book");
    	
    	return true;
    }	
    
	/**
	 * The superclass result is ignored, and true is always returned to mark the item as handled.
	 */
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
            super.onMenuItemSelected(featureId, item);

            switch (item.getItemId()) {
            case(MENU_SEARCH):
                    Intent intent = new Intent(mContext, SearchLayout.class);
                	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            		mActivity.startActivity(intent);
                    break;

            case(MENU_COMPARE_SELL):
            	// The same item does opposite things: a sell offer runs a buy search to compare
            	// prices, and a buy offer runs a sell search.
            	if (msIsBuy == false){
            		showCompare();
            	}
            	else{
            		showSellIt();
            	}
                break;

            case(MENU_WISHLIST):
            	addRemoveWishlist();
            	break;
            	
            case(MENU_SCAN):
            	Scan.setResult(false);
                intent = new Intent(mContext, Scan.class);
            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		mActivity.startActivity(intent);
        		break;
            }

            return true;
    }    
	
    private void addRemoveWishlist(){
    	// Toggles the book by its ISBN-10: inserted when absent, deleted when present; each case
    	// shows its own confirmation dialog.
    	if (mDatabase.IsWishlistExist(msBookInfoData.mIsbn10) == false){
    		MyWishlistData wishlist = new MyWishlistData();
    		wishlist.mAuthor = msBookInfoData.mAuthor;
    		wishlist.mImage = msBookInfoData.mImage;
    		wishlist.mIsbn10 = msBookInfoData.mIsbn10;
    		wishlist.mTitle = msBookInfoData.mTitle;
    		
    		mDatabase.InsertNewWishlist(wishlist);
    		
    		wishListDialog(getString(R.string.app_name), "'" + msBookInfoData.mTitle + "' has been successfully added to your wishlist");
    	}
    	else{
    		mDatabase.DeleteWishlist(msBookInfoData.mIsbn10);
    		
    		wishListDialog(getString(R.string.app_name), "'" + msBookInfoData.mTitle + "' has been successfully removed to your wishlist");
    	}
    }
    
    private void wishListDialog(String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", null);
		
		// The wishlist is read fresh from the database on tap, so it includes the insert or delete
		// just made. An empty list shows a toast; otherwise the entries are converted to
		// BookInfoData and BookList is opened.
		builder.setNeutralButton("View Wishlist", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				//show wishlist
				Vector<MyWishlistData> myCollection = Database.GetDatabase(mContext).FetchMyWishlist();

				if (myCollection.size() <= 0){
					Toast.makeText(mContext, "You don't have a wishlist", Toast.LENGTH_LONG).show();
				}
				else{
			        Vector<BookInfoData> bookInfoDataVector = Utils.DuplicateWishlistAsBookInfoData(myCollection);
			        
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
    
    /**
     * Three paths. With no local option, a web buy query runs without coordinates. With the zip
     * code option, the query uses the stored coordinates. Any other option first tries to get a
     * device fix. mSelectedLocal is set before the fix is tried, even if that attempt fails.
     */
    private void showCompare(){
		boolean isSuccess = true;
		if (SharedData.msLocalOption == SharedData.LOCAL_OPTION_NOT_INCLUDED){
			//no local search, query the online offers
	        mSelectedLocal = SharedData.LOCAL_WEB;
	        showWait();
	        BuyQueryThread th = new BuyQueryThread(BuySellDetails.this, msBookInfoData);
	        th.start();   			
		}
		else{
			mSelectedLocal = SharedData.LOCAL_LOCATION;
			
			if ((SharedData.msLocalOption != SharedData.LOCAL_OPTION_ZIP_CODE) && (mMyLocationManager != null)){
				// Tries the manager's last update first, then falls back to the network provider's
				// last known location, which may also be null.
				Location loc = mMyLocationManager.GetLastLocation();
		        if (loc == null){
		        	LocationManager locMan = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		        	loc = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		        }
		        
		        if (loc != null){
		        	mCurrLatitude = loc.getLatitude();
		        	mCurrLongitude = loc.getLongitude();
		        }
		        else{
		        	// On failure, no thread is started and showWait was never called, so no
		        	// hideWait is needed.
		        	isSuccess = false;
			        ShowSimpleDialog("Error","Sorry, failed to get your location. Please try again");
		        }
			}
			
	        if (isSuccess){
	            showWait();
	            BuyQueryThread th = new BuyQueryThread(BuySellDetails.this, msBookInfoData, mCurrLatitude, mCurrLongitude);
	            th.start();  
	        }
		}    	
    }
    
    /**
     * Sell searches are always web-only, so no location is involved.
     */
    private void showSellIt(){
        mSelectedLocal = SharedData.LOCAL_WEB;
        showWait();
        SellQueryThread th = new SellQueryThread(BuySellDetails.this, msBookInfoData);
        th.start();   	
    }
    
	/**
	 * Only opened from the local-mode button. The list has three entries when the store has a
	 * phone and two when it does not, and the call label names a bookstore or a library depending
	 * on msLocalMode.
	 */
	private void showOptionsDialog(final BuySellData buySellData){
		CharSequence[] options;
		
		final boolean hasPhone;
		if (buySellData.mStorePhone.length() > 0){
			hasPhone = true;
		}
		else{
			hasPhone = false;
		}
		
		//local mode 1 is a bookstore, otherwise a library
		if (msLocalMode == SharedData.LOCAL_LOCATION){
			if (hasPhone == true){
		 		options = new CharSequence[]{"Call Bookstore", "Get Directions", "Email Friend"};
			}
			else{
				options = new CharSequence[]{"Get Directions", "Email Friend"};
			}
		}
		else{
			if (hasPhone == true){
		 		options = new CharSequence[]{"Call Library", "Get Directions", "Email Friend"};
			}
			else{
				options = new CharSequence[]{"Get Directions", "Email Friend"};
			}			
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//without a phone the call option is missing, so shift the index
				if (!hasPhone){
					which++;
				}
				
				if (which == 0){//call
					if (buySellData.mStorePhone.length() > 0){
						Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + buySellData.mStorePhone));
						startActivity(dialIntent);
					}
					else{
						if (msLocalMode == SharedData.LOCAL_LOCATION){
							ShowSimpleDialog("Call Bookstore", "The bookstore doesn't have a call number");
						}
						else{
							ShowSimpleDialog("Call Library", "The library doesn't have a call number");
						}
					}
				}
				else if (which == 1){//Directions
					// Directions need both store coordinates as non-empty strings, which must
					// parse as doubles. mMyLocationManager exists here because local mode makes
					// onResume create it.
					if ((buySellData.mStoreLat.length() > 0) && (buySellData.mStoreLon.length() > 0)){
						double latitude = Double.parseDouble(buySellData.mStoreLat);
						double longitude = Double.parseDouble(buySellData.mStoreLon);
						
				    	Location loc = mMyLocationManager.GetLastLocation();
				        if (loc == null){
				        	LocationManager locMan = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				        	loc = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				        }
				        
				        if (loc != null){
							// A directions URL is built with the device position as the start and
							// the store as the destination, then opened with ACTION_VIEW so any
							// app that handles the link can show the route.
							Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?f=d&saddr=" + loc.getLatitude() + "," + loc.getLongitude() + "&daddr=" + latitude + "," + longitude));
							startActivity(mapIntent);
				        }
				        else{
				        	ShowSimpleDialog(getString(R.string.app_name), "Cannot get your location. Please try again");
				        }
					}
					else{
						if (msLocalMode == SharedData.LOCAL_LOCATION){
							ShowSimpleDialog(getString(R.string.app_name), "The bookstore doesn't have location information.");
						}
						else{
							ShowSimpleDialog(getString(R.string.app_name), "The library doesn't have location information.");
						}						
					}
				}
				else{//email
					// Email composition is left to Utils, which gets the book, the local mode and
					// the selected store entry.
					Utils.sendEmail(BuySellDetails.this, msBookInfoData, msLocalMode, buySellData);
				}
			}
		});
		builder.show();
	}
    
}
