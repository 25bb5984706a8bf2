/*
 * Shows the offers found for one book, either to buy or to sell, as rows built by hand inside a
 * LinearLayout. From this screen the user can open an offer, email the results, manage wishlist
 * and collection entries, or start a new buy or sell query. Data arrives through static fields
 * that SetBuySellData fills before the activity starts. onCreate sorts the offers and, in web
 * mode, groups them by condition and picks the best offer per condition; RefreshLayout then draws
 * either that best list or the full list. Queries run on BuyQueryThread or SellQueryThread, whose
 * callbacks post to a Handler that finishes this activity and starts the next screen with the new
 * results.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltevia.data.BookInfoData;
import com.daltevia.data.BuySellData;
import com.daltevia.data.MyCollectionData;
import com.daltevia.data.MyWishlistData;
import com.daltevia.data.SharedData;
import com.daltevia.thread.BuyQueryThread;
import com.daltevia.thread.SellQueryThread;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Implements both thread callback interfaces so a query started from the menu reports back here;
 * the callbacks only store the result and post a message to mHandler, which does all the view
 * work.
 */
public class BuySellList extends BaseActivity implements BuyQueryThread.BuyThreadInterface, SellQueryThread.SellThreadInterface
{
    static private final String TAG = "BuySellList";
    
    /**
     * Static so the values set by SetBuySellData are still there when the next instance runs
     * onCreate; every instance reads and overwrites the same fields. True lists buy offers
     * (cheapest first, Buy button), false lists sell offers (highest first, Sell button).
     */
    static private boolean msIsBuy;
    static private BookInfoData msBookInfoData;
    /**
     * onCreate sorts this vector in place, so the caller's vector is reordered too; in web mode
     * onCreate then replaces the field with a regrouped copy.
     */
    static private Vector<BuySellData> msBuyDataVector;
    /**
     * Compared against SharedData.LOCAL_WEB, LOCAL_LOCATION and LOCAL_LIBRARY; any value other
     * than LOCAL_WEB is treated as a local mode for sorting, buttons and row clicks.
     */
    static private int msLocalMode;
    /**
     * The two coordinates are not read here except to pass them to StoresMap and back into
     * SetBuySellData when a new list is started.
     */
    static private double msLatitude;
    static private double msLongitude;
    
    /**
     * Must run before this activity is started, because onCreate dereferences msBookInfoData and
     * msBuyDataVector without checks; a null book or vector makes onCreate throw.
     */
    public static void SetBuySellData(boolean isBuy, BookInfoData bookInfoData, Vector<BuySellData> buydata, int localMode, double latitude, double longitude)
    {
        msIsBuy = isBuy;
        msBookInfoData = bookInfoData;
        msBuyDataVector = buydata;
        msLocalMode = localMode;
        msLatitude = latitude;
        msLongitude = longitude;
    }

    private LayoutInflater mInflater;
    private LinearLayout mLlContentRoot;
    /**
     * Results handed over by the query thread callbacks; mHandler reads them when it starts the
     * next screen.
     */
    private Vector<BuySellData> mBuySellDataVector;
    /**
     * In web mode this holds one offer per condition; in local modes it is the same vector object
     * as msBuyDataVector.
     */
    private Vector<BuySellData> mBestBuyDataVector;
    /**
     * Selects which vector RefreshLayout draws and which one is emailed. It is set true only in
     * web-mode branches, so local modes always show the single list.
     */
    private boolean mIsShowAllPrices = false;
    private Button mBtnBestPrices;
    private Button mBtnAllPrices;
    private ImageView ivCoverImage;
    private Database mDatabase;
    
    private MyLocationManager mMyLocationManager;
    
    /**
     * Logo cache for one activity instance, keyed by merchant id. Only non-null logos are stored,
     * so a merchant without a logo is looked up again for every row.
     */
    private Map<Integer, Bitmap> mMerchantLogo = new HashMap<Integer, Bitmap>();
    
    // where the buy query results are shown
    // 0 - this list
    // 1 - choose a buy option
    //
    private int mSelectedLocal = SharedData.LOCAL_WEB;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mDatabase = Database.GetDatabase(this);
        
        mInflater = LayoutInflater.from(mActivity);
        mLlContentRoot = (LinearLayout) findViewById(R.id.llContentRoot);
        
        ivCoverImage = (ImageView) findViewById(R.id.ivImage);
        
        // A book without a loaded bitmap gets the placeholder cover.
        if(msBookInfoData.mBitmap != null)
        {
            ivCoverImage.setImageBitmap(msBookInfoData.mBitmap);
        }
        else
        {
            ivCoverImage.setImageResource(R.drawable.missingcover);
        }
        
