/*
 * Opens the external barcode scanner unless msHasResult is already set. On its answer, it starts
 * BookInfoVectorQueryThread for the scanned code behind a wait dialog. The callbacks only store
 * data and post to mHandler, whose handleMessage runs on the main thread where the views and
 * dialogs live. On success it saves the books as a dated history entry and opens BookList; on
 * failure it shows the message as a toast. Either way the screen finishes.
 */
package com.daltevia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.daltevia.barcodescanner.IntentIntegrator;
import com.daltevia.barcodescanner.IntentResult;
import com.daltevia.data.BookInfoData;
import com.daltevia.data.ScannedData;
import com.daltevia.data.ScannedHistoryData;
import com.daltevia.thread.BookInfoVectorQueryThread;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Scans ISBNs through the barcode scanner app, looks the books up, keeps the scan in the history
 * and shows the books in BookList.
 */
public class Scan extends BaseActivity implements BookInfoVectorQueryThread.BookInfoVectorThreadInterface {
	/**
	 * Whether this scan already has its result; callers clear it before opening this screen.
	 */
	private static boolean msHasResult = false;

	private final int SEARCH_OK = 1;
	private final int SEARCH_ERROR = 2;

	private Vector<BookInfoData> mBookInfoDataVector;

	/**
	 * Unlike Activity.setResult, this is static and takes a boolean, so it sets only the flag.
	 */
	public static void setResult(boolean hasResult) {
		msHasResult = hasResult;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With msHasResult set, no scan starts; otherwise a missing scanner app leads to a toast
		// and finish.
		if (!msHasResult && !IntentIntegrator.initiateScan(this)) {
			Toast.makeText(this, "No barcode scanner found. Please install one.", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public int getLayoutXML() {
		return R.layout.splash;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// A null result belongs to another request code and is ignored.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (result == null) {
			return;
		}
		// Set before the cancel check, so a cancelled scan also counts as answered.
		setResult(true);

		// No contents means the scan was cancelled, so the screen closes without a search.
		if (result.getContents() == null) {
			finish();
			return;
		}
		showWait("Loading...");
		new BookInfoVectorQueryThread(this, result.getContents()).start();
	}

	public void OnBookInfoVectorThreadDataReturned(Vector<BookInfoData> data) {
		mBookInfoDataVector = data;
		// mBookInfoDataVector is written before the post, so handleMessage reads the returned
		// books.
		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_OK, ""));
	}

	public void OnBookInfoVectorThreadErrorReturned(String message) {
		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, message));
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both outcomes close the wait dialog first.
			hideWait();

			switch (msg.what) {
			case SEARCH_OK: {
				ScannedHistoryData history = new ScannedHistoryData();
				// The entry's date is formatted down to the second; ScanHistory later shows it as
				// the row name.
				history.mDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				for (int i = 0; i < mBookInfoDataVector.size(); i++) {
					BookInfoData book = mBookInfoDataVector.elementAt(i);
					ScannedData scanned = new ScannedData();
					scanned.mIsbn10 = book.mIsbn10;
					scanned.mTitle = book.mTitle;
					scanned.mAuthor = book.mAuthor;
					scanned.mImage = book.mImage;
					history.mScannedDataVector.add(scanned);
				}
				Database.GetDatabase(mContext).InsertNewScannedHistory(history);

				// BookList receives the books through its static setter before it is started.
				BookList.SetData(mBookInfoDataVector, 1, true, "Scanned Books", null, "Scan", false);
				Intent intent = new Intent(Scan.this, BookList.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActivity.startActivity(intent);
				finish();
				break;
			}
			case SEARCH_ERROR:
				Toast.makeText(Scan.this, (String) msg.obj, Toast.LENGTH_LONG).show();
				finish();
				break;
			}
		}
	};
}
