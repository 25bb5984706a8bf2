/*
 * Drives a first start to LocalOptions through AppTestCase helpers, clicks Done, asserts RESULT_OK
 * from Robolectric's shadow, then passes the activity to returnToSplash.
 */
package com.daltevia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;

public class StartTest extends AppTestCase {

	@Test
	public void firstStartShowsLocalOptionsThenSearch() {
		LocalOptions options = startToLocalOptions();

		options.findViewById(R.id.btnDone).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());

		returnToSplash(options);
	}
}
