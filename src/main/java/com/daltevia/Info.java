/*
 * Shows the installed version name, read from the package manager, in the layout from
 * getLayoutXML; Back finishes the screen.
 */
package com.daltevia;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the app's name and its version.
 */
public class Info extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
		// If the package is not found, the stack trace is printed and the text keeps its layout
		// value.
		try {
			txtVersion.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public int getLayoutXML() {
		return R.layout.info;
	}
}