        LinearLayout llBookLayout = (LinearLayout) findViewById(R.id.llBookLayout);
        // Tapping the book header opens BookDetails; the book is passed through BookDetails'
        // static setter, which has to run before startActivity.
        llBookLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                BookDetails.SetBookInfoData(msBookInfoData);
                Intent intent = new Intent(BuySellList.this, BookDetails.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mActivity.startActivity(intent);
            }       
        });
        
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(msBookInfoData.mTitle);
        
        
        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });
        
        // Every branch that acts sets the best view and redraws. When the best view is already
        // shown, web mode only redraws and local modes do nothing.
        mBtnBestPrices = (Button) findViewById(R.id.btnBestPrices);
        mBtnBestPrices.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                if (mIsShowAllPrices)
                {
                    if(msLocalMode == SharedData.LOCAL_WEB)
                    {
                        mIsShowAllPrices = false;
                        RefreshLayout();
                    }
                    else
                    {
                        mIsShowAllPrices = false;
                        RefreshLayout();
                    }
                }
                else
                {
                    if(msLocalMode == SharedData.LOCAL_WEB)
                    {
                        mIsShowAllPrices = false;
                        RefreshLayout();
                    }
                }
            }
            
        });
        
        // In web mode this always switches to the full list. In local modes it opens StoresMap
        // from the list view, and returns to the list when mIsShowAllPrices is true.
        mBtnAllPrices = (Button) findViewById(R.id.btnAllPrices);
        mBtnAllPrices.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                if (mIsShowAllPrices)
                {
                    if(msLocalMode == SharedData.LOCAL_WEB)
                    {
                        mIsShowAllPrices = true;
                        RefreshLayout();
                    }
                    else
                    {
                        mIsShowAllPrices = false;
                        RefreshLayout();
                    }
                }
                else
                {
                    if(msLocalMode == SharedData.LOCAL_WEB)
                    {
                        mIsShowAllPrices = true;
                        RefreshLayout();
                    }
                    else
                    {
                        // StoresMap takes its data through a static setter, so setMyData must come
                        // before startActivity.
                        StoresMap.setMyData(msBuyDataVector,msLatitude, msLongitude, msIsBuy, msBookInfoData, msLocalMode);
                        Intent intent = new Intent(BuySellList.this, StoresMap.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            }
            
        });
        
        // In local modes the two buttons mean list and map instead of best and all prices:
        // Show List keeps the list and Show Map starts StoresMap.
        if(msLocalMode != SharedData.LOCAL_WEB)
        {
            mBtnBestPrices.setText("Show List");
            mBtnAllPrices.setText("Show Map");
            mIsShowAllPrices = false;
        }
        
        Button btnBuySell = (Button) findViewById(R.id.btnBuySell);
        btnBuySell.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                ShowBuyOptions();
            }
        });

        // Only the sell case changes the label; a buy list keeps the text from the layout.
        if (!msIsBuy)
            btnBuySell.setText("Sell");
        
        // Buy lists sort by ascending price, sell lists by descending price, and local lists by
        // ascending distance. Sorting before grouping keeps each condition group in best-first
        // order. A price or distance that is not a number makes the sort throw.
        if(msLocalMode == SharedData.LOCAL_WEB)
        {
            if (msIsBuy)
                Collections.sort(msBuyDataVector, new BuyDataComparator());
            else
                Collections.sort(msBuyDataVector, new SellDataComparator());
        }
        else
        {
            Collections.sort(msBuyDataVector, new LocationDataComparator());
        }
        

        // Pick the best.
        if(msLocalMode == SharedData.LOCAL_WEB)
        {
            // Groups offers by mConditionId. Example for a buy list: Used 12.50, New 20.00, Used
            // 9.00 sort to 9.00 Used, 12.50 Used, 20.00 New, giving groups Used [9.00, 12.50] and
            // New [20.00].
            Map<String, Vector<BuySellData>> groupedMap = new HashMap<String, Vector<BuySellData>>();

            for (int i = 0; i < msBuyDataVector.size(); i++)
            {
                Vector<BuySellData> currVector = groupedMap.get(msBuyDataVector.elementAt(i).mConditionId);
                if (currVector == null)
                {
                    // A group is created the first time its condition id is seen, then offers are
                    // appended in sorted order.
                    currVector = new Vector<BuySellData>(1, 1);
                    groupedMap.put(msBuyDataVector.elementAt(i).mConditionId, currVector);
                }
    
                currVector.add(msBuyDataVector.elementAt(i));
            }
            
            // Rebuilds the full list group by group in the map's key order, which a HashMap leaves
            // unspecified. Each condition stays one contiguous run in sorted order, which
            // fillContentAllPrices relies on for its headers.
            msBuyDataVector = new Vector<BuySellData>(1, 1);
            Iterator<String> itr = groupedMap.keySet().iterator();
            while (itr.hasNext())
                msBuyDataVector.addAll(groupedMap.get(itr.next()));
            
            // The first element of each group is its best offer. With the example above the best
            // list is [9.00 Used, 20.00 New].
            mBestBuyDataVector = new Vector<BuySellData>(1, 1);
            itr = groupedMap.keySet().iterator();
            while (itr.hasNext())
                mBestBuyDataVector.add(groupedMap.get(itr.next()).elementAt(0));
            
            // Re-sorted because the map's iteration order is not by price.
            if (msIsBuy)
                Collections.sort(mBestBuyDataVector, new BuyDataComparator());
            else
                Collections.sort(mBestBuyDataVector, new SellDataComparator());
        }
        else
        {
            // Local modes have no per-condition pick, so both views share one vector.
            mBestBuyDataVector = msBuyDataVector;
        }
            
        // Use the last school's latitude and longitude
        if (SharedData.msLocalOption == SharedData.LOCAL_OPTION_MY_SCHOOL && SharedData.msLastSchool != null)
        {
            // In a web-mode list with the my-school option, onResume creates no location manager,
            // so showCompare sends these school coordinates unchanged. When a manager exists,
            // showCompare replaces them with a fix.
            mCurrLatitude = SharedData.msLastSchool.mLat;
            mCurrLongitude = SharedData.msLastSchool.mLong;
        }
        
        // Builds an HTML body from whichever list is currently displayed and hands it to a send
        // chooser.
        TextView txtEmail = (TextView) findViewById(R.id.txtEmail);
        txtEmail.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                String body = "";
                Vector<BuySellData> books;

                if (mIsShowAllPrices)
                    books = msBuyDataVector;
                else
                    books = mBestBuyDataVector;

                // Example web row: a bullet with the merchant name linked to mLink, then
                // "Condition : Used", then "$" and the formatted total, then a blank line. Local
                // rows show the store name and miles, and libraries show Free instead of a price.
                for (int i = 0; i < books.size(); i++)
                {
                    BuySellData currData = books.elementAt(i);
                    if(msLocalMode == SharedData.LOCAL_LOCATION)
                    {
                        body += "&#8226<a href='" + currData.mLink + "'>" + currData.mStoreName + "</a>";
                        body += "<br/> " + currData.mStoreMiles + " miles";
                        body += "<br/> $" + Utils.FormatPriceString(currData.mTotalPrice) + "(" + currData.mConditionText + ")";
                    }
                    else if(msLocalMode == SharedData.LOCAL_LIBRARY)
                    {
                        body += "&#8226<a href='" + currData.mLink + "'>" + currData.mStoreName + "</a>";
                        body += "<br/> " + currData.mStoreMiles + " miles";
                        body += "<br/> Free" + " (" + currData.mConditionText + ")";
                    }
                    else
                    {
                        body += "&#8226<a href='" + currData.mLink + "'>" + currData.mMerchantName + "</a>";
                        body += "<br/> Condition : " + currData.mConditionText;
                        body += "<br/>$" + Utils.FormatPriceString(currData.mTotalPrice);
                    }
                    body += "<br/><br/>";
                }
                body += "</ul>";
                body += "</body>";
                String subject;
                
                
                if (msIsBuy)
                    subject = "Cheap-Textbooks Price Comparison Results for " + msBookInfoData.mTitle;
                else
                    subject = "Cheap-Textbooks Sell Book Results for " + msBookInfoData.mTitle;

                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                // Html.fromHtml turns the markup into styled text, so the links survive in
                // EXTRA_TEXT.
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));

                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });

        // The first draw happens only after sorting, grouping and button setup are done.
        RefreshLayout();
    }
    
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // A sell list with the current location option needs a fix for Compare Prices.
        if(msLocalMode != SharedData.LOCAL_WEB || SharedData.msLocalOption == SharedData.LOCAL_OPTION_CURRENT_LOCATION)
        {
            // A new manager is made on each resume, and onPause unregisters it and clears the
            // field. Code that uses it between pause and resume sees null.
            mMyLocationManager = new MyLocationManager(this);
            mMyLocationManager.RegisterLocationUpdates();
        }
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // The null check covers the modes in which onResume created no manager.
        if(mMyLocationManager != null)
        {
            mMyLocationManager.UnregisterLocationUpdates();
            mMyLocationManager = null;
        }
    }
    
    /**
     * Rebuilds the whole content area on every call, so toggling views discards and re-inflates
     * every row. It touches views, so it must run on the UI thread.
     */
    void RefreshLayout()
    {
        Log.d(TAG, "RefreshLayout enter");

        mLlContentRoot.removeAllViews();
        
        // Both buttons are reset to off first; only the button for the view being drawn is then
        // switched on.
        mBtnBestPrices.setBackgroundResource(R.drawable.best_prices_off);
        mBtnAllPrices.setBackgroundResource(R.drawable.all_prices_off);

        if (mIsShowAllPrices)
        {
            fillContentAllPrices(msBuyDataVector);
            mBtnAllPrices.setBackgroundResource(R.drawable.all_prices_on);
        }
        else
        {
            fillContentBestPrices(mBestBuyDataVector);
            mBtnBestPrices.setBackgroundResource(R.drawable.best_prices_on);
        }
            

        Log.d(TAG, "RefreshLayout exit");
    }

    /**
     * Draws one header bar followed by one row per offer. In local modes the header columns are
     * relabeled, the first column is widened and the fourth is hidden, matching the row layout
     * used by getLayoutData.
     */
    void fillContentBestPrices(Vector<BuySellData> data)
    {
        View bar = mInflater.inflate(R.layout.buy_sell_bar_title, null);
        mLlContentRoot.addView(bar);
        TextView txt1 =  (TextView) bar.findViewById(R.id.txt1);
        LinearLayout llText1 = (LinearLayout) bar.findViewById(R.id.llText1);
        TextView txt2 =  (TextView) bar.findViewById(R.id.txt2);
        TextView txt3 =  (TextView) bar.findViewById(R.id.txt3);
        TextView txt4 =  (TextView) bar.findViewById(R.id.txt4);
        
        if(msLocalMode == SharedData.LOCAL_LOCATION)
        {
            txt1.setText("BookStore");
            txt2.setText("Distance");
            txt3.setText("Price");
            ((LinearLayout.LayoutParams)llText1.getLayoutParams()).weight = 2;
            txt4.setVisibility(View.GONE);
        }
        else if(msLocalMode == SharedData.LOCAL_LIBRARY)
        {
            txt1.setText("Library");
            txt2.setText("Distance");
            txt3.setText("Price");
            ((LinearLayout.LayoutParams)llText1.getLayoutParams()).weight = 2;
            txt4.setVisibility(View.GONE);
        }
        
        // Rows are added in vector order, so the on-screen order is the sorted best-first order.
        for (int i = 0; i < data.size(); i++)
        {
            mLlContentRoot.addView(getLayoutData(data.elementAt(i)));
        }
    }

    /**
     * Adds a condition title and a header bar each time the condition id differs from the previous
     * row's. Because the offers were regrouped in onCreate, each condition gets exactly one
     * header. Only web mode reaches this, so the bar keeps its layout labels.
     */
    void fillContentAllPrices(Vector<BuySellData> data)
    {
        String lastId = "";
        for (int i = 0; i < data.size(); i++)
        {
            if (!data.elementAt(i).mConditionId.equals(lastId))
            {
                TextView txtTitle = (TextView) mInflater.inflate(R.layout.buy_sell_condition_title, null);
                txtTitle.setText(data.elementAt(i).mConditionText);

                mLlContentRoot.addView(txtTitle);
                View bar = mInflater.inflate(R.layout.buy_sell_bar_title, null);
                mLlContentRoot.addView(bar);

                // Remembering the last id is what turns contiguous runs into single headers;
                // ungrouped input would repeat headers.
                lastId = data.elementAt(i).mConditionId;
            }
            mLlContentRoot.addView(getLayoutData(data.elementAt(i)));
        }
    }
    
    
    /**
     * Inflates one offer row. The row is tagged with its data so the shared click listener can
     * find the offer; the details button opens the offer link directly.
     */
    LinearLayout getLayoutData(BuySellData currData)
    {
        LinearLayout llContent = (LinearLayout) mInflater.inflate(R.layout.buyer_seller_list_adapter, null);
        
        llContent.setBackgroundResource(R.drawable.listitem_bg_selector);
        // mOnClickListener reads this tag back to know which offer was tapped.
        llContent.setTag(currData);
        llContent.setOnClickListener(mOnClickListener);

        ImageView imgIcon = (ImageView) llContent.findViewById(R.id.ivIcon);
        TextView txtCondition = (TextView) llContent.findViewById(R.id.txtCondition);
        TextView txtPrice = (TextView) llContent.findViewById(R.id.txtPrice);
        TextView txtMerchantName = (TextView) llContent.findViewById(R.id.txtMerchantName);
        TextView txtCondition2 = (TextView) llContent.findViewById(R.id.txtCondition2);
        LinearLayout llDetails = (LinearLayout) llContent.findViewById(R.id.llDetails);
        LinearLayout llMerchant = (LinearLayout) llContent.findViewById(R.id.llMerchant);
        LinearLayout llRoot = (LinearLayout) llContent.findViewById(R.id.llRoot);
        Button btnDetails = (Button) llContent.findViewById(R.id.btnDetails);

        btnDetails.setBackgroundResource(msIsBuy ? R.drawable.buyhere : R.drawable.sellhere);
        // The offer link travels as the intent action, with the book title as an extra.
        btnDetails.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(BuySellList.this, WebViewer.class);
                intent.setAction(currData.mLink);
                intent.putExtra("title", msBookInfoData.mTitle);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // new Integer and Integer.parseInt both parse mMerchantId as a decimal number, so a
        // non-numeric id throws NumberFormatException here.
        Bitmap bmp = mMerchantLogo.get(new Integer(currData.mMerchantId));
        if (bmp == null)
        {
            bmp = Utils.GetMerchantLogo(mContext, Integer.parseInt(currData.mMerchantId));
            if (bmp != null)
                mMerchantLogo.put(new Integer(currData.mMerchantId), bmp);
        }

        // A logo replaces the merchant name; without one the name text is shown instead.
        if (bmp != null)
        {
            imgIcon.setImageBitmap(bmp);
            txtMerchantName.setVisibility(View.GONE);
            imgIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            txtMerchantName.setText(currData.mMerchantName);
            txtMerchantName.setVisibility(View.VISIBLE);
            imgIcon.setVisibility(View.GONE);
        }
        
        // The store name is written to txtMerchantName even when a logo hid that view above, so
        // with a logo the name stays hidden. llDetails is hidden, so in local modes the row tap
        // and its options dialog are the way to act on an offer.
        if(msLocalMode == SharedData.LOCAL_LOCATION)
        {
            txtMerchantName.setText(currData.mStoreName);
            txtCondition2.setText("("+currData.mConditionText + ")");
            txtCondition.setText(currData.mStoreMiles + " miles");
            txtPrice.setText("$" + Utils.FormatPriceString(currData.mTotalPrice));
            ((LinearLayout.LayoutParams)llMerchant.getLayoutParams()).weight = 2;
            txtCondition2.setVisibility(View.VISIBLE);
            llDetails.setVisibility(View.GONE);
            
        }
        else if(msLocalMode == SharedData.LOCAL_LIBRARY)
        {
            txtMerchantName.setText(currData.mStoreName);
            txtCondition2.setText("("+currData.mConditionText + ")");
            txtCondition.setText(currData.mStoreMiles + " miles");
            // Library entries always show Free, whatever mTotalPrice holds.
            txtPrice.setText("Free");
            ((LinearLayout.LayoutParams)llMerchant.getLayoutParams()).weight = 2;
            txtCondition2.setVisibility(View.VISIBLE);
            llDetails.setVisibility(View.GONE);
        }
        else
        {
            // Web rows get a fixed height of 50 in raw pixels, not density-independent units.
            txtCondition.setText(currData.mConditionText);
            txtPrice.setText("$" + Utils.FormatPriceString(currData.mTotalPrice));
            ((LinearLayout.LayoutParams)llRoot.getLayoutParams()).height = 50;
        }

        return llContent;
    }

    /**
     * Web mode opens the offer details screen directly; local modes offer call, visit, details,
     * directions and email choices instead.
     */
    private OnClickListener mOnClickListener = new OnClickListener()
    {
        public void onClick(View v)
        {
            BuySellData data = (BuySellData) v.getTag();
            
            if(msLocalMode == SharedData.LOCAL_WEB)
            {
                // BuySellDetails takes its data through a static setter, which must run before
                // startActivity.
                BuySellDetails.SetData(msIsBuy, data, msBookInfoData, msLocalMode);
                Intent intent = new Intent(BuySellList.this, BuySellDetails.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            else
            {
                showOptionsDialog(data);
            }
        }
    };

    /**
     * Labels reflect the database state when the dialog opens, and each choice checks the database
     * again when tapped.
     */
    private void ShowBuyOptions()
    {
        String wishlist;
        if (mDatabase.IsWishlistExist(msBookInfoData.mIsbn10))
            wishlist = "Remove from My Wishlist";
        else
            wishlist = "Add to My Wishlist";

        String collection;
        if (mDatabase.IsCollectionExist(msBookInfoData.mIsbn10))
            collection = "Remove from My Collection";
        else
            collection = "Add to My Collection";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Item 3, Cancel, has no branch; tapping it only closes the dialog.
        builder.setItems(new CharSequence[] { wishlist, collection, "Email Offer to Friend", "Cancel" },
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == 0)
                        {
                            // Checking again at click time keeps the toggle correct even if the
                            // state changed while the dialog was open.
                            if (!mDatabase.IsWishlistExist(msBookInfoData.mIsbn10))
                            {
                                MyWishlistData wishlist = new MyWishlistData();
                                wishlist.mAuthor = msBookInfoData.mAuthor;
                                wishlist.mImage = msBookInfoData.mImage;
                                wishlist.mIsbn10 = msBookInfoData.mIsbn10;
                                wishlist.mTitle = msBookInfoData.mTitle;

                                mDatabase.InsertNewWishlist(wishlist);
                                ShowSimpleDialog(getString(R.string.app_name), "'" + msBookInfoData.mTitle
                                        + "' has been successfully added to your wishlist");
                            }
                            else
                            {
                                mDatabase.DeleteWishlist(msBookInfoData.mIsbn10);
                                ShowSimpleDialog(getString(R.string.app_name), "'" + msBookInfoData.mTitle
                                        + "' has been successfully removed to your wishlist");
                            }
                        }
                        else if (which == 1)
                        {
                            if (!mDatabase.IsCollectionExist(msBookInfoData.mIsbn10))
                            {
                                MyCollectionData collection = new MyCollectionData();
                                collection.mAuthor = msBookInfoData.mAuthor;
                                collection.mImage = msBookInfoData.mImage;
                                collection.mIsbn10 = msBookInfoData.mIsbn10;
                                collection.mTitle = msBookInfoData.mTitle;

                                mDatabase.InsertNewCollection(collection);
                                ShowSimpleDialog(getString(R.string.app_name), "'" + msBookInfoData.mTitle
                                        + "' has been successfully added to your collection");
                            }
                            else
                            {
                                mDatabase.DeleteCollection(msBookInfoData.mIsbn10);
                                ShowSimpleDialog(getString(R.string.app_name), "'" + msBookInfoData.mTitle
                                        + "' has been successfully removed to your collection");
                            }
                        }
                        else if (which == 2)
                        {
                            // Send Email

                            try
                            {
                                // Emails whichever list is displayed; an IOException is reported
                                // in a toast and the screen stays as it is.
                                Utils.SendEmail(BuySellList.this, msBookInfoData.mTitle, mIsShowAllPrices ? msBuyDataVector : mBestBuyDataVector);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                Toast.makeText(BuySellList.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
        builder.show();
    }
    
    /**
     * Builds a store or library menu whose first item, Call, exists only when the entry has a
     * phone number.
     */
    private void showOptionsDialog(BuySellData buySellData)
    {
        CharSequence[] options;
        // mStorePhone must not be null; an empty string counts as no phone.
        boolean hasPhone = (buySellData.mStorePhone.length() > 0) ? true : false;
        
        
        if(msLocalMode == SharedData.LOCAL_LOCATION)
        {
            if (hasPhone)
            {
                options = new CharSequence[]{"Call Bookstore", "Visit Bookstore", "View Details", "Get Directions", "Email Friend"};
            }
            else
            {
                options = new CharSequence[]{"Visit Bookstore", "View Details", "Get Directions", "Email Friend"};
            }
        }
        else
        {
            if (hasPhone)
            {
                options = new CharSequence[]{"Call Library", "Visit Library", "View Details", "Get Directions", "Email Friend"};
            }
            else
            {
                options = new CharSequence[]{"Visit Library", "View Details", "Get Directions", "Email Friend"};
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(options, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // without a phone the call option is missing, so shift the index
                if(!hasPhone)
                {
                    // Shifts the tapped index onto the five-item layout. Example: without a phone,
                    // Get Directions sits at index 2 and becomes 3, which selects the directions
                    // branch.
                    which++;
                }
                
                if(which == 0)
                {
                    //call book number
                    if (buySellData.mStorePhone.length() > 0)
                    {
                        Intent dialIntent = new Intent(
                                android.content.Intent.ACTION_DIAL,
                                Uri.parse("tel:" + buySellData.mStorePhone));
                        startActivity(dialIntent);
                    }
                    else
                    {
                        if(msLocalMode == SharedData.LOCAL_LOCATION)
                        {
                            ShowSimpleDialog("Call Bookstore", "The bookstore doesn't have a call number");
                        }
                        else
                        {
                            ShowSimpleDialog("Call Library", "The library doesn't have a call number");
                        }
                    }
                }
                else if(which == 1)
                {
                    //goto URL
                    Intent intent = new Intent(BuySellList.this, WebViewer.class);
                    // The store link is carried as the intent action, as in the row's details
                    // button.
                    intent.setAction(buySellData.mLink);
                    intent.putExtra("title", msBookInfoData.mTitle);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                else if(which == 2)
                {
                    //goto details
                    BuySellDetails.SetData(msIsBuy, buySellData, msBookInfoData, msLocalMode);
                    Intent intent = new Intent(BuySellList.this, BuySellDetails.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                else if(which == 3)
                {
                    //goto directions
                    if(buySellData.mStoreLat.length() > 0 && buySellData.mStoreLon.length() > 0)
                    {
                        double latitude = Double.parseDouble(buySellData.mStoreLat);
                        double longitude = Double.parseDouble(buySellData.mStoreLon);
                        
                        // mMyLocationManager is created in onResume whenever msLocalMode is not
                        // 0; this dialog is only reached in local modes, where it is set while the
                        // activity is resumed. Falls back to the network provider's last fix when
                        // the manager has none.
                        Location myLocation = mMyLocationManager.GetLastLocation();
                        if (myLocation == null)
                            myLocation = ((LocationManager)getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        
                        // Opens a maps directions URL whose start point is the user's fix and
                        // whose destination is the store.
                        if(myLocation != null)
                        {
                            Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, 
                                    Uri.parse("http://maps.google.com/maps?f=d&saddr=" + myLocation.getLatitude() + "," + myLocation.getLongitude() +
                                             "&daddr=" + latitude + "," + longitude));
                            startActivity(mapIntent);
                        }
                        else
                        {
                            ShowSimpleDialog(getString(R.string.app_name), "Cannot get your location. Please try again");
                        }
                    }
                    else
                    {
                        if(msLocalMode == SharedData.LOCAL_LOCATION)
                        {
                            ShowSimpleDialog(getString(R.string.app_name), "The bookstore doesn't have location information.");
                        }
                        else
                        {
                            ShowSimpleDialog(getString(R.string.app_name), "The library doesn't have location information.");
                        }
                    }
                }
                else if(which == 4)
                {
                    // Emails this single store entry, unlike the list-wide Utils.SendEmail used by
                    // ShowBuyOptions.
                    Utils.sendEmail(BuySellList.this, msBookInfoData, msLocalMode, buySellData);
                }
            }
        });
        builder.show();
    }

    @Override
    public int getLayoutXML()
    {
        return R.layout.buy_sell_layout;
    }

    // ------------------------------------------------------------------------
    // Menu Options

    private final int MENU_SEARCH = Menu.FIRST;
    /**
     * Ids are consecutive offsets from Menu.FIRST, so they never collide with each other.
     */
    private final int MENU_DETAILS = Menu.FIRST + 1;
    private final int MENU_COMPARE_SELL = Menu.FIRST + 2;
    private final int MENU_WISHLIST = Menu.FIRST + 3;
    private final int MENU_SCAN = Menu.FIRST + 4;

    @Override
    public boolean onPrepareOptionsMenu(Menu me)
    {
        // The menu is cleared and rebuilt each time it is shown, so the compare or sell label
        // follows msIsBuy.
        me.clear();
        me.add(0, MENU_SEARCH, 0, "Search");
        me.add(0, MENU_DETAILS, 0, "Details");
        // A sell list offers a buy comparison, and a buy list offers selling the same book.
        if (!msIsBuy)
            me.add(0, MENU_COMPARE_SELL, 0, "Compare Prices");
        else
            me.add(0, MENU_COMPARE_SELL, 0, "Sell It");
        me.add(0, MENU_SCAN, 0, "Scan Book");

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        super.onMenuItemSelected(featureId, item);

        switch (item.getItemId())
        {
        case MENU_SEARCH:
        {
            Intent intent = new Intent(mContext, SearchLayout.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mActivity.startActivity(intent);
            break;
        }
        case MENU_DETAILS:
        {
            GotoBookDetails(msBookInfoData);
            break;
        }
        case MENU_COMPARE_SELL:
            // The action matches the label added in onPrepareOptionsMenu: a buy query from a sell
            // list, a sell query from a buy list.
            if (!msIsBuy)
                showCompare();
            else
                showSellIt();
            break;
        case MENU_WISHLIST:
        {
            addRemoveWishlist();
            break;
        }
        case MENU_SCAN:
        {
            Scan.setResult(false);
            Intent intent = new Intent(mContext, Scan.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mActivity.startActivity(intent);
            break;
        }
        }
        return true;
    }
    
    private void GotoBookDetails(BookInfoData book)
    {
        BookDetails.SetBookInfoData(book);
        Intent intent = new Intent(this, BookDetails.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mActivity.startActivity(intent);
    }
    
    /**
     * Toggles the book in the wishlist like ShowBuyOptions item 0, but confirms with a dialog that
     * can open the wishlist.
     */
    private void addRemoveWishlist()
    {
        if(!mDatabase.IsWishlistExist(msBookInfoData.mIsbn10))
        {
            MyWishlistData wishlist = new MyWishlistData();
            wishlist.mAuthor = msBookInfoData.mAuthor;
            wishlist.mImage = msBookInfoData.mImage;
            wishlist.mIsbn10 = msBookInfoData.mIsbn10;
            wishlist.mTitle = msBookInfoData.mTitle;
            
            mDatabase.InsertNewWishlist(wishlist);
            wishListDialog(getString(R.string.app_name), "'" + msBookInfoData.mTitle + "' has been successfully added to your wishlist");
        }
        else
        {
            mDatabase.DeleteWishlist(msBookInfoData.mIsbn10);
            wishListDialog(getString(R.string.app_name), "'" + msBookInfoData.mTitle + "' has been successfully removed to your wishlist");
        }
    }
    
    private void wishListDialog(String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        // Reads the wishlist fresh when tapped. An empty list shows a toast; otherwise the entries
        // are converted to BookInfoData and shown in BookList.
        builder.setNeutralButton("View Wishlist", new DialogInterface.OnClickListener()
        {
            
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
             // View myWishlist
                Vector<MyWishlistData> myCollection = Database.GetDatabase(mContext).FetchMyWishlist();
                if (myCollection.size() <= 0)
                    Toast.makeText(mContext, "You don't have a wishlist", Toast.LENGTH_LONG).show();
                else
                {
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
    
    private double mCurrLatitude;
    private double mCurrLongitude;

    /**
     * Sets mSelectedLocal first so mHandler knows whether results go to a new list or to
     * ChooseBuyOption. Local queries need coordinates; web queries do not.
     */
    private void showCompare()
    {
        if (SharedData.msLocalOption != SharedData.LOCAL_OPTION_NOT_INCLUDED)
        {
            mSelectedLocal = SharedData.LOCAL_LOCATION;
            boolean isSuccess = true;
            // The zip-code option or a missing manager skips the fix, so the query uses the
            // coordinates already stored in the fields.
            if (SharedData.msLocalOption != SharedData.LOCAL_OPTION_ZIP_CODE && mMyLocationManager != null)
            {
                Location loc = mMyLocationManager.GetLastLocation();
                if (loc == null)
                    loc = ((LocationManager)getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (loc != null)
                {
                    mCurrLatitude = loc.getLatitude();
                    mCurrLongitude = loc.getLongitude();
                }
                else
                {
                    // Without a location no query is started and no wait indicator is shown.
                    isSuccess = false;
                    ShowSimpleDialog("Error", "Sorry, failed to get your location. Please try again");
                }
            }

            if (isSuccess)
            {
                // The wait indicator is shown before the thread starts; mHandler hides it on every
                // result or error message.
                showWait();
                new BuyQueryThread(BuySellList.this, msBookInfoData, mCurrLatitude, mCurrLongitude).start();
            }
        }
        else
        {
            mSelectedLocal = SharedData.LOCAL_WEB;
            showWait();
            new BuyQueryThread(BuySellList.this, msBookInfoData).start();
        }
    }

    private void showSellIt()
    {
        // Sell queries are always web queries, so mHandler reopens this list rather than
        // ChooseBuyOption.
        mSelectedLocal = SharedData.LOCAL_WEB;
        showWait();
        new SellQueryThread(BuySellList.this, msBookInfoData).start();
    }

    /**
     * Message codes sent by the thread callbacks and dispatched in mHandler.
     */
    private final int SEARCH_BUY = 1;
    private final int SEARCH_SELL = 2;
    private final int SEARCH_ERROR = -1;
    
    /**
     * Created with the no-argument constructor while the activity is built, so messages are
     * handled on that thread's looper, the UI thread. This lets worker callbacks trigger view
     * changes.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            
            hideWait();
            
            switch (msg.what)
            {
            case SEARCH_BUY:
                // This activity finishes and a fresh instance or another screen is started. The
                // statics are overwritten first, so the new instance's onCreate reads the new
                // results.
                finish();
                if (mSelectedLocal == SharedData.LOCAL_WEB)
                {
                    // Keeps the current msLocalMode and coordinates, but marks the new list as a
                    // buy list.
                    SetBuySellData(true, msBookInfoData, mBuySellDataVector,msLocalMode, msLatitude, msLongitude);
                    Intent intent = new Intent(BuySellList.this, BuySellList.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mActivity.startActivity(intent);
                }
                else
                {
                    ChooseBuyOption.SetData(msBookInfoData, mBuySellDataVector, mCurrLatitude, mCurrLongitude);
                    Intent intent = new Intent(BuySellList.this, ChooseBuyOption.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mActivity.startActivity(intent);
                }
                break;
            case SEARCH_SELL:
                finish();
                // Sell results are always shown in web mode.
                SetBuySellData(false, msBookInfoData, mBuySellDataVector, SharedData.LOCAL_WEB, msLatitude, msLongitude);
                Intent intent = new Intent(BuySellList.this, BuySellList.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mActivity.startActivity(intent);
                break;
            case SEARCH_ERROR:
                // On error the current list stays open and only the message from the thread is
                // shown.
                Toast.makeText(BuySellList.this, (String) msg.obj, Toast.LENGTH_LONG).show();
                break;
            }
        }
    };

    @Override
    public void OnBuyThreadDataReturned(Vector<BuySellData> data)
    {
        // The vector is stored before the message is posted, so the handler sees it when it runs.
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
        // Same hand-off as the buy callback, routed to the sell case.
        mBuySellDataVector = data;
        mHandler.sendMessage(mHandler.obtainMessage(SEARCH_SELL, ""));
    }

    @Override
    public void OnSellThreadErrorReturned(String message)
    {
        mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, message));
    }

    // ------------------------------------------------------------------------
    // BuyDataComparator orders by total price, the smallest at the
    // beginning of the list.

    class BuyDataComparator implements Comparator
    {
        /**
         * The raw Comparator needs casts; every sort in this class passes a Vector of BuySellData.
         */
        public int compare(Object e1, Object e2)
        {
            BuySellData le1 = (BuySellData) e1;
            BuySellData le2 = (BuySellData) e2;

            // Equal prices compare as 0. mTotalPrice must parse as a float, otherwise
            // Collections.sort throws NumberFormatException.
            return Float.compare(Float.parseFloat(le1.mTotalPrice), Float.parseFloat(le2.mTotalPrice));
        }
    }
    
    /**
     * Orders by distance, nearest first; mStoreMiles must parse as a float or sorting throws
     * NumberFormatException. Equal distances compare as 0.
     */
    class LocationDataComparator implements Comparator
    {
        public int compare(Object e1, Object e2)
        {
            BuySellData le1 = (BuySellData) e1;
            BuySellData le2 = (BuySellData) e2;

            return Float.compare(Float.parseFloat(le1.mStoreMiles), Float.parseFloat(le2.mStoreMiles));
        }
    }

    // ------------------------------------------------------------------------
    // SellDataComparator orders by total price, the biggest at the
    // beginning of the list.

    class SellDataComparator implements Comparator
    {
        public int compare(Object e1, Object e2)
        {
            BuySellData le1 = (BuySellData) e1;
            BuySellData le2 = (BuySellData) e2;

            // Operands are swapped against BuyDataComparator so the highest price sorts first;
            // ties return 0 and a non-numeric price throws.
            return Float.compare(Float.parseFloat(le2.mTotalPrice), Float.parseFloat(le1.mTotalPrice));
        }
    }
}
