/*
 * Collects a book title, author, keywords and ISBN from a form and starts one of two background
 * queries. A non-empty ISBN field starts an ISBN lookup; otherwise a title, author and keyword
 * search starts for page "1". The worker threads answer through the two callback interfaces. These
 * store the results in mBookInfoDataVector and mTotalPages, then post a message to mHandler so the
 * result is dealt with on the UI thread. There the wait indicator is hidden, and the results are
 * either handed to BookList through its static setters before it is started, or the error text is
 * shown in a toast.
 */
package com.daltevia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.daltevia.data.BookInfoData;
import com.daltevia.data.MyWishlistData;
import com.daltevia.thread.AdvancedSearchQueryThread;
import com.daltevia.thread.BookInfoQueryThread;

import java.util.Vector;

public class AdvancedSearch extends BaseActivity 
								implements AdvancedSearchQueryThread.AdvancedSearchThreadInterface, BookInfoQueryThread.BookInfoThreadInterface {
	
	/**
	 * Message codes for mHandler's what field; each callback picks one and handleMessage switches
	 * on it.
	 */
	private final int SEARCH_ISBN = 1;
	private final int SEARCH_ADVANCED = 2;			
	private final int SEARCH_ERROR = -1;
	
	EditText etBookName;
	EditText etAuthorName;
	EditText etKeywords;
	EditText etISBN;

	/**
	 * Page count reported by the last finished query, passed on unchanged to BookList.
	 */
	private int mTotalPages;

	/**
	 * Menu ids count up from Menu.FIRST, but items are added in a different order, so Info is
	 * shown last although its id is FIRST + 4.
	 */
	private final int MENU_SEARCH = Menu.FIRST;
	private final int MENU_TOP_TITLES = Menu.FIRST + 1;
	private final int MENU_AWARDS = Menu.FIRST + 2;
	private final int MENU_MY_BOOKBAG = Menu.FIRST + 3;
	private final int MENU_INFO = Menu.FIRST + 4;
	private final int MENU_SCAN = Menu.FIRST + 5;
	private final int MENU_SCAN_HISTORY = Menu.FIRST + 6;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		etBookName = (EditText) findViewById(R.id.etBookName);
		// All four fields share one key listener, so Enter in any of them starts the same search.
		etBookName.setOnKeyListener(mOnKeyListener);
		
		etAuthorName = (EditText) findViewById(R.id.etAuthorName);
		etAuthorName.setOnKeyListener(mOnKeyListener);
		
		etKeywords = (EditText) findViewById(R.id.etKeywords);
		etKeywords.setOnKeyListener(mOnKeyListener);
		
		etISBN = (EditText) findViewById(R.id.etISBN);
		etISBN.setOnKeyListener(mOnKeyListener);
		
		// Search button
		Button btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DoSearch();
			}
		});
		
		// Scan ISBN Button
		Button btnScanISBN = (Button) findViewById(R.id.btnScanISBN);
		btnScanISBN.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Scan.setResult(false);
				Intent intent = new Intent(AdvancedSearch.this, Scan.class);
				// CLEAR_TOP finishes any activities above an existing Scan instead of stacking a
				// second copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		// Back Button
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	/**
	 * The ISBN field takes priority: any text there, even a single space since nothing is trimmed,
	 * ignores the other three fields. With every field empty, the keyword search still runs with
	 * three empty strings.
	 */
	private void DoSearch() {
		if(etISBN.getText().toString().length() > 0) {
			showWait();
			// The wait indicator is shown before the thread starts so the handler's hideWait
			// always has something to hide.
			new BookInfoQueryThread(AdvancedSearch.this, etISBN.getText().toString()).start();
		}
		else {
			showWait();
			new AdvancedSearchQueryThread(this, etAuthorName.getText().toString(),
												etBookName.getText().toString(),
												etKeywords.getText().toString(),  "1").start();
		}
	}
	
	// Catches the ENTER key press
	View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {
        // Both the key-down and key-up of Enter are consumed, but only key-up searches, so one
        // press gives exactly one search. Returning true keeps the EditText from also handling
        // Enter itself, while other keys return false and behave normally.
        public boolean onKey(View v, int keyCode, KeyEvent event) {
       		if ((keyCode == KeyEvent.KEYCODE_ENTER) ) {
       			if(event.getAction() == KeyEvent.ACTION_UP)
       				DoSearch();
           		return true;
           	}
        	return false;
        }
	};
	
	@Override
	public int getLayoutXML() {
		return R.layout.advanced_search;
	}

	
	
	
	
	
	//	--------------------------	
	//	VIEW UPDATE
	//	--------------------------	
	private Vector<BookInfoData> mBookInfoDataVector;
	
	/**
	 * hideWait runs first for every message, so the indicator is cleared on success, on error and
	 * on any unknown code.
	 */
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        	
        	hideWait();
            switch (msg.what) {
        		case SEARCH_ADVANCED: {
        			// The field texts are read when the message is handled, not when the search
        			// began, so edits made while waiting reach BookList.
        			BookList.SetAdvancedData(mBookInfoDataVector, mTotalPages, 									
									etKeywords.getText().toString(),													
									etAuthorName.getText().toString(),
									etBookName.getText().toString(),
									"Adv.Search");
        			
        			Intent intent = new Intent(AdvancedSearch.this, BookList.class);
    				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				mActivity.startActivity(intent);
        			break;
        		}
                case SEARCH_ISBN: {
					BookList.SetData(mBookInfoDataVector, mTotalPages, true, "", null, "Search", false);
					Intent intent = new Intent(AdvancedSearch.this, BookList.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				mActivity.startActivity(intent);
                	break;
                }
                case SEARCH_ERROR:
                	// msg.obj carries the error string passed by the error callbacks; the success
                	// messages carry an unused empty string.
                	Toast.makeText(AdvancedSearch.this, (String)msg.obj, Toast.LENGTH_LONG).show();
                	break;
            }
        }
    };
	
	// AdvancedSearchThreadInterface methods
	public void OnAdvancedSearchThreadDataReturned(Vector<BookInfoData> data,int totalPages) {
		// Results are stored before the message is sent so the handler can read them. A later
		// search finishing before that message is handled would overwrite them.
		mBookInfoDataVector = data;
    	mTotalPages = totalPages;
    	
		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ADVANCED, ""));
	}

	@Override
	public void OnAdvancedSearchThreadErrorReturned(String message) {
		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, message));
	}
	
	// BookInfoThreadInterface methods
	public void OnBookInfoThreadDataReturned(BookInfoData data, int totalPage) {
		// The single ISBN result is wrapped in a one-element Vector (capacity 1, growing by 1) so
		// BookList gets the same type as from the keyword path.
		mBookInfoDataVector = new Vector<BookInfoData>(1,1);
		mBookInfoDataVector.add(data);
    	mTotalPages = totalPage;
    	
		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ISBN, ""));
	}

	@Override
	public void OnBookInfoThreadErrorReturned(String message) {
		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, message));
	}
	
	
	
	//	--------------------------	
	//	FOR OPTIONS MENU
	//	--------------------------	
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// add menu items here
		menu.add(0, MENU_SEARCH, 0, "Search").setIcon(android.R.drawable.ic_menu_search);
		menu.add(0, MENU_TOP_TITLES, 0, "Top Titles");
		menu.add(0, MENU_AWARDS, 0, "Awards");
		menu.add(0, MENU_MY_BOOKBAG, 0, "My Book Bag");
		menu.add(0, MENU_SCAN, 0, "Scan Book").setIcon(R.drawable.scan_ico);
		menu.add(0, MENU_SCAN_HISTORY, 0, "Scan History").setIcon(android.R.drawable.ic_menu_agenda);
		menu.add(0, MENU_INFO, 0, "Info").setIcon(android.R.drawable.ic_menu_info_details);
		
		
		// Returning true lets the menu be shown.
		return true;
	}
	
	/**
	 * Returns true for every item.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		Intent intent;
		switch (item.getItemId()) {
			case MENU_SEARCH:
				intent = new Intent(mContext, SearchLayout.class);
    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			mActivity.startActivity(intent);
        		break;
			
			case MENU_TOP_TITLES:
				intent = new Intent(mContext, TopTitles.class);
    			// Top Titles uses the task-reset flags rather than CLEAR_TOP, unlike the other
    			// menu targets.
    			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    			
    			mActivity.startActivity(intent);
        		break;
        		
			case MENU_AWARDS:
				intent = new Intent(mContext, Awards.class);
    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			mActivity.startActivity(intent);
        		break;

			case MENU_MY_BOOKBAG:
				// The wishlist is read from the database on the UI thread; an empty result shows a
				// toast and returns without opening anything.
				Vector<MyWishlistData> myCollection = Database.GetDatabase(this).FetchMyWishlist();
				
				if (myCollection.size() <= 0) {
					Toast.makeText(mContext, "You don't have a wishlist",Toast.LENGTH_LONG).show();
					return true;
				}
				
				// Wishlist entries are converted to BookInfoData so BookList can show them, with
				// the page count fixed at 1.
				Vector<BookInfoData> bookInfoDataVector = Utils.DuplicateWishlistAsBookInfoData(myCollection);
				
				BookList.SetData(bookInfoDataVector, 1, false, "Wishlist", null, null, false);
				intent = new Intent(this, BookList.class);
				intent.setAction("Wishlist");
    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			mActivity.startActivity(intent);
        		break;
        		
			case MENU_SCAN:
				Scan.setResult(false);
				intent = new Intent(mContext, Scan.class);
    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			mActivity.startActivity(intent);
        		break;

			case MENU_SCAN_HISTORY:
				intent = new Intent(mContext, ScanHistory.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActivity.startActivity(intent);
        		break;
        		
			case MENU_INFO:
				intent = new Intent(mContext, Info.class);
    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			mActivity.startActivity(intent);
        		break;
		}
		return true;
	}
}
