/*
 * Tests scanning: Scan asks the barcode scanner app for a result, the test answers that request
 * through the shadow activity, and the app looks up the ISBN, opens BookList and records the scan
 * in the database history. installScanner has to run before SearchLayout is used for a scan, since
 * without an activity for the scan intent Scan shows a toast and finishes. ScanHistory then lists
 * the recorded scans, reopens their books and deletes them after a confirming dialog.
 */
package com.daltevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.daltevia.data.ScannedHistoryData;

import java.util.Vector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ScanTest extends AppTestCase {

	/**
	 * The action the scanner answers; each request Scan sends must carry it.
	 */
	private static final String SCAN = "com.google.zxing.client.android.SCAN";

	/** The barcode scanner app, as the device would list it for the scan intent. */
	private static void installScanner() {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.google.zxing.client.android";
		info.activityInfo.name = "CaptureActivity";
		// Registering this resolve info makes the package manager report an activity for the scan
		// intent.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(SCAN), info);
	}

	/** Opens Scan from a search screen and answers the scanner's request as that app would. */
	private static Scan scan(Activity search, int resultCode, String isbn) {
		search.findViewById(R.id.btnScanISBN).performClick();
		Scan scan = next(search, Scan.class);
		// The request is read from the activity started for a result, then answered with the given
		// code and an EAN_13 result holding the ISBN.
		Intent request = nextForResult(scan).intent;
		assertEquals(SCAN, request.getAction());
		shadowOf(scan).receiveResult(request, resultCode,
				new Intent().putExtra("SCAN_RESULT", isbn).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
		return scan;
	}

	private static Vector<ScannedHistoryData> history(Activity activity) {
		// History is read from the database on each call, so the counts follow deletions.
		return Database.GetDatabase(activity).FetchScannedHistoryData();
	}

	@Test
	public void scannedBookOpensBookListAndIsKept() {
		installScanner();
		SearchLayout search = Robolectric.buildActivity(SearchLayout.class).setup().get();
		Scan scan = scan(search, Activity.RESULT_OK, "0441172717");

		BookList list = next(scan, BookList.class);
		assertEquals("Dune", book(list, 0).mTitle);
		// After a good scan Scan finishes and leaves BookList open.
		assertTrue(scan.isFinishing());
		Vector<ScannedHistoryData> history = history(scan);
		assertEquals(1, history.size());
		assertEquals("0441172717", history.get(0).mScannedDataVector.get(0).mIsbn10);
		assertEquals("Dune", history.get(0).mScannedDataVector.get(0).mTitle);
	}

	@Test
	public void advancedSearchScanAfterAnotherAsksTheScannerAgain() {
		installScanner();
		SearchLayout search = Robolectric.buildActivity(SearchLayout.class).setup().get();
		// A first scan from the search screen comes before the one from AdvancedSearch, so the
		// second must send its own request to the scanner.
		next(scan(search, Activity.RESULT_OK, "0441172717"), BookList.class);
		search.findViewById(R.id.btnAdvancedSearch).performClick();
		AdvancedSearch advanced = next(search, AdvancedSearch.class);
		assertEquals("Neuromancer", book(next(scan(advanced, Activity.RESULT_OK, "0441569595"), BookList.class), 0).mTitle);
	}

	@Test
	public void cancelledOrUnknownScanClosesAndKeepsNothing() {
		installScanner();
		SearchLayout search = Robolectric.buildActivity(SearchLayout.class).setup().get();
		// A cancelled scan carries no ISBN and stores nothing.
		Scan cancelled = scan(search, Activity.RESULT_CANCELED, null);
		assertTrue(cancelled.isFinishing());
		assertEquals(0, history(search).size());

		// An ISBN the lookup cannot find ends in a toast, no list and no history entry.
		Scan unknown = scan(search, Activity.RESULT_OK, "0000000000");
		assertEquals("Failed load data", waitFor(() -> ShadowToast.getTextOfLatestToast()));
		assertTrue(unknown.isFinishing());
		assertEquals(0, history(search).size());
		assertEquals(null, shadowOf(unknown).getNextStartedActivity());
	}

	@Test
	public void withoutScannerAppScanSaysSoAndCloses() {
		// No scanner is installed here, so the scan intent resolves to nothing.
		SearchLayout search = Robolectric.buildActivity(SearchLayout.class).setup().get();
		search.findViewById(R.id.btnScanISBN).performClick();
		Scan scan = next(search, Scan.class);
		assertTrue(scan.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("barcode scanner"));
	}

	@Test
	public void historyListsScansNewestFirstOpensAndDeletesThem() {
		installScanner();
		SearchLayout search = Robolectric.buildActivity(SearchLayout.class).setup().get();
		next(scan(search, Activity.RESULT_OK, "0441172717"), BookList.class);
		next(scan(search, Activity.RESULT_OK, "0441569595"), BookList.class);

		search.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(search, "Scan History"));
		ScanHistory screen = next(search, ScanHistory.class);
		ListView list = (ListView) screen.findViewById(R.id.lvListView);
		assertEquals(2, list.getAdapter().getCount());
		View newest = list.getAdapter().getView(0, null, list);
		// The second scan comes first; its row shows the count of books and the scan date stored
		// with it.
		assertEquals("1 book", ((TextView) newest.findViewById(R.id.txtNumber)).getText().toString());
		assertEquals(history(screen).get(0).mDate, ((TextView) newest.findViewById(R.id.txtName)).getText().toString());

		shadowOf(list).performItemClick(0);
		BookList books = next(screen, BookList.class);
		assertEquals("Scan History", text(books, R.id.txtLayoutTitle));
		assertEquals("Neuromancer", book(books, 0).mTitle);

		// A long press asks for confirmation; the positive button deletes, and idling the main
		// looper lets the list refresh before it is counted.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Dune", history(screen).get(0).mScannedDataVector.get(0).mTitle);
		assertEquals(View.GONE, screen.findViewById(R.id.llNoHistory).getVisibility());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Deleting the last scan shows the empty message and hides the list.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.llNoHistory).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}
}
