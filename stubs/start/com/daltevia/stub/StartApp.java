// Launcher for `mvn -B test -Pstart`: it plays the part of Android (there is no device here) and no
// more. It launches SplashScreen through Robolectric, lets the app run in real time, creates each
// activity that the app starts, hands results back to the activity that asked for them, and stops
// at the first screen that waits for the user. It prints that screen's class and visible texts and
// saves it as target/screens/start.png.
package com.daltevia.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltevia.SplashScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/** A screen that starts nothing for this long is waiting for the user. */
	private static final long QUIET_MILLIS = 5000;
	private static final long STEP_MILLIS = 50;

	private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
	private final Map<Activity, ShadowActivity.IntentForResult> mRequests = new HashMap<>();
	private final Map<Activity, Activity> mAskers = new HashMap<>();

	@Test
	public void start() throws Exception {
		mStack.add(Robolectric.buildActivity(SplashScreen.class).setup());
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < QUIET_MILLIS) {
			Thread.sleep(STEP_MILLIS);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
			if (step()) {
				quietSince = System.currentTimeMillis();
			}
		}
		Activity top = mStack.get(mStack.size() - 1).get();
		System.out.println("Waiting for the user: " + top.getClass().getName());
		printTexts(top.getWindow().getDecorView());
		save(top.getWindow().getDecorView(), new File("target/screens/start.png"));
	}

	/** Starts what the app asked for and returns finished screens' results; true if anything moved. */
	private boolean step() throws Exception {
		ActivityController<? extends Activity> top = mStack.get(mStack.size() - 1);
		// Robolectric records every start, with requestCode -1 for a plain startActivity; the
		// screen on top is the one that asked.
		ShadowActivity.IntentForResult request = shadowOf(top.get()).getNextStartedActivityForResult();
		// Intents without a component are dropped here, whereas Android resolves an implicit
		// intent to an activity that matches it.
		if (request != null && request.intent.getComponent() != null) {
			top.pause();
			// Every start pushes a new screen, so launch flags such as FLAG_ACTIVITY_CLEAR_TOP or
			// FLAG_ACTIVITY_SINGLE_TOP are ignored here, unlike Android, which honours them.
			ActivityController<? extends Activity> started = Robolectric.buildActivity(
					Class.forName(request.intent.getComponent().getClassName()).asSubclass(Activity.class),
					request.intent).setup();
			top.stop();
			if (request.requestCode >= 0) {
				mRequests.put(started.get(), request);
				mAskers.put(started.get(), top.get());
			}
			mStack.add(started);
			return true;
		}
		for (ActivityController<? extends Activity> controller : new ArrayList<>(mStack)) {
			Activity activity = controller.get();
			if (activity.isFinishing()) {
				boolean wasTop = controller == top;
				mStack.remove(controller);
				if (wasTop) {
					controller.pause();
				}
				ShadowActivity.IntentForResult asked = mRequests.remove(activity);
				Activity asker = mAskers.remove(activity);
				if (asked != null) {
					shadowOf(asker).receiveResult(asked.intent, shadowOf(activity).getResultCode(),
							shadowOf(activity).getResultIntent());
				}
				if (wasTop && !mStack.isEmpty()) {
					mStack.get(mStack.size() - 1).restart().resume();
				}
				controller.stop().destroy();
				return true;
			}
		}
		return false;
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void save(View view, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + file);
	}
}
