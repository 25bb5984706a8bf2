package com.daltevia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.daltevia.data.SharedData;
import com.eltavo.DataBaseHelper;

import java.io.File;

/**
 * Starts the app: sets up the database and temp directory off the UI thread, then opens
 * LocalOptions or SearchLayout.
 */
public class SplashScreen extends Activity {

	private final String TAG = "SplashScreen";

	/**
	 * Delay in milliseconds before leaving the splash when it isn't the first run.
	 */
	private final int SPLASH_DISPLAY_LENGTH = 2000;

	private final int REQUEST_LOCAL_OPTIONS = 1;

	private Database mDatabase;

	Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		mHandler = new Handler();

		WorkerThread thread = new WorkerThread();
		thread.start();
	}

	public void gotoNextLayout() {
		// create an Intent to take you over to the next Activity
		Intent mainIntent = new Intent(SplashScreen.this, SearchLayout.class);		
		
		// CLEAR_TOP together with finish() keeps the splash out of the back stack.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		SplashScreen.this.startActivity(mainIntent);
		SplashScreen.this.finish();
	}

	public void CreateDirectories() throws Exception {
		String tempDirectory = Configurations.DIR_TEMP;

		File tempFileDir = new File(tempDirectory);
		if (!tempFileDir.exists()) {
			tempFileDir.mkdirs();

			// mkdirs can fail without throwing, so the directory is checked again. If it is still
			// missing, the user is told to insert an SD card.
			if (!tempFileDir.exists()) {
				throw new Exception("Please insert sd card");
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// When LocalOptions returns, whatever its result, the app goes on to the search screen.
		if (requestCode == REQUEST_LOCAL_OPTIONS) {
			gotoNextLayout();
		}
	}

	class WorkerThread extends Thread {
		public void run() {
			super.run();

			mDatabase = Database.GetDatabase(SplashScreen.this);
			DataBaseHelper.initializeDB(SplashScreen.this);

			try {
				CreateDirectories();
			} catch (final Exception e) {
				// The toast must be shown on the UI thread. Startup continues after this error.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(SplashScreen.this, e.getMessage(), Toast.LENGTH_LONG).show();
					}
				});
			}

			if (SharedData.msAskingAgain) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// create an Intent to take you over to the next
						// Activity
						Intent intent = new Intent(SplashScreen.this,
								LocalOptions.class);
						intent.setAction("timer on");

						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						SplashScreen.this.startActivityForResult(intent,
								REQUEST_LOCAL_OPTIONS);
					}
				});
			}
			// not asking again -> checking for first time
			else {
				// IF IT IS THE FIRST TIME THEN TRY TO GET LOCATION
				if (mDatabase.IsFirstTime()) {
					// Called from the worker thread and starts the next activity directly, without
					// a delay.
					gotoNextLayout();
				} else {
					// If is not the first time then show the splash for
					// some time and start the next activity
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							gotoNextLayout();
						}
					}, SPLASH_DISPLAY_LENGTH);
				}
			}
		}
	}
}
