/*
 * Drives LocalOptions from the app's real start: the splash opens it for a result, and after Done
 * the result goes back to the splash. Each test makes a choice, resets the app state and opens
 * LocalOptions again. This checks that the choice was read back from storage and was not just left
 * in the statics.
 */
package com.daltevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.daltevia.data.SharedData;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LocalOptionsTest extends AppTestCase {

	/** Done stores the choice; a new start of the app reads it back before asking again. */
	private LocalOptions doneAndRestart(LocalOptions options) {
		// Done must come first, so UpdateConfigData stores the choice before the statics are
		// reset.
		options.findViewById(R.id.btnDone).performClick();
		returnToSplash(options);
		// Resets SharedData to its defaults and closes the database, so only what Done stored
		// remains.
		restartApp();
		return startToLocalOptions();
	}

	@Test
	public void zipCodeIsStoredAndReadBack() {
		LocalOptions options = startToLocalOptions();
		options.findViewById(R.id.llZip).performClick();
		answer(R.id.etZip, "48104");
		// OK with a value moves the checkmark to zip at once.
		assertEquals(View.VISIBLE, options.findViewById(R.id.ivZip).getVisibility());

		options = doneAndRestart(options);
		assertEquals(SharedData.LOCAL_OPTION_ZIP_CODE, SharedData.msLocalOption);
		assertEquals("48104", SharedData.msLastZipCode);
		assertEquals("48104", text(options, R.id.txtValues));
	}

	@Test
	public void radiusIsStoredAsMilesAndAskedAgainFromTheValuesRow() {
		LocalOptions options = startToLocalOptions();
		// A zip is set first, so the test can show that switching to the radius keeps it.
		options.findViewById(R.id.llZip).performClick();
		answer(R.id.etZip, "94301");
		options.findViewById(R.id.llLocation).performClick();
		answer(R.id.etRadius, "25");
		assertEquals(SharedData.LOCAL_OPTION_CURRENT_LOCATION, SharedData.msLocalOption);
		// In the radius mode the values row reopens the radius dialog, prefilled with "25" taken
		// from "25 miles".
		options.findViewById(R.id.llValues).performClick();
		EditText radius = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.etRadius);
		assertEquals("25", radius.getText().toString());
		answer(R.id.etRadius, "5");

		doneAndRestart(options);
		assertEquals(SharedData.LOCAL_OPTION_CURRENT_LOCATION, SharedData.msLocalOption);
		assertEquals("5 miles", SharedData.msLastMiles);
		assertEquals("94301", SharedData.msLastZipCode);
	}

	@Test
	public void schoolPickerFiltersFromThreeLettersAndIsReadBack() {
		LocalOptions options = startToLocalOptions();
		options.findViewById(R.id.llSchool).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText code = (EditText) dialog.findViewById(R.id.iata_code);
		ListView list = (ListView) dialog.findViewById(R.id.iata_list);
		// all is the unfiltered count, which two letters leave unchanged.
		int all = list.getAdapter().getCount();
		code.setText("St");
		assertEquals(all, list.getAdapter().getCount());
		code.setText("Sta");
		// From three letters on the list filters, and "Sta" leaves one school.
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		// Picking the row closes the dialog and calls onItemReturn.
		assertTrue(!dialog.isShowing());
		assertEquals("Stanford University", SharedData.msLastSchool.mSchoolName);

		doneAndRestart(options);
		assertEquals(SharedData.LOCAL_OPTION_MY_SCHOOL, SharedData.msLocalOption);
		assertEquals("Stanford University", SharedData.msLastSchool.mSchoolName);
		// The school's coordinates also come back after the restart.
		assertEquals(37.4275, SharedData.msLastSchool.mLat, 1e-6);
		assertEquals(-122.1697, SharedData.msLastSchool.mLong, 1e-6);
	}

	@Test
	public void notIncludedHidesTheValues() {
		LocalOptions options = startToLocalOptions();
		options.findViewById(R.id.llNotInclude).performClick();
		// Not included hides the values row entirely, not just its text.
		assertEquals(View.GONE, options.findViewById(R.id.llValues).getVisibility());

		doneAndRestart(options);
		assertEquals(SharedData.LOCAL_OPTION_NOT_INCLUDED, SharedData.msLocalOption);
	}

	@Test
	public void notAskingAgainGoesStraightToSearchAfterTheSplash() {
		LocalOptions options = startToLocalOptions();
		options.findViewById(R.id.llNoAskingAgain).performClick();
		// After one tap msAskingAgain is false, so the mark shows.
		assertEquals(View.VISIBLE, options.findViewById(R.id.ivNoAskingAgain).getVisibility());
		options.findViewById(R.id.btnDone).performClick();
		returnToSplash(options);
		restartApp();

		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// The splash shows for its delay first; the clock moves on while the test waits.
		Intent intent = waitFor(() -> {
			// Each pass moves the clock 100 ms, so the splash's delay runs out within the wait.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return shadowOf(splash).getNextStartedActivity();
		});
		assertEquals(SearchLayout.class.getName(), intent.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
