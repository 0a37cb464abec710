/*
 * Shows the report page for an ecpId taken from the intent extras, inside a WebView. On create, a
 * worker thread logs in again with the stored credentials. Back on the UI thread, a return code of
 * 0 copies the HTTP client's cookies into the WebView cookie store and loads the report; any other
 * code shows a local message page. Links inside the page stay in the WebView, with cookies copied
 * again for each new URL, and Back walks the page history before closing the activity.
 */
package com.telvatix.businesscall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.telvatix.common.http.HttpClientFactory;
import com.telvatix.common.http.task.LoginTask;
import com.telvatix.preferences.BasePreferences;
import com.telvatix.preferences.TeleconferencePreferences;

import java.util.List;
import java.util.Locale;

import org.apache.http.cookie.Cookie;

public class ConfrenceReportActivity extends Activity implements View.OnClickListener {

	private WebView pWebView;
	private ProgressBar progressBar;
	private Handler handler = new Handler();
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
        setContentView(R.layout.conference_report);
        findViewById(R.id.report_back_btn).setOnClickListener(this);
        
        pWebView = (WebView)findViewById(R.id.report_webview);
        pWebView.getSettings().setJavaScriptEnabled(true); 
        pWebView.getSettings().setLoadsImagesAutomatically(true);
        pWebView.getSettings().setSupportZoom(true); 
        pWebView.getSettings().setBuiltInZoomControls(true); 
        // Starts zoomed out to 25 percent; built-in zoom controls let the user enlarge the page.
        pWebView.setInitialScale(25);
        pWebView.setWebViewClient(new SampleWebViewClient());
        progressBar = (ProgressBar)findViewById(R.id.progressbar);
        pWebView.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int progress){
				progressBar.setProgress(progress);
				// At 100 the bar is hidden; any lower progress shows it again.
				if(progress == 100)
					progressBar.setVisibility(View.GONE);
				else
					progressBar.setVisibility(View.VISIBLE);
			}
		});
        // The login is network work, so it runs off the UI thread, and the handler posts the
        // outcome back.
        Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				BasePreferences.load(ConfrenceReportActivity.this);
				final String acc = TeleconferencePreferences.getUsername();
				String pwd = TeleconferencePreferences.getPassword();
				LoginTask task = new LoginTask(acc, pwd, ConfrenceReportActivity.this);
				final int returnCode = task.execute();
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Here 0 is treated as a successful login.
						if (returnCode == 0) {
							Bundle bundle = getIntent().getExtras();
			        		// With no extras, nothing is loaded and the WebView stays blank.
			        		if(bundle!=null){
			            		String url = "http://call.company.example/wap/meetingDetail?ecpId=";
			            		url += bundle.getString("ecpId");
			            		synCookies(getApplicationContext(), url);
			            		pWebView.loadUrl(url);
			            	}
						} else {
							// Sets the encoding and passes an explicit UTF-8 charset so the
							// non-ASCII message renders correctly.
							pWebView.getSettings().setDefaultTextEncodingName("UTF-8");
			        		pWebView.loadData("请先联网再"+getString(R.string.str_menu_view_report), "text/html; charset=UTF-8", "UTF-8");
						}
					}
				});
			}
        });
		thread.start();
    }
	
	public void onBackPressed() {
		// Back steps through the page history first; the activity closes only when no history is
		// left.
		if (pWebView.canGoBack()) {
			pWebView.goBack();
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.report_back_btn:
				this.finish();
				break;
		}
	}
	
	private class SampleWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        	// Cookies are copied before every in-page navigation so each new URL carries the HTTP
        	// client's session. Returning true means this client performs the load itself.
        	synCookies(getApplicationContext(), url);
            view.loadUrl(url);
            return true;
        }
	}
	
	/**
	 * Copies the shared HTTP client's cookies into the WebView cookie manager, keeping only those
	 * whose domain matches the URL's host. Each cookie is set as name=value with its domain and
	 * then synced.
	 */
	public static void synCookies(Context context, String url)
	{
	    List<Cookie> cookies = HttpClientFactory.getHttpClient().getCookieStore().getCookies();

	    CookieSyncManager.createInstance(context);
	    CookieManager cookieManager = CookieManager.getInstance();
	    cookieManager.setAcceptCookie(true);

	    String host = Uri.parse(url).getHost();
	    for (Cookie cookie : cookies) {
		    if (!domainMatches(host, cookie.getDomain())) {
			    continue;
		    }
		    String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
		    cookieManager.setCookie(url, cookieString);
            CookieSyncManager.getInstance().sync();
	    }
	}

	/**
	 * A case-insensitive suffix match on a dot boundary, with a leading dot on the domain dropped.
	 * A null argument or an empty domain never matches. Example: host a.b.c with domain .b.c gives
	 * d = b.c, and a.b.c ends with .b.c, so it matches; host ab.c does not.
	 */
	private static boolean domainMatches(String host, String domain) {
		if (host == null || domain == null) {
			return false;
		}
		String h = host.toLowerCase(Locale.US);
		String d = domain.toLowerCase(Locale.US);
		if (d.startsWith(".")) {
			d = d.substring(1);
		}
		return d.length() > 0 && (h.equals(d) || h.endsWith("." + d));
	}
}
