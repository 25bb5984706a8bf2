package com.daltevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.daltevia.data.SchoolData;
import com.daltevia.data.SharedData;

import java.util.function.Supplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs the app's screens as Android would: the app's threads are real, so a test waits for them
 * while the main looper delivers their messages. Robolectric keeps statics across tests, so the
 * app's static state starts from its defaults in each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@Before
	public void resetAppState() {
		Database.CloseDatabase();
		SharedData.msApiKey = null;
		SharedData.msAskingAgain = true;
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
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.get();
			if (value != null || System.currentTimeMillis() > end) {
				assertNotNull("timed out", value);
				return value;
			}
			try {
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
		mSplash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		mLocalOptionsRequest = nextForResult(mSplash);
		assertEquals(LocalOptions.class.getName(), mLocalOptionsRequest.intent.getComponent().getClassName());
		return Robolectric.buildActivity(LocalOptions.class, mLocalOptionsRequest.intent).setup().get();
	}

	/** Hands LocalOptions' result back to the splash, which then opens SearchLayout. */
	protected SearchLayout returnToSplash(LocalOptions options) {
		shadowOf(mSplash).receiveResult(mLocalOptionsRequest.intent, shadowOf(options).getResultCode(),
				shadowOf(options).getResultIntent());
		return next(mSplash, SearchLayout.class);
	}

	/** Ends the app's process state, as a new start of the app would find it. */
	protected void restartApp() {
		resetAppState();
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
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}
}
