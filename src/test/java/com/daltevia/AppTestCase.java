package com.daltevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;

import com.daltevia.data.BookInfoData;
import com.daltevia.data.SchoolData;
import com.daltevia.data.SharedData;
import com.daltevia.stub.BookPriceServer;

import java.io.IOException;

import java.util.function.Supplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app's screens as Android would: the app's threads are real, so a test waits for them
 * while the main looper delivers their messages. Robolectric keeps statics across tests, so the
 * app's static state starts from its defaults in each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * Static, so one server serves every test in the JVM; it starts on first use.
	 */
	private static BookPriceServer sServer;

	/** The book-price service stand-in, reached through the JVM's HTTP proxy settings. */
	@Before
	public void useServiceStandIn() throws IOException {
		if (sServer == null) {
			sServer = BookPriceServer.start();
		}
		// Set again before each test because the proxy settings are JVM-wide.
		sServer.useAsProxy();
	}

	@Before
	public void resetAppState() {
		// Closed along with the statics below, so no test reuses a database handle from the test
		// before it.
		Database.CloseDatabase();
		SharedData.msApiKey = null;
		SharedData.msAskingAgain = true;
		// Location with "10 miles" is what a first start shows; the other values start empty.
		SharedData.msLocalOption = SharedData.LOCAL_OPTION_CURRENT_LOCATION;
		SharedData.msLastMiles = "10 miles";
		SharedData.msLastZipCode = "";
		SharedData.msLastSchool = new SchoolData();
		SharedData.msTwitterUsername = "";
		SharedData.msTwitterPassword = "";
	}

	/** Runs the main looper until the condition gives a non-null value, for at most 20 s. */
	protected static <T> T waitFor(Supplier<T> condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idle before each check so messages posted by the app's threads are delivered.
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.get();
			// On timeout, assertNotNull fails with "timed out". A value that arrives at the last
			// check still passes.
			if (value != null || System.currentTimeMillis() > end) {
				assertNotNull("timed out", value);
				return value;
			}
			try {
				// The short sleep lets the app's threads run between looper passes.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Starts the app from SplashScreen, as the launcher does, and returns the LocalOptions screen
	 * that it opens for a result; the splash is kept in mSplash to receive that result.
	 */
	protected LocalOptions startToLocalOptions() {
		// setup() runs the whole create, start and resume sequence.
		mSplash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		mLocalOptionsRequest = nextForResult(mSplash);
		assertEquals(LocalOptions.class.getName(), mLocalOptionsRequest.intent.getComponent().getClassName());
		// Built from the intent the splash sent, so the screen gets exactly what the splash
		// passed.
		return Robolectric.buildActivity(LocalOptions.class, mLocalOptionsRequest.intent).setup().get();
	}

	/** Hands LocalOptions' result back to the splash, which then opens SearchLayout. */
	protected SearchLayout returnToSplash(LocalOptions options) {
		// The splash moves on only after it gets this result, so SearchLayout is expected only
		// after this call.
		shadowOf(mSplash).receiveResult(mLocalOptionsRequest.intent, shadowOf(options).getResultCode(),
				shadowOf(options).getResultIntent());
		return next(mSplash, SearchLayout.class);
	}

	/** Ends the app's process state, as a new start of the app would find it. */
	protected void restartApp() {
		// The database file is kept, so stored choices are read back as after a new launch.
		resetAppState();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static Gallery gallery(BookList list) {
		return (Gallery) list.findViewById(R.id.glBook);
	}

	protected static BookInfoData book(BookList list, int position) {
		return (BookInfoData) gallery(list).getAdapter().getItem(position);
	}

	/** Taps the cover at the position and picks an entry of the menu that it opens. */
	protected static void tapCover(BookList list, int position, String item) {
		Gallery gallery = gallery(list);
		gallery.setSelection(position);
		// The gallery tells BookList of the selection on its next layout, which shows that book.
		waitFor(() -> text(list, R.id.txtISBN).equals(book(list, position).mIsbn10) ? true : null);
		// A click on the selected cover opens its menu, which chooseItem then answers.
		gallery.performItemClick(gallery.getSelectedView(), position, position);
		chooseItem(item);
	}

	protected static RoboMenuItem menuItem(Activity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		// Both callbacks run on a fresh menu, so items added or hidden at prepare time match what
		// the user sees.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				return (RoboMenuItem) menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Searches the keyword from the search screen and returns the book list it opens. */
	protected static BookList searchFor(SearchLayout search, String keyword) {
		((EditText) search.findViewById(R.id.etSearchKeyword)).setText(keyword);
		search.findViewById(R.id.ivSearch).performClick();
		return next(search, BookList.class);
	}

	/** Types the text into the dialog shown last and presses its OK button. */
	protected static void answer(int editId, String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(editId)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idle so that work posted by the OK handler has run before the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the alert dialog shown last. */
	protected static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Picks an item of the list dialog shown last, as a tap would. */
	protected static void chooseItem(String item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Titles must match exactly; a missing one fails with the whole list of items.
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().equals(item)) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError(item + " is not among " + java.util.Arrays.toString(items));
	}

	protected SplashScreen mSplash;
	private ShadowActivity.IntentForResult mLocalOptionsRequest;

	/**
	 * Waits for the activity to start another one for a result. Robolectric lists every start
	 * twice, with and without its request, so both lists move on.
	 */
	protected static ShadowActivity.IntentForResult nextForResult(Activity from) {
		ShadowActivity.IntentForResult request = waitFor(() -> shadowOf(from).getNextStartedActivityForResult());
		shadowOf(from).getNextStartedActivity();
		return request;
	}

	/** Waits for the activity to start another one, and creates that one as Android would. */
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = waitFor(() -> shadowOf(from).getNextStartedActivity());
		// Fails at once if some other screen was started.
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}
}
