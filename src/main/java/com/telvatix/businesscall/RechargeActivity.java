/*
 * Loads a web page in a WebView, by default a recharge page, or a registration page when the
 * launch extras ask for it. Links clicked inside the page stay in the same WebView. Before each
 * such load, cookies held by the shared HTTP client are copied into the WebView cookie store, but
 * only those whose domain matches the target host. A progress bar follows page loading, and the
 * back key walks the page history before leaving the screen.
 */
package com.telvatix.businesscall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvatix.common.http.HttpClientFactory;

import java.util.List;
import java.util.Locale;

import org.apache.http.cookie.Cookie;

/**
 * 此界面加载WEB页面，实现充值功能；
 */
public class RechargeActivity extends Activity implements View.OnClickListener {
	
	private WebView pWebView;
	private ProgressBar progressBar;
	private TextView titleView;
	/**
	 * Default page; it is replaced only when the launch extras carry type "register".
	 */
	private String url = "http://waphb.189.cn/rechargesurebank.shtml?doType=self";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_layout);
		findViewById(R.id.guide_back_btn).setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.guide_title);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Any other type, or no extras at all, keeps the default page and title.
			if ("register".equals(extras.getString("type"))) {
				url = "http://call.example/wap/register";
				titleView.setText(R.string.str_register);
			} 
		}
		pWebView = (WebView) findViewById(R.id.guide_webview);
		WebSettings webSettings = pWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setSupportZoom(true); // 设置可以支持缩放
		webSettings.setBuiltInZoomControls(true); // 设置出现缩放工具
		/* 设置WebView初始缩放比例 */
		pWebView.setInitialScale(25);
		pWebView.setWebViewClient(new SampleWebViewClient());
		pWebView.loadUrl(url);

		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		pWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {
				progressBar.setProgress(progress);
				// The bar is hidden only at full progress and shown again as soon as a new load
				// reports less.
				if (progress == 100) {
					progressBar.setVisibility(View.GONE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back first steps through the page history and closes the screen only when there is none
		// left.
		if (pWebView.canGoBack())
			pWebView.goBack();
		else
			super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.guide_back_btn:
			finish();
			break;
		}
	}
	
	private class SampleWebViewClient extends WebViewClient {
		
		  @Override
		  public boolean shouldOverrideUrlLoading(WebView view, String url) {
			  //同步cookie，共享session
			  synCookies(getApplicationContext(), url);
			    //load url
			  view.loadUrl(url);
			  // Returning true after loading the URL itself keeps navigation inside this WebView,
			  // with cookies synced first.
			  return true;
		  }
	 }
	/**
	 * 在loadUrl函数前调用此方法，
	 * @param context  上下文
	 * @param url 加载的url（需要cookie的）
	 */
	public static void synCookies(Context context, String url) {
	    //得到cookie，根据name=value; domain构建字符串，添加到cookiemanager中
	    List<Cookie> cookies = HttpClientFactory.getHttpClient().getCookieStore().getCookies();
	    // CookieSyncManager needs createInstance before getInstance is called below.
	    CookieSyncManager.createInstance(context);
	    CookieManager cookieManager = CookieManager.getInstance();
	    cookieManager.setAcceptCookie(true);//允许接受 cookies
	    // A null URL gives a null host, which matches no cookie, so nothing is copied.
	    String host = url == null ? null : Uri.parse(url).getHost();
	    for (Cookie c: cookies){
	        if (!domainMatches(host, c.getDomain()))
	            continue;
	        String cookiestr = c.getName() + "=" + c.getValue() + "; " + "domain=" +c.getDomain();
	        cookieManager.setCookie(url, cookiestr);
	        CookieSyncManager.getInstance().sync();
	    }
	}

	/**
	 * Matches the host against the cookie domain without case, after removing one leading dot. For
	 * example, host "pay.a.com" matches domain ".a.com" (trimmed to "a.com") by the dotted suffix.
	 * Host "xa.com" does not match "a.com", because the suffix must start with a dot. A domain
	 * that is empty after trimming matches nothing.
	 */
	private static boolean domainMatches(String host, String domain) {
	    if (host == null || domain == null)
	        return false;
	    String h = host.toLowerCase(Locale.US);
	    String d = domain.toLowerCase(Locale.US);
	    if (d.startsWith("."))
	        d = d.substring(1);
	    if (d.length() == 0)
	        return false;
	    return h.equals(d) || h.endsWith("." + d);
	}
}
