/*
 * Shows a title-less about screen whose version line is filled from the app's own package info.
 * The back button only finishes the activity. getCurrentVersionInfo must run before the text view
 * is set, because that call is what fills curVersionName.
 */
package com.telvatix.businesscall;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class AboutActivity extends Activity {

	private String curVersionName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		getCurrentVersionInfo();
		TextView ver_tv = (TextView)findViewById(R.id.version);
		ver_tv.setText(getString(R.string.about_version, curVersionName));
		findViewById(R.id.about_back_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	private void getCurrentVersionInfo(){
		PackageManager manager = getPackageManager();
		String packageName = getPackageName();
		try {
			// If the package lookup fails, the exception is swallowed and curVersionName stays
			// null, so the formatted version string receives null.
			curVersionName = manager.getPackageInfo(packageName, 0).versionName;
		} catch (NameNotFoundException e) {
		}
	}


}
