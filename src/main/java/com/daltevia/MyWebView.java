/*
 * Activity that loads the URL passed as the launching intent's action into the web view, and shows
 * the optional "title" extra in the top title text view.
 */
package com.daltevia;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.TextView;

public class MyWebView extends BaseActivity {
	final String TAG = "MyWebView";

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, getIntent().getAction());

		// Views come from the layout given by getLayoutXML, which BaseActivity inflates.
		WebView wv = (WebView)findViewById(R.id.wbWeb);
		wv.loadUrl(getIntent().getAction());
		TextView txtTopTitle = (TextView)findViewById(R.id.txtTopTitle);
		String title = getIntent().getStringExtra("title");
		// Without the extra, the title view keeps the layout's own text.
		if(title != null) {
			txtTopTitle.setText(title);
		}
	}

	@Override
	public int getLayoutXML() {
		return R.layout.web_view;
	}
}
