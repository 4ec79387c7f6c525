/*
 * Turns an inflated layout holding a WebView, progress bar and back/close buttons into a browser
 * overlay that starts hidden. The constructor stores itself in a static field so showBrowser can
 * be called statically; it loads a URL on the UI thread and reveals the overlay. MyWebViewClient
 * shows the progress bar while each page loads. After the page requested by showBrowser finishes,
 * it clears history, so back then closes the overlay instead of returning to an earlier page.
 */
package com.evrevel.igl;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.evrevel.Knights.R;

@SuppressLint("SetJavaScriptEnabled")
public class iglBrowser {

	/**
	 * Last constructed instance. showBrowser and onBackButton go through it, so a browser must be
	 * constructed first.
	 */
	static iglBrowser m_browser;
	WebView m_webView;
	WebSettings m_webSettings;
	iglActivity m_mainActivity;
	MyWebViewClient m_webClient;
	View m_browserView;
	ImageButton m_backButton;
	ImageButton m_closeButton;
	
	public iglBrowser(iglActivity activity, View browserView)
	{
		m_browser = this;
		
		m_mainActivity = activity;
		m_browserView = browserView;
		m_browserView.setVisibility(View.INVISIBLE);

        m_webView = (WebView)m_browserView.findViewById(R.id.gree_webview);
        m_webSettings = m_webView.getSettings();
        m_webSettings.setJavaScriptEnabled(true);
        m_webClient = new MyWebViewClient();
		m_webView.setWebViewClient(m_webClient);
		m_webClient.m_progressBar = (ProgressBar) m_browserView.findViewById(R.id.web_loading_progress);
        
        // Back button handler
        m_backButton = (ImageButton) m_browserView.findViewById(R.id.gree_back);
		m_backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_webView.goBack();
			}
		});
		
		 m_closeButton = (ImageButton) m_browserView.findViewById(R.id.gree_close);
		 m_closeButton.setOnClickListener(new View.OnClickListener()
		 {
			@Override
			public void onClick(View v)
			{
				m_browserView.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	/**
	 * Returns true when the overlay was visible and consumed the back press, either by stepping
	 * back in history or by hiding the overlay. It returns false so that the caller handles back.
	 */
	public boolean onBackButton()
	{
		boolean ret = false;

		if (m_browser.m_browserView.getVisibility() == View.VISIBLE)
		{
			ret = true;

			if (m_webView.canGoBack())
			{
				// go back in the webView
				m_webView.goBack();
			}
			else
			{
				// close the webView
				m_browserView.setVisibility(View.INVISIBLE);
			}
		}

		return ret;
	}
	
	public static void showBrowser(final String url)
	{
		m_browser.m_mainActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				m_browser.m_webView.clearView();
		        m_browser.m_webView.loadUrl(url);
		        // the history is cleared once this page has loaded, so back closes the browser
		        m_browser.m_webClient.m_clearHistory = true;
				m_browser.m_browserView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private class MyWebViewClient extends WebViewClient
	{
    	public ProgressBar m_progressBar;
    	/**
    	 * Set by showBrowser and consumed by the next onPageFinished.
    	 */
    	boolean m_clearHistory;
		
		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
    	{
    		m_progressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
    	}
    	
    	@Override
    	public void onPageFinished(WebView view, String url)
    	{
    		m_progressBar.setVisibility(View.INVISIBLE);
    		if (m_clearHistory)
    		{
    			m_clearHistory = false;
    			view.clearHistory();
    		}
    		super.onPageFinished(view, url);
    	}
	}
}
