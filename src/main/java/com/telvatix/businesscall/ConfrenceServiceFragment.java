/*
 * Shows three server list pages (meetings, calls and SMS) in one WebView, switched by a radio
 * group; url holds the page currently chosen. Cookies from the shared HTTP client are copied into
 * the WebView before each load. When a page whose URL contains login starts loading, a worker
 * thread logs in with the stored credentials and reloads url on success. The run method does the
 * same login. On failure it shows a local message whose click handler calls refresh through a
 * JavaScript interface, which starts run again on a new thread.
 */
package com.telvatix.businesscall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import com.telvatix.common.http.HttpClientFactory;
import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.task.LoginTask;
import com.telvatix.preferences.BasePreferences;
import com.telvatix.preferences.TeleconferencePreferences;
import com.telvatix.util.ActivityUtil;

import java.util.List;
import java.util.Locale;

import org.apache.http.cookie.Cookie;

public class ConfrenceServiceFragment extends Fragment 
		implements RadioGroup.OnCheckedChangeListener, Runnable{

	private WebView pWebView;
	private ProgressBar progressBar;
	/**
	 * The page currently chosen. It is set in onCreateView and onCheckedChanged and reloaded after
	 * each successful re-login.
	 */
	private String url;
	
	/**
	 * These paths build the three page URLs, and onBackPressed also uses them to tell when a
	 * top-level list is showing.
	 */
	private final String conf_wap_url = "/wap/meeting!meetingList.action";
	private final String call_wap_url = "/wap/meeting!callList.action";
	private final String sms_wap_url = "/wap/meeting!smsList.action";
	private Handler handler = new Handler();
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {	
		View v = inflater.inflate(R.layout.conference_service, container, false);
		RadioGroup serviceRg = (RadioGroup) v.findViewById(R.id.service_radiogroup);
		serviceRg.setOnCheckedChangeListener(this);

        pWebView = (WebView)v.findViewById(R.id.service_webview);
        pWebView.getSettings().setJavaScriptEnabled(true); 
        pWebView.getSettings().setLoadsImagesAutomatically(true);
        pWebView.getSettings().setSupportZoom(true); 
        pWebView.getSettings().setBuiltInZoomControls(true); 
        pWebView.setInitialScale(25);
        pWebView.setWebViewClient(new SampleWebViewClient());
        progressBar = (ProgressBar)v.findViewById(R.id.progressbar);
        pWebView.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int progress){
				progressBar.setProgress(progress);
				if(progress == 100)
					progressBar.setVisibility(View.GONE);
				else 
					progressBar.setVisibility(View.VISIBLE);
			}
		}); 
        
        // The meeting list is the first page shown.
        url = "http://call.company.example"+conf_wap_url;
        synCookies(getActivity().getApplicationContext(), url);
        pWebView.loadUrl(url);  
		return v;
    }
	
	/**
	 * Returns true only when it handled Back by going back in WebView history. On any of the three
	 * list pages, or with no history, it returns false and leaves Back to the caller.
	 */
	public boolean onBackPressed() {
		String url = pWebView.getUrl();
		if (!url.contains(conf_wap_url) && !url.contains(call_wap_url) && !url.contains(sms_wap_url)){
			boolean b = pWebView.canGoBack();
			if (b)
				pWebView.goBack();
			return b;
		}
		return false;
	}
	
	@Override
	public void run() {
		BasePreferences.load(this.getActivity());
		final String acc = TeleconferencePreferences.getUsername();
		String pwd = TeleconferencePreferences.getPassword();
		LoginTask task = new LoginTask(acc, pwd, this.getActivity());
		final int returnCode = task.execute();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A return code of 0 counts as success here, and the current url is reloaded with
				// fresh cookies.
				if (returnCode == 0) {
					Log.i("ConfrenceServiceFragment", url);
					synCookies(getActivity().getApplicationContext(), url);
		        	pWebView.loadUrl(url);
				} else {
					Log.i("ConfrenceServiceFragment", "login retCode: "+returnCode);
					pWebView.getSettings().setDefaultTextEncodingName("UTF-8");
	        		pWebView.loadData("请先确保联网后再点击屏幕，重新加载", "text/html; charset=UTF-8", "UTF-8");
	        		// Registers this fragment as window.webclick so the injected script can call
	        		// refresh.
	        		pWebView.addJavascriptInterface(ConfrenceServiceFragment.this, "webclick");
					addWebviewClickListner();
				}
			}
		});		
	}
	
	/**
	 * Injected right after the message page, this script makes any click on the document call
	 * window.webclick.refresh().
	 */
	private void addWebviewClickListner(){		
	    pWebView.loadUrl("javascript:(function(){ "+
	                        "document.onclick=function(){ window.webclick.refresh(); }"+
	                    "})()");
	}
	
	/**
	 * Callable from page JavaScript. Each call starts run on a new thread.
	 */
	@JavascriptInterface
	public void refresh(){
		(new Thread(this)).start();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each radio button points url at one list page, copies cookies for it and loads it; any
		// other id leaves url unchanged.
		switch(checkedId){
			case R.id.service_conf_rb:
				url = "http://call.company.example"+conf_wap_url;
	        	synCookies(getActivity().getApplicationContext(), url);
           		pWebView.loadUrl(url);
				break;
			case R.id.service_call_rb:
				url = "http://call.company.example"+call_wap_url;
	        	synCookies(getActivity().getApplicationContext(), url);
           		pWebView.loadUrl(url);
				break;
			case R.id.service_sms_rb:
				url = "http://call.company.example"+sms_wap_url;
	        	synCookies(getActivity().getApplicationContext(), url);
           		pWebView.loadUrl(url);
				break;
		}
	}
	
	private class SampleWebViewClient extends WebViewClient {
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Cookies for the target URL are copied before the WebView loads it; returning true
			// means this client did the load.
			synCookies(ConfrenceServiceFragment.this.getActivity(), url); 
		    view.loadUrl(url);
		    Log.i("shouldOverrideUrlLoading", "url = "+url);
		    return true;
		}
		@Override
	    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			Log.i("onPageStarted", "url = "+url);
			// Any URL containing login sets off a background re-login. On success the fragment's
			// current url is reloaded, not the login page.
			if(url.contains("login")){
				// The login runs off the UI thread; its result is handled back on it.
				new Thread(new Runnable() {
					@Override
					public void run() {
						BasePreferences.load(ConfrenceServiceFragment.this.getActivity());
						String acc = TeleconferencePreferences.getUsername();
						String pwd = TeleconferencePreferences.getPassword();
						LoginTask task = new LoginTask(acc, pwd, ConfrenceServiceFragment.this.getActivity());
						final int retCode = task.execute();
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (retCode == ReturnCode.success) {
										synCookies(getActivity().getApplicationContext(), ConfrenceServiceFragment.this.url);
										view.loadUrl(ConfrenceServiceFragment.this.url);
								} else {
									ActivityUtil.checkReturnCode(ConfrenceServiceFragment.this.getActivity(), retCode, null);
									// On failure the error is reported, then the base
									// onPageStarted runs as it would without this override.
									SampleWebViewClient.super.onPageStarted(view, url, favicon);
								}
							}
						});
					}
				}).start();
			}			
		}
	}
	
	/**
	 * Only cookies whose domain matches the URL's host are copied. Each one is written as
	 * name=value with its domain and synced right after.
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
	 * The domain is lowercased and its leading dot removed before the check. Example: .b.c becomes
	 * b.c, which matches hosts b.c and a.b.c but not ab.c.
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
