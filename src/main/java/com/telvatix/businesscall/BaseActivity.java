package com.telvatix.businesscall;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * 带侧滑菜单的Activity。
 * The window holds a SlidingMenu: setContentView puts the page into its above view and
 * setBehindContentView puts the menu under it. Being a SherlockFragmentActivity, the menu key
 * reaches onPrepareOptionsMenu(com.actionbarsherlock.view.Menu) of the subclass.
 */
public class BaseActivity extends SherlockFragmentActivity {

	private SlidingMenu mSlidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
		super.setContentView(mSlidingMenu);
	}

	/**
	 * 设置页面的布局：放在侧滑菜单的上层
	 */
	@Override
	public void setContentView(int layoutResID) {
		mSlidingMenu.setContent(getLayoutInflater().inflate(layoutResID, null));
	}

	/**
	 * 设置侧滑菜单的布局：放在页面的下层
	 */
	public void setBehindContentView(int layoutResID) {
		mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, null));
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}
}
