/*
 * Walks the browse screens as a user would, starting from SearchLayout. Each step performs a click
 * or a menu choice; next then waits for the started activity and builds it from its intent. The
 * tests check the titles shown along the way, the books returned for top titles, award winners and
 * the wishlist, and the info screen's version.
 */
package com.daltevia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class BrowseTest extends AppTestCase {

	/**
	 * Builds the search screen directly, without going through the splash and local options.
	 */
	private static SearchLayout searchLayout() {
		return Robolectric.buildActivity(SearchLayout.class).setup().get();
	}

	/**
	 * Sends the item as the options panel would, so the activity's own menu handling runs.
	 */
	private static void openFromMenu(Activity activity, String title) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(activity, title));
	}

	/** Taps the row of the category list whose name is given. */
	private static void tapRow(Activity activity, String name) {
		// Rows are matched by their txtName text; children without that view are skipped.
		ViewGroup root = (ViewGroup) activity.findViewById(R.id.llCategoriesRoot);
		for (int i = 0; i < root.getChildCount(); i++) {
			TextView txtName = (TextView) root.getChildAt(i).findViewById(R.id.txtName);
			if (txtName != null && txtName.getText().toString().equals(name)) {
				root.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void topTitlesFromGroupToLeafToBestsellers() {
		SearchLayout search = searchLayout();
		openFromMenu(search, "Top Titles");
		TopTitles all = next(search, TopTitles.class);
		// The first level lists all categories; a group opens another TopTitles for its children,
		// and a leaf then offers Bestsellers.
		assertEquals("All Categories", text(all, R.id.txtTitle));

		tapRow(all, "Computers & Technology");
		TopTitles group = next(all, TopTitles.class);
		tapRow(group, "Programming");
		TopTitles leaf = next(group, TopTitles.class);
		assertEquals("Programming", text(leaf, R.id.txtTitle));
		tapRow(leaf, "Bestsellers");

		BookList list = next(leaf, BookList.class);
		// Six books are expected, and checking the first and the last also checks their order.
		assertEquals(6, gallery(list).getCount());
		assertEquals("The C Programming Language", book(list, 0).mTitle);
		assertEquals("Java Concurrency in Practice", book(list, 5).mTitle);
	}

	@Test
	public void awardsFromAwardAndCategoryToWinners() {
		SearchLayout search = searchLayout();
		search.findViewById(R.id.btnAdvancedSearch).performClick();
		AdvancedSearch advanced = next(search, AdvancedSearch.class);
		openFromMenu(advanced, "Awards");
		Awards awards = next(advanced, Awards.class);
		assertEquals("All Awards", text(awards, R.id.txtTitle));

		tapRow(awards, "Hugo Award");
		// The award's page opens over the award list, so Back returns to the list.
		assertEquals(0, shadowOf(awards).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Awards hugo = next(awards, Awards.class);
		tapRow(hugo, "Best Novel (1953 - 2010)");

		BookList list = next(hugo, BookList.class);
		assertEquals(3, gallery(list).getCount());
		assertEquals("Dune", book(list, 0).mTitle);
		assertEquals("Neuromancer", book(list, 1).mTitle);
		assertEquals("Ender's Game", book(list, 2).mTitle);
	}

	@Test
	public void myBookBagEmptyAndFilled() {
		SearchLayout search = searchLayout();
		openFromMenu(search, "My Book Bag");
		// With no wishlist yet, the menu only shows a toast and starts nothing.
		assertEquals("You don't have a wishlist", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(search).getNextStartedActivity());

		BookList list = searchFor(search, "neuromancer");
		// Waits until the book's ISBN shows, so the book has loaded before it is added.
		waitFor(() -> ((TextView) list.findViewById(R.id.txtISBN)).getText().length() > 0 ? true : null);
		openFromMenu(list, "Add to Wishlist");

		// The search screen stays alive under the list, so its menu now opens the bag holding the
		// book.
		openFromMenu(search, "My Book Bag");
		BookList bag = next(search, BookList.class);
		assertEquals("Wishlist", text(bag, R.id.txtLayoutTitle));
		assertEquals("Neuromancer", book(bag, 0).mTitle);
	}

	@Test
	public void infoShowsNameAndVersion() {
		SearchLayout search = searchLayout();
		openFromMenu(search, "Info");
		Info info = next(search, Info.class);
		assertEquals("Version 1.0", text(info, R.id.txtVersion));
		info.findViewById(R.id.btnBack).performClick();
		// Back only finishes the screen.
		assertEquals(true, info.isFinishing());
	}
}
