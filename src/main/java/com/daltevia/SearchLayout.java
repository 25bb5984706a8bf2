/*
 * Runs book searches from typed text, the search icon or speech recognition, and sends the results
 * to a list screen or an error dialog. Every search starts a SearchQueryThread for page "1". Its
 * callbacks, and those of BookInfoQueryThread, store results in mBookInfoDataVector and
 * mTotalPages and then post a message to mHandler. The handler hides the wait indicator and then
 * either hands the data to BookList through its static SetData before starting it, or shows the
 * message in a dialog. The options menu and several buttons open the app's other screens.
 */
package com.daltevia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltevia.data.BookInfoData;
import com.daltevia.data.MyWishlistData;
import com.daltevia.data.SharedData;
import com.daltevia.thread.BookInfoQueryThread;
import com.daltevia.thread.SearchQueryThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SearchLayout extends BaseActivity implements
		SearchQueryThread.SearchThreadInterface,
		BookInfoQueryThread.BookInfoThreadInterface {
	/**
	 * Request code passed to startActivityForResult for the speech recognizer; onActivityResult
	 * acts only on results that carry this code.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

	/**
	 * Written by the thread callbacks and read by mHandler for SEARCH_OK; each callback assigns
	 * these before sending its message, so the handler reads the latest result set.
	 */
	private Vector<BookInfoData> mBookInfoDataVector;
	private int mTotalPages;

	/**
	 * Message codes for mHandler: SEARCH_OK carries an empty string, and SEARCH_ERROR carries the
	 * text shown in the dialog.
	 */
	private final int SEARCH_OK = 1;
	private final int SEARCH_ERROR = 2;

	/**
	 * Item ids offset from Menu.FIRST; onMenuItemSelected switches on them, so each must stay
	 * distinct.
	 */
	private final int MENU_SEARCH = Menu.FIRST;
	private final int MENU_TOP_TITLES = Menu.FIRST + 1;
	private final int MENU_AWARDS = Menu.FIRST + 2;
	private final int MENU_MY_BOOKBAG = Menu.FIRST + 3;
	private final int MENU_INFO = Menu.FIRST + 4;
	private final int MENU_SCAN = Menu.FIRST + 5;
	private final int MENU_SCAN_HISTORY = Menu.FIRST + 6;
	private Database mDatabase;
	private EditText mEtSearchKeyword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The API key from string resources is put in a static shared field before any search
		// thread can start.
		SharedData.msApiKey = getString(R.string.api_key);
		mDatabase = Database.GetDatabase(this);

		mEtSearchKeyword = (EditText) findViewById(R.id.etSearchKeyword);
		mEtSearchKeyword.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean res = false;

				// Enter is consumed on both key down and key up, so the edit text never handles it
				// itself, but a search starts only on ACTION_UP, giving one query per press.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						showWait("Searching...");
						new SearchQueryThread(SearchLayout.this,
								mEtSearchKeyword.getText().toString(), "1")
								.start();
					}

					res = true;
				}

				return res;
			}
		});

		ImageView ivSearch = (ImageView) findViewById(R.id.ivSearch);
		ivSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWait("Searching...");
				new SearchQueryThread(SearchLayout.this, mEtSearchKeyword
						.getText().toString(), "1").start();
			}
		});

		Button btnAdvancedSearch = (Button) findViewById(R.id.btnAdvancedSearch);
		btnAdvancedSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SearchLayout.this,
						AdvancedSearch.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		ImageView btnScanISBN = (ImageView) findViewById(R.id.btnScanISBN);
		btnScanISBN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// As in the menu's Scan entry, Scan's static result is set to false before the
				// Scan screen opens.
				Scan.setResult(false);
				Intent intent = new Intent(SearchLayout.this, Scan.class);

				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		ImageView btnVoiceSearch = (ImageView) findViewById(R.id.btnVoiceSearch);

		View.OnClickListener voiceListener = new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(
						RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				// The free-form model lets the recognizer return arbitrary phrases rather than
				// short commands.
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
						RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				// Display an hint to the user about what he should say.
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
						"Speech recognition demo");
				startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
			}
		};
		btnVoiceSearch.setOnClickListener(voiceListener);

		// Check to see if a recognition activity is present
		PackageManager pm = getPackageManager();
		// Asks the package manager which activities handle the speech intent; with none, the voice
		// button is disabled and an explanation is shown instead.
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() == 0) {
			btnVoiceSearch.setEnabled(false);

			TextView txtVoiceSearchInfo = (TextView) findViewById(R.id.txtVoiceSearchInfo);
			txtVoiceSearchInfo.setText("Voice recognizer not present");
		}

		Button btnLocation = (Button) findViewById(R.id.btnLocation);
		btnLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SearchLayout.this,
						LocalOptions.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	@Override
	public int getLayoutXML() {
		// Layout resource for this screen, supplied through this override; the views looked up in
		// onCreate belong to it.
		return R.layout.search;
	}

	@Override
	public void OnSearchThreadDataReturned(Vector<BookInfoData> data,
			int totalPages) {
		// An empty result vector is reported as SEARCH_ERROR with fixed advice instead of opening
		// an empty list.
		mBookInfoDataVector = data;
		mTotalPages = totalPages;

		if (mBookInfoDataVector.size() > 0) {
			mHandler.sendMessage(mHandler.obtainMessage(SEARCH_OK, ""));
		} else {
			mHandler.sendMessage(mHandler
					.obtainMessage(
							SEARCH_ERROR,
							"No books match the criteria. Please revise it and try again"));
		}
	}

	@Override
	public void OnSearchThreadErrorReturned(String message) {
		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, message));
	}

	/**
	 * Built with the no-argument constructor while the activity is being constructed, so
	 * handleMessage runs on the UI thread's looper; results from the query threads reach the views
	 * only through it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The wait indicator is hidden for every message, success or error, before branching.
			hideWait();

			switch (msg.what) {
			case SEARCH_OK: {
				// Data is handed over statically before startActivity. The keyword is read from
				// the edit text at handling time, which for voice searches already holds the
				// chosen phrase.
				BookList.SetData(mBookInfoDataVector, mTotalPages, true,
						"Book Details", mEtSearchKeyword.getText().toString(),
						"Search", false);
				Intent intent = new Intent(SearchLayout.this, BookList.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActivity.startActivity(intent);
				break;
			}
			case SEARCH_ERROR:
				// Every sender passes a String as obj, which this cast relies on.
				ShowSimpleDialog(getString(R.string.app_name), (String) msg.obj);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * BookInfoThreadInterface methods
	 */
	@Override
	public void OnBookInfoThreadDataReturned(BookInfoData data, int totalPage) {
		// A single looked-up book is wrapped in a one-element vector (capacity 1, growing by 1)
		// with one page, so it reuses the SEARCH_OK path to BookList.
		mBookInfoDataVector = new Vector<BookInfoData>(1, 1);
		mBookInfoDataVector.add(data);
		mTotalPages = 1;
		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_OK, ""));
	}

	@Override
	public void OnBookInfoThreadErrorReturned(String message) {
		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, message));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_SEARCH, 0, "Search").setIcon(
				android.R.drawable.ic_menu_search);
		menu.add(0, MENU_TOP_TITLES, 0, "Top Titles");
		menu.add(0, MENU_AWARDS, 0, "Awards");
		menu.add(0, MENU_MY_BOOKBAG, 0, "My Book Bag");
		menu.add(0, MENU_SCAN, 0, "Scan Book").setIcon(R.drawable.scan_ico);
		menu.add(0, MENU_SCAN_HISTORY, 0, "Scan History").setIcon(
				android.R.drawable.ic_menu_agenda);
		menu.add(0, MENU_INFO, 0, "Info").setIcon(
				android.R.drawable.ic_menu_info_details);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);

		Intent intent;

		switch (item.getItemId()) {
		case MENU_SEARCH: {
			intent = new Intent(mContext, SearchLayout.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivity(intent);
			break;
		}

		case MENU_TOP_TITLES: {
			intent = new Intent(mContext, TopTitles.class);
			// Unlike the other entries, Top Titles uses task-reset flags instead of
			// FLAG_ACTIVITY_CLEAR_TOP.
			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
					| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			mActivity.startActivity(intent);
			break;
		}

		case MENU_AWARDS: {
			intent = new Intent(mContext, Awards.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivity(intent);
			break;
		}

		case MENU_MY_BOOKBAG: {
			// Wishlist rows are read from the database on each selection. An empty result only
			// shows a toast. Otherwise the rows are converted to BookInfoData and shown as a
			// one-page list, with null where the search path passes the keyword and "Search".
			Vector<MyWishlistData> myCollection = Database.GetDatabase(this)
					.FetchMyWishlist();
			if (myCollection.size() <= 0) {
				Toast.makeText(mContext, "You don't have a wishlist",
						Toast.LENGTH_LONG).show();
			} else {
				Vector<BookInfoData> bookInfoDataVector = Utils
						.DuplicateWishlistAsBookInfoData(myCollection);
				BookList.SetData(bookInfoDataVector, 1, false, "Wishlist", null,
						null, false);
				intent = new Intent(this, BookList.class);
				intent.setAction("Wishlist");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActivity.startActivity(intent);
			}
			break;
		}

		case MENU_INFO: {
			intent = new Intent(mContext, Info.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivity(intent);
			break;
		}

		case MENU_SCAN: {
			Scan.setResult(false);

			intent = new Intent(mContext, Scan.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivity(intent);
			break;
		}

		case MENU_SCAN_HISTORY: {
			intent = new Intent(mContext, ScanHistory.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivity(intent);
			break;
		}

		}

		// Every selection reports as handled, including ids not matched above.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		// Any other result, including a cancelled recognition, falls through to the superclass
		// call at the end.
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE
				&& resultCode == RESULT_OK) {
			// Fill the list view with the strings the recognizer thought it
			// could have heard
			ArrayList<String> matches = intent
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			// Zero matches show a retry dialog, exactly one is searched at once, and several are
			// offered in a chooser. For example, three phrases give a three-item list, and the
			// tapped index picks the text to search.
			if (matches.size() > 0) {
				if (matches.size() != 1) {
					// Copied into a final CharSequence array because setItems takes one and the
					// click listener indexes it by the tapped position.
					final CharSequence[] voiceStrings = new CharSequence[matches
							.size()];

					for (int k = 0; k < matches.size(); k++) {
						voiceStrings[k] = matches.get(k);
					}

					// let the user pick one of the recognized phrases

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Choose result");
					builder.setItems(voiceStrings,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									// The chosen phrase is also written to the edit text, so the
									// later BookList hand-off reads it as the keyword.
									mEtSearchKeyword
											.setText(voiceStrings[item]);
									showWait("Searching...");
									new SearchQueryThread(SearchLayout.this,
											voiceStrings[item].toString(), "1")
											.start();
								}
							});

					builder.show();
				} else {
					// set search text to be the received voice
					mEtSearchKeyword.setText(matches.get(0));
					showWait("Searching...");
					new SearchQueryThread(this, matches.get(0), "1").start();
				}
			} else {
				ShowSimpleDialog(getString(R.string.app_name),
						"Voice not recognized. Please try again");
			}
		}

		// Called for every request code, so results meant for the base class still reach it.
		super.onActivityResult(requestCode, resultCode, intent);
	}

}
