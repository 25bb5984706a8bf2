/*
 * Covers the search screens: keyword search from SearchLayout, voice search through a speech
 * recognizer answered by the shadow, AdvancedSearch by fields or ISBN, paging with More Titles,
 * and the wishlist. Each successful search ends in BookList, whose gallery holds the books found;
 * titles and covers appear later, so checks on them go through waitFor. Voice search is on only
 * when an activity resolves for the speech intent, so installRecognizer must run before
 * SearchLayout is built.
 */
package com.daltevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;

import com.daltevia.data.BookInfoData;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTestCase {

	private static SearchLayout searchLayout() {
		return Robolectric.buildActivity(SearchLayout.class).setup().get();
	}

	private static void installRecognizer() {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.voice";
		info.activityInfo.name = "Recognizer";
		// With this resolve info the package manager reports a recognizer for the speech intent.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), info);
	}

	/**
	 * Clicks the voice button, checks the request's action and answers with the phrases as the
	 * result list; with no phrases the list is empty.
	 */
	private static void speak(SearchLayout search, String... phrases) {
		search.findViewById(R.id.btnVoiceSearch).performClick();
		Intent request = nextForResult(search).intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
		shadowOf(search).receiveResult(request, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(phrases))));
	}

	@Test
	public void keywordSearchOpensBookListAndDownloadsCovers() {
		SearchLayout search = searchLayout();
		((EditText) search.findViewById(R.id.etSearchKeyword)).setText("java");
		search.findViewById(R.id.ivSearch).performClick();

		BookList list = next(search, BookList.class);
		assertEquals(3, gallery(list).getCount());
		// The title field fills in only after the list loads, so waitFor treats an empty title as
		// not yet ready.
		assertEquals(book(list, 0).mTitle, waitFor(() -> text(list, R.id.txtTitle).isEmpty() ? null : text(list, R.id.txtTitle)));
		assertEquals(book(list, 0).mIsbn10, text(list, R.id.txtISBN));
		assertTrue(book(list, 0).mTitle.contains("Java"));
		// The third cover is expected to be downloaded, so the wait lasts until its bitmap is set.
		assertNotNull(waitFor(() -> book(list, 2).mBitmap));
	}

	@Test
	public void noMatchAndServiceErrorShowTheirMessages() {
		SearchLayout search = searchLayout();
		EditText keyword = (EditText) search.findViewById(R.id.etSearchKeyword);
		keyword.setText("zzyzx");
		search.findViewById(R.id.ivSearch).performClick();
		// A progress dialog counts as an alert dialog too, so the wait skips it until a message
		// dialog replaces it.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog ? null : ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("No books match the criteria. Please revise it and try again", dialogMessage());

		// reset drops the last dialog so the second wait cannot return the first message.
		ShadowAlertDialog.reset();
		keyword.setText("");
		search.findViewById(R.id.ivSearch).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog ? null : ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(dialogMessage().startsWith("Please enter"));
		assertEquals(null, shadowOf(search).getNextStartedActivity());
	}

	@Test
	public void voiceSearchWithOnePhraseSearchesAndWithSeveralAsks() {
		installRecognizer();
		SearchLayout search = searchLayout();
		assertTrue(search.findViewById(R.id.btnVoiceSearch).isEnabled());

		// One phrase fills the keyword field and starts the search; several open a choice list;
		// none gives a message.
		speak(search, "dune");
		assertEquals("dune", text(search, R.id.etSearchKeyword));
		BookList list = next(search, BookList.class);
		assertEquals("Dune", book(list, 0).mTitle);

		speak(search, "neuromancer", "necromancer");
		chooseItem("neuromancer");
		assertEquals("Neuromancer", book(next(search, BookList.class), 0).mTitle);

		speak(search);
		assertEquals("Voice not recognized. Please try again", dialogMessage());
	}

	@Test
	public void withoutRecognizerVoiceSearchIsOff() {
		SearchLayout search = searchLayout();
		assertFalse(search.findViewById(R.id.btnVoiceSearch).isEnabled());
		assertEquals("Voice recognizer not present", text(search, R.id.txtVoiceSearchInfo));
	}

	@Test
	public void advancedSearchByFieldsPagesOnAndByIsbnShowsDetails() {
		SearchLayout search = searchLayout();
		search.findViewById(R.id.btnAdvancedSearch).performClick();
		AdvancedSearch advanced = next(search, AdvancedSearch.class);
		((EditText) advanced.findViewById(R.id.etKeywords)).setText("programming");
		advanced.findViewById(R.id.btnSearch).performClick();
		BookList list = next(advanced, BookList.class);
		assertEquals(3, gallery(list).getCount());
		tapCover(list, 0, "More Titles");
		// More Titles fetches the next page and appends it, taking the gallery from 3 to 6 books.
		waitFor(() -> gallery(list).getCount() == 6 ? true : null);

		((EditText) advanced.findViewById(R.id.etKeywords)).setText("");
		((EditText) advanced.findViewById(R.id.etISBN)).setText("0465026567");
		advanced.findViewById(R.id.btnSearch).performClick();
		BookList one = next(advanced, BookList.class);
		// An ISBN search with one result titles the list Book Info.
		assertEquals("Book Info", text(one, R.id.txtLayoutTitle));
		tapCover(one, 0, "Book Details");
		BookDetails details = next(one, BookDetails.class);
		assertEquals("Gödel, Escher, Bach: An Eternal Golden Braid", text(details, R.id.txtTitle));
		assertEquals("Douglas R. Hofstadter", text(details, R.id.txtAuthor));
		assertEquals("9780465026562", text(details, R.id.txtISBN13));

		((EditText) advanced.findViewById(R.id.etISBN)).setText("0000000000");
		advanced.findViewById(R.id.btnSearch).performClick();
		// Only the arrival of a toast is awaited here; its text is not checked.
		waitFor(() -> ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "land")
	public void moreTitlesAppendsTheNextPage() {
		SearchLayout search = searchLayout();
		EditText keyword = (EditText) search.findViewById(R.id.etSearchKeyword);
		keyword.setText("programming");
		// Pressing Enter in the keyword field starts the search just as the search icon does.
		keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		BookList list = next(search, BookList.class);
		// The landscape layout must still contain the glBook view.
		assertNotNull(list.findViewById(R.id.glBook));
		assertEquals(3, gallery(list).getCount());
		String first = book(list, 0).mTitle;

		tapCover(list, 1, "More Titles");
		waitFor(() -> gallery(list).getCount() == 6 ? true : null);
		assertEquals(first, book(list, 0).mTitle);
		// Appending keeps the first title in place and the selection on the tapped cover at
		// position 1.
		assertEquals(1, gallery(list).getSelectedItemPosition());
		menuItem(list, "More Titles");

		tapCover(list, 1, "More Titles");
		// The next page brings the total to 7, after which the test expects the item at Menu.FIRST
		// + 4 to be absent from the prepared menu.
		waitFor(() -> gallery(list).getCount() == 7 ? true : null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		RoboMenu menu = new RoboMenu(list);
		list.onPrepareOptionsMenu(menu);
		assertEquals(null, menu.findItem(Menu.FIRST + 4));
	}

	@Test
	public void wishlistAddViewAndRemove() {
		SearchLayout search = searchLayout();
		((EditText) search.findViewById(R.id.etSearchKeyword)).setText("dune");
		search.findViewById(R.id.ivSearch).performClick();
		BookList list = next(search, BookList.class);
		tapCover(list, 0, "Book Details");
		BookDetails details = next(list, BookDetails.class);

		details.findViewById(R.id.btnMore).performClick();
		chooseItem("Add to wishlist");
		assertEquals("'Dune' has been successfully added to your wishlist", dialogMessage());
		// The neutral button of the success dialog opens the wishlist.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

		BookList wishlist = next(details, BookList.class);
		assertEquals("Wishlist", text(wishlist, R.id.txtLayoutTitle));
		assertEquals(1, gallery(wishlist).getCount());
		waitFor(() -> text(wishlist, R.id.txtTitle).equals("Dune") ? true : null);

		// The wishlist keeps only ISBN, title, author and image: the details are fetched by ISBN.
		tapCover(wishlist, 0, "Book Details");
		assertEquals("Ace", text(next(wishlist, BookDetails.class), R.id.txtPublisher));

		wishlist.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(wishlist, "Remove from Wishlist"));
		assertEquals("'Dune' has been successfully removed from your wishlist", dialogMessage());
		assertEquals(0, Database.GetDatabase(wishlist).FetchMyWishlist().size());
		// After removal the menu offers Add to Wishlist again.
		menuItem(wishlist, "Add to Wishlist");
	}
}
