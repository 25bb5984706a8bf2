/*
 * Drives the price-comparison screens through Robolectric, from the search screen to the screens
 * that show offers, stores and web pages. Each test first makes a choice on LocalOptions through
 * startWith, then searches a book and walks on through BookList and the screens that open from it,
 * such as BuySellList, ChooseBuyOption, BuySellDetails, StoresMap and WebViewer, checking the
 * texts they show. Rows are read back from the children under llContentRoot that carry a
 * BuySellData tag, so every check on order or count rests on those tags. The location cases put a
 * GPS fix into the shadow LocationManager before searching, because the local choice asks for the
 * current location when prices are compared.
 */
package com.daltevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daltevia.data.BookInfoData;
import com.daltevia.data.BuySellData;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PricesTest extends AppTestCase {

	/** Starts the app, makes the choice in LocalOptions, and returns the search screen. */
	private SearchLayout startWith(Consumer<LocalOptions> choice) {
		LocalOptions options = startToLocalOptions();
		choice.accept(options);
		// The consumer runs before Done is clicked, so the chosen row and any typed radius or zip
		// are already on screen when Done is handled.
		options.findViewById(R.id.btnDone).performClick();
		return returnToSplash(options);
	}

	/**
	 * With this choice Compare Prices opens BuySellList directly, while a location, zip or school
	 * choice opens ChooseBuyOption first, as the tests below expect.
	 */
	private static void notIncluded(LocalOptions options) {
		options.findViewById(R.id.llNotInclude).performClick();
	}

	/** The price rows that BuySellList shows, in their order; each row's tag is its offer. */
	private static List<View> rowViews(BuySellList list) {
		List<View> rows = new ArrayList<>();
		LinearLayout root = (LinearLayout) list.findViewById(R.id.llContentRoot);
		for (int i = 0; i < root.getChildCount(); i++) {
			// Headers and other children are skipped by testing the tag, so in the all-prices view
			// the 16 children of the root give 10 rows.
			if (root.getChildAt(i).getTag() instanceof BuySellData) {
				rows.add(root.getChildAt(i));
			}
		}
		return rows;
	}

	/**
	 * Keeps the on-screen order of the offers, which is what the sorting checks in the tests
	 * depend on.
	 */
	private static List<BuySellData> rows(BuySellList list) {
		List<BuySellData> rows = new ArrayList<>();
		for (View row : rowViews(list)) {
			rows.add((BuySellData) row.getTag());
		}
		return rows;
	}

	private static View rowView(BuySellList list, int row) {
		// The index counts price rows only, so row 0 is the first offer even when a header sits
		// above it in the layout.
		return rowViews(list).get(row);
	}

	/** The choice of "Current location" with the given search radius. */
	private static Consumer<LocalOptions> radius(String miles) {
		return options -> {
			options.findViewById(R.id.llLocation).performClick();
			answer(R.id.etRadius, miles);
		};
	}

	/** Searches the book, compares its prices and returns the buy options that open. */
	private static ChooseBuyOption compareLocally(SearchLayout search) {
		BookList list = searchFor(search, "effective java");
		tapCover(list, 0, "Compare Prices");
		// Under a local choice, Compare Prices leads to ChooseBuyOption rather than to the price
		// list.
		return next(list, ChooseBuyOption.class);
	}

	private static float price(BuySellData data) {
		// A missing or empty total makes parseFloat throw, which fails the test instead of
		// comparing a default value.
		return Float.parseFloat(data.mTotalPrice);
	}

	private static void setGpsFix(double lat, double lon) {
		// The fix gets both a wall-clock time and an elapsed-realtime stamp for now;
		// simulateLocation then hands it to the shadow LocationManager as the latest GPS fix, so
		// it has to run before the compare step reads the location.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(fix);
	}

	private static void tap(MapView map, GeoPoint point, int dx, int dy) {
		// The map projection turns the geo point into screen pixels, and a down and an up at the
		// same spot, shifted by dx and dy pixels, form a tap; with dx 0 and dy -4 the tap lands 4
		// pixels above the point.
		Point p = map.getProjection().toPixels(point, null);
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x + dx, p.y + dy, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x + dx, p.y + dy, 0));
	}

	@Test
	public void onlineCompareShowsBestAndAllPricesAndAnOffer() {
		// The not-included choice keeps the compare online, so no location is needed here.
		BookList list = searchFor(startWith(PricesTest::notIncluded), "effective java");
		tapCover(list, 0, "Compare Prices");
		BuySellList prices = next(list, BuySellList.class);

		// The first view holds one best offer per condition: 3 rows in rising total, no two
		// neighbours sharing a condition.
		List<BuySellData> best = rows(prices);
		assertEquals(3, best.size());
		for (int i = 1; i < best.size(); i++) {
			assertTrue(price(best.get(i - 1)) <= price(best.get(i)));
			assertFalse(best.get(i - 1).mConditionId.equals(best.get(i).mConditionId));
		}

		// All Prices replaces the rows with every offer: 10 offer rows plus 6 other children,
		// matching the 10 + 3 + 3 count on the root.
		prices.findViewById(R.id.btnAllPrices).performClick();
		List<BuySellData> all = rows(prices);
		assertEquals(10, all.size());
		LinearLayout root = (LinearLayout) prices.findViewById(R.id.llContentRoot);
		assertEquals(10 + 3 + 3, root.getChildCount());
		// Offers are sorted only within a condition, so prices are compared just between
		// neighbours of the same condition.
		for (int i = 1; i < all.size(); i++) {
			if (all.get(i - 1).mConditionId.equals(all.get(i).mConditionId)) {
				assertTrue(price(all.get(i - 1)) <= price(all.get(i)));
			}
		}
		for (BuySellData offer : all) {
			// The total must equal price plus ground shipping; for example 30.00 and 3.99 give
			// 33.99, and the 0.001 delta absorbs float rounding.
			assertEquals(Float.parseFloat(offer.mPrice) + Float.parseFloat(offer.mShippingGround), price(offer), 0.001);
		}

		// The offer is read before the click so the details screen can be checked field by field
		// against it.
		BuySellData offer = all.get(0);
		rowView(prices, 0).performClick();
		BuySellDetails details = next(prices, BuySellDetails.class);
		assertEquals("Offer", text(details, R.id.txtTopTitle));
		assertEquals("$" + Utils.FormatPriceString(offer.mTotalPrice), text(details, R.id.txtPrice));
		assertEquals(offer.mConditionText, text(details, R.id.txtCondition));
		assertEquals(offer.mAvailabilityText, text(details, R.id.txtAvailability));

		// The row's own details button skips BuySellDetails and opens WebViewer with the offer
		// link as the intent action.
		rowView(prices, 0).findViewById(R.id.btnDetails).performClick();
		Intent web = next(prices, WebViewer.class).getIntent();
		assertEquals(offer.mLink, web.getAction());
	}

	@Test
	public void localCompareFromGpsFixListsBookstoresNearestFirst() {
		// The fix is set before the search so it is there when the compare asks for a location;
		// the last test shows what happens without it.
		setGpsFix(37.4241, -122.1661);
		ChooseBuyOption choose = compareLocally(startWith(radius("10")));
		// The bracketed numbers are the result counts per source within the 10-mile radius of the
		// fix.
		assertEquals("Local Library (2)", text(choose, R.id.txtLocalLibrary));
		assertEquals("Web (10)", text(choose, R.id.txtWeb));
		assertEquals("Local Bookstore (3)", text(choose, R.id.txtBookstore));

		choose.findViewById(R.id.llBookstore).performClick();
		BuySellList stores = next(choose, BuySellList.class);
		// For bookstores the two buttons are relabelled: Show List starts nothing, while Show Map
		// opens StoresMap.
		assertEquals("Show List", text(stores, R.id.btnBestPrices));
		assertEquals("Show Map", text(stores, R.id.btnAllPrices));
		stores.findViewById(R.id.btnBestPrices).performClick();
		assertNull(shadowOf(stores).getNextStartedActivity());
		stores.findViewById(R.id.btnAllPrices).performClick();
		assertEquals(StoresMap.class.getName(), shadowOf(stores).getNextStartedActivity().getComponent().getClassName());
		List<BuySellData> rows = rows(stores);
		assertEquals(3, rows.size());
		// Stores come nearest first; mStoreMiles is compared as a number, so 9.5 sorts before
		// 10.2.
		for (int i = 1; i < rows.size(); i++) {
			assertTrue(rows.get(i).mIsLocalBookstore);
			assertTrue(Float.parseFloat(rows.get(i - 1).mStoreMiles) <= Float.parseFloat(rows.get(i).mStoreMiles));
		}
		assertEquals(rows.get(0).mStoreMiles + " miles",
				((TextView) rowView(stores, 0).findViewById(R.id.txtCondition)).getText().toString());

		// Each row click opens a menu of actions, so the row is clicked again before each choice.
		rowView(stores, 0).performClick();
		chooseItem("Get Directions");
		Intent directions = shadowOf(stores).getNextStartedActivity();
		// The directions link carries the fix as start address and the store latitude at the head
		// of the destination.
		assertTrue(directions.getDataString().contains("saddr=37.4241,-122.1661&daddr=" + rows.get(0).mStoreLat));

		rowView(stores, 0).performClick();
		chooseItem("Email Friend");
		Intent chooser = shadowOf(stores).getNextStartedActivity();
		// Email goes through a chooser, so the email intent itself is read from the chooser's
		// EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(rows.get(0).mStoreName));

		rowView(stores, 0).performClick();
		chooseItem("View Details");
		BuySellDetails details = next(stores, BuySellDetails.class);
		assertEquals("Store Details", text(details, R.id.txtTopTitle));
		assertEquals(rows.get(0).mStorePhone, text(details, R.id.txtStorePhone));
		// Tapping the phone row starts a dial intent for the store.
		details.findViewById(R.id.trPhone).performClick();
		assertEquals(Intent.ACTION_DIAL, shadowOf(details).getNextStartedActivity().getAction());
	}

	@Test
	public void sellListComparesPricesAroundTheGpsFix() {
		setGpsFix(37.4241, -122.1661);
		BookList list = searchFor(startWith(radius("10")), "effective java");
		tapCover(list, 0, "Sell It");
		BuySellList sell = next(list, BuySellList.class);
		rowView(sell, 0).performClick();
		BuySellDetails offer = next(sell, BuySellDetails.class);
		// The menu item is selected through onMenuItemSelected with the options-panel feature, the
		// call a tap on an options-menu item leads to.
		offer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(offer, "Compare Prices"));
		assertEquals("Local Bookstore (3)", text(next(offer, ChooseBuyOption.class), R.id.txtBookstore));

		sell.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(sell, "Compare Prices"));
		ChooseBuyOption choose = next(sell, ChooseBuyOption.class);
		assertEquals("Local Library (2)", text(choose, R.id.txtLocalLibrary));
		assertEquals("Local Bookstore (3)", text(choose, R.id.txtBookstore));
	}

	@Test
	public void storesMapPinOpensAddressBubbleAndItsDetails() {
		// A different fix and a 2-mile radius give the library results used below.
		setGpsFix(42.2808, -83.7430);
		ChooseBuyOption choose = compareLocally(startWith(radius("2")));
		choose.findViewById(R.id.llLocalLibrary).performClick();
		BuySellList libraries = next(choose, BuySellList.class);
		// Library rows show Free in place of a price.
		assertEquals("Free", ((TextView) rowView(libraries, 0).findViewById(R.id.txtPrice)).getText().toString());
		libraries.findViewById(R.id.btnAllPrices).performClick();

		StoresMap map = next(libraries, StoresMap.class);
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		BuySellData library = rows(libraries).get(1);
		// GeoPoint takes microdegrees, so each coordinate is multiplied by 1E6 and cut to an int;
		// a latitude of 42.5 becomes 42500000.
		GeoPoint pin = new GeoPoint((int) (Double.parseDouble(library.mStoreLat) * 1E6), (int) (Double.parseDouble(library.mStoreLon) * 1E6));
		int overlays = mapView.getOverlays().size();
		// The test expects the first tap, just above the pin's point, to open an address bubble as
		// one more overlay, and the second tap, 6 pixels right and down, to open that library's
		// details.
		tap(mapView, pin, 0, -4);
		assertEquals(overlays + 1, mapView.getOverlays().size());
		tap(mapView, pin, 6, 6);

		BuySellDetails details = next(map, BuySellDetails.class);
		assertEquals(library.mStoreName, text(details, R.id.txtStoreName));
		// The web section is hidden for a library.
		assertEquals(View.GONE, details.findViewById(R.id.tlWeb).getVisibility());
	}

	@Test
	public void zipAndSchoolFindTheirLocalStores() {
		// Zip and school choices need no GPS fix; each search is made around the place entered.
		ChooseBuyOption choose = compareLocally(startWith(options -> {
			options.findViewById(R.id.llZip).performClick();
			answer(R.id.etZip, "48104");
		}));
		assertEquals("Local Library (3)", text(choose, R.id.txtLocalLibrary));
		assertEquals("Local Bookstore (3)", text(choose, R.id.txtBookstore));

		// The app is restarted before the second startWith, so the school choice is made in a
		// fresh run rather than on top of the zip one.
		restartApp();
		choose = compareLocally(startWith(options -> {
			options.findViewById(R.id.llSchool).performClick();
			// The school row opens a picker dialog; text is typed into its field before the first
			// list entry is clicked.
			android.app.Dialog picker = ShadowDialog.getLatestDialog();
			((TextView) picker.findViewById(R.id.iata_code)).setText("Stanford");
			shadowOf((ListView) picker.findViewById(R.id.iata_list)).performItemClick(0);
		}));
		assertEquals("Local Library (2)", text(choose, R.id.txtLocalLibrary));
		assertEquals("Local Bookstore (4)", text(choose, R.id.txtBookstore));
	}

	@Test
	public void sellListsBuybackPricesHighestFirst() {
		BookList list = searchFor(startWith(PricesTest::notIncluded), "effective java");
		tapCover(list, 0, "Sell It");
		BuySellList sell = next(list, BuySellList.class);
		assertEquals("Sell", text(sell, R.id.btnBuySell));
		List<BuySellData> best = rows(sell);
		assertEquals(2, best.size());
		assertTrue(price(best.get(0)) >= price(best.get(1)));
		sell.findViewById(R.id.btnAllPrices).performClick();
		List<BuySellData> all = rows(sell);
		assertEquals(6, all.size());
		for (int i = 1; i < all.size(); i++) {
			if (all.get(i - 1).mConditionId.equals(all.get(i).mConditionId)) {
				assertTrue(price(all.get(i - 1)) >= price(all.get(i)));
			}
		}
	}

	@Test
	public void buyOptionsKeepTheCollectionAndEmailTheOffers() throws Exception {
		BookList list = searchFor(startWith(PricesTest::notIncluded), "effective java");
		tapCover(list, 0, "Compare Prices");
		BuySellList prices = next(list, BuySellList.class);
		Database database = Database.GetDatabase(prices);
		// The ISBN is read from the list so the database can be checked after each menu choice.
		String isbn = book(list, 0).mIsbn10;

		prices.findViewById(R.id.btnBuySell).performClick();
		chooseItem("Add to My Collection");
		assertTrue(database.IsCollectionExist(isbn));
		// The same button's menu now offers Remove, since the book is in the collection.
		prices.findViewById(R.id.btnBuySell).performClick();
		chooseItem("Remove from My Collection");
		assertFalse(database.IsCollectionExist(isbn));

		prices.findViewById(R.id.btnBuySell).performClick();
		chooseItem("Email Offer to Friend");
		// The email option writes an HTML page of the offers into the temp directory; the test
		// reads that file back as UTF-8.
		String html = new String(Files.readAllBytes(new File(Configurations.DIR_TEMP + "bookprices.html").toPath()), StandardCharsets.UTF_8);
		assertTrue(html.contains("Effective Java"));
		for (BuySellData offer : rows(prices)) {
			// Offer fields are escaped for HTML, such as the ampersands in some names and links.
			assertTrue(html.contains("<a href='" + offer.mLink.replace("&", "&amp;") + "'>" + offer.mMerchantName.replace("&", "&amp;") + "</a>"));
			assertTrue(html.contains("$" + offer.mTotalPrice));
		}
		Intent email = shadowOf(prices).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The attachment is the same file, given as a file URI built from the temp path.
		assertEquals("file://" + Configurations.DIR_TEMP + "bookprices.html", email.getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}

	@Test
	public void webViewerBackStepsThroughItsHistory() {
		// The viewer takes the URL to load from the intent action and the title from the title
		// extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewer.class)
				.setAction("http://www.example.com/one").putExtra("title", "Effective Java");
		WebViewer viewer = Robolectric.buildActivity(WebViewer.class, intent).setup().get();
		android.webkit.WebView web = (android.webkit.WebView) viewer.findViewById(R.id.wbWeb);
		assertEquals("Effective Java", text(viewer, R.id.txtTitle));
		assertEquals("http://www.example.com/one", shadowOf(web).getLastLoadedUrl());
		// Robolectric's WebView loads no pages: the test records each load in its history, as the
		// engine would.
		shadowOf(web).pushEntryToHistory("http://www.example.com/one");
		// Calling the WebViewClient as a clicked link would checks that the viewer loads the new
		// URL in the same WebView.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.example.com/two");
		assertEquals("http://www.example.com/two", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory("http://www.example.com/two");

		// Back steps to the earlier page and keeps the activity open; with no history left, the
		// next Back finishes it.
		viewer.findViewById(R.id.btnBack).performClick();
		assertEquals("http://www.example.com/one", web.getUrl());
		assertFalse(viewer.isFinishing());
		viewer.findViewById(R.id.btnBack).performClick();
		assertTrue(viewer.isFinishing());

		// MyWebView takes the same intent and shows the title in its top bar.
		MyWebView page = Robolectric.buildActivity(MyWebView.class, intent).setup().get();
		assertEquals("Effective Java", text(page, R.id.txtTopTitle));
	}

	@Test
	public void unknownBookAndMissingLocationAreReported() {
		startWith(PricesTest::notIncluded);
		BookInfoData unknown = new BookInfoData();
		unknown.mIsbn10 = "0000000000";
		unknown.mTitle = "Unknown";
		Vector<BookInfoData> books = new Vector<BookInfoData>();
		books.add(unknown);
		// The book list is filled statically before BookList is built, so it shows only the
		// unknown book.
		BookList.SetData(books, 1, true, "", null, "Scan", false);
		BookList list = Robolectric.buildActivity(BookList.class).setup().get();
		tapCover(list, 0, "Compare Prices");
		// waitFor is used because the toast is expected only once the lookup ends.
		assertEquals("Book not found: 0000000000", waitFor(() -> ShadowToast.getTextOfLatestToast()));

		restartApp();
		// No GPS fix is set after the restart, so the location choice cannot get a position.
		list = searchFor(startWith(radius("10")), "effective java");
		tapCover(list, 0, "Compare Prices");
		assertEquals("Sorry, failed to get your location. Please try again", dialogMessage());
		// After the failure dialog no activity is started.
		assertEquals(null, shadowOf(list).getNextStartedActivity());
	}
}
