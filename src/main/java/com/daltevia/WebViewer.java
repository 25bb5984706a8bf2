/*
 * Displays the URL given as the intent action in a WebView with a page-load progress bar and a
 * title taken from the "title" extra. Links open inside the same view, and both the on-screen and
 * hardware back keys step back through page history before leaving the activity.
 */
package com.daltevia;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

public class WebViewer extends Activity
{
	private WebView mWebView;
	
	private final String TAG = "WebViewer";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the request throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		
		setContentView(R.layout.web_viewer);
		
		setProgressBarVisibility(true);

		mWebView = (WebView)findViewById(R.id.wbWeb);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new ShoppingWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient(){
           @Override
           public void onProgressChanged(WebView view, int progress)
           {
                // WebView progress runs 0 to 100 while the window progress bar expects 0 to 10000,
                // so 42 becomes 4200.
                setProgress(progress * 100);
           }
        });
        mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.loadUrl(getIntent().getAction());
		Log.d(TAG, "Open " + getIntent().getAction());
		
		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
		// Callers must supply extras; without them getExtras() returns null and this line throws.
		txtTitle.setText(this.getIntent().getExtras().getString("title"));
		
		Button btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
		        if(mWebView.canGoBack())
		        {
		        	mWebView.goBack();
		        }
		        else
		        {
		        	WebViewer.this.finish();
		        }
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack())
        {
        	mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	private class ShoppingWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Every link loads in this same WebView rather than being handed to another app.
			view.loadUrl(url);
			return true;
		}
		
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
        }
	}
}
