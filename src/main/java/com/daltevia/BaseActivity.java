/*
 * Gives every screen a shared base. onCreate stores the activity as both mActivity and mContext
 * and inflates the layout id that the subclass returns from getLayoutXML, so a subclass must call
 * super.onCreate before findViewById. showWait and hideWait wrap background work, and
 * ShowSimpleDialog shows a message with only an OK button.
 */
package com.daltevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Base of the app's screens: sets the content view from getLayoutXML() and gives the wait
 * indicator and the simple message dialog that the screens share.
 */
public abstract class BaseActivity extends Activity {
	private final String TAG = "BaseActivity";

	protected Activity mActivity;
	protected Context mContext;
	private ProgressDialog mPD;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		mContext = this;
		setContentView(getLayoutXML());
	}

	public abstract int getLayoutXML();

	void showWait(String txt) {
		// Each call builds a new dialog and replaces mPD, so hideWait can only cancel the one
		// shown last.
		mPD = new ProgressDialog(this);
		mPD.setCancelable(false);
		mPD.setCanceledOnTouchOutside(false);
		mPD.setMessage(txt);
		mPD.show();
	}

	void showWait() {
		showWait("Please wait...");
	}

	/**
	 * With no dialog showing, this only logs.
	 */
	void hideWait() {
		if (mPD != null && mPD.isShowing()) {
			Log.d(TAG, "hideWait cancelling...");
			mPD.cancel();
		} else {
			Log.d(TAG, "hideWait mPD failed to hide");
		}
	}

	void ShowSimpleDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", null);
		builder.show();
	}
}
