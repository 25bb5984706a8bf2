/*
 * Lists the saved scans from the database, one row per scan with its date and book count, or a
 * no-history view when there are none. Refresh reloads mHistoryVector and sets a new
 * HistoryAdapter over it, so the list, the adapter and the click handlers index the same vector. A
 * tap hands that scan's books to BookList. A long press asks before deleting the scan's books and
 * then the scan, and then reloads.
 */
package com.daltevia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.daltevia.data.BookInfoData;
import com.daltevia.data.ScannedHistoryData;

import java.util.Vector;

/**
 * Lists the saved scans, newest first; a tap shows a scan's books, a long press deletes the scan.
 */
public class ScanHistory extends BaseActivity {
	private Database mDatabase;
	private Vector<ScannedHistoryData> mHistoryVector;
	private ListView mLvListView;
	private View mLlNoHistory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// One database handle serves both loading and deleting.
		mDatabase = Database.GetDatabase(this);
		mLvListView = (ListView) findViewById(R.id.lvListView);
		mLlNoHistory = findViewById(R.id.llNoHistory);

		mLvListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The saved rows hold only ISBN, title, author and image, so BookList fetches the
				// details by ISBN when a book is opened.
				Vector<BookInfoData> bookInfoDataVector = Utils.DuplicateScannedDataAsBookInfoData(
						mHistoryVector.elementAt(position).mScannedDataVector);
				// BookList receives the books through its static setter before it is started.
				BookList.SetData(bookInfoDataVector, 1, false, "Scan History", null, "History", false);
				Intent intent = new Intent(ScanHistory.this, BookList.class);
				intent.setAction("Scan History");
				// If a BookList is already in the task, CLEAR_TOP removes the screens above it
				// instead of stacking a second one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActivity.startActivity(intent);
			}
		});

		mLvListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Held as final so the dialog's Delete acts on the scan that was long-pressed.
				final ScannedHistoryData history = mHistoryVector.elementAt(position);
				AlertDialog.Builder builder = new AlertDialog.Builder(ScanHistory.this);
				builder.setTitle(getString(R.string.app_name));
				builder.setMessage("Delete the scan of " + history.mDate + "?");
				builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The scan's book rows are deleted first, then the scan row itself.
						mDatabase.DeleteScannedDataByHistoryId(history.mId);
						mDatabase.DeleteScannedHistory(history.mId);
						Refresh();
					}
				});
				builder.setNegativeButton("Cancel", null);
				builder.show();
				// Returning true consumes the press, so no tap follows it.
				return true;
			}
		});

		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Refresh();
	}

	private void Refresh() {
		mHistoryVector = mDatabase.FetchScannedHistoryData();
		// When the history is empty, the list is GONE and the no-history view shows instead.
		mLvListView.setVisibility(mHistoryVector.size() > 0 ? View.VISIBLE : View.GONE);
		mLlNoHistory.setVisibility(mHistoryVector.size() > 0 ? View.GONE : View.VISIBLE);
		mLvListView.setAdapter(new HistoryAdapter());
	}

	@Override
	public int getLayoutXML() {
		return R.layout.scan_history;
	}

	private class HistoryAdapter extends BaseAdapter {
		public int getCount() {
			return mHistoryVector.size();
		}

		public Object getItem(int position) {
			return mHistoryVector.elementAt(position);
		}

		public long getItemId(int position) {
			// The database id serves as the item id, so it stays with the scan across reloads.
			return mHistoryVector.elementAt(position).mId;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Only a missing row is inflated; recycled rows just get new texts.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.scan_history_list_adapter, parent, false);
			}
			ScannedHistoryData history = mHistoryVector.elementAt(position);
			// A count of 1 reads "1 book" and a count of 3 reads "3 books".
			int count = history.mScannedDataVector.size();
			((TextView) convertView.findViewById(R.id.txtName)).setText(history.mDate);
			((TextView) convertView.findViewById(R.id.txtNumber)).setText(count + (count == 1 ? " book" : " books"));
			return convertView;
		}
	}
}
