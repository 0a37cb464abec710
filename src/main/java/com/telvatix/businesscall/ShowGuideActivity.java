/*
 * Shows a portrait-only guide with no title bar, made of five image pages in a pager with one
 * indicator dot per page. Opening it sets the show-guide preference to false and saves it right
 * away. A three-second countdown shows the remaining seconds; when it ends, the skip button
 * appears, pager scrolling is switched on and the page listener that moves the dots is attached.
 * The back key is ignored, so the skip or finish button, which calls finish(), closes it.
 */
package com.telvatix.businesscall;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvatix.preferences.TeleconferencePreferences;
import com.telvatix.ui.view.CustomViewPager;

import java.util.ArrayList;

public class ShowGuideActivity extends Activity implements View.OnClickListener {

	private LinearLayout pageControllGrp;
	private ArrayList<View> mViews;
	private CustomViewPager mViewPager;
	private ArrayList<ImageView> mIndicatorList;
	private ImageView jumpoverBtn;
	private TextView timertv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.show_guide);
		// The flag is cleared as soon as the guide opens, before any page has been viewed.
		TeleconferencePreferences.setShowGuide(false);
		TeleconferencePreferences.save();
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mViewPager = (CustomViewPager) findViewById(R.id.pager);
		mIndicatorList = new ArrayList<ImageView>();
		timertv = (TextView) findViewById(R.id.timertv);
		jumpoverBtn = (ImageView) findViewById(R.id.jumpover_btn);
		jumpoverBtn.setOnClickListener(this);
		pageControllGrp = (LinearLayout) findViewById(R.id.lead_page_controll_grp);
		iniViewPager();
		// Ticks about once a second over three seconds; integer division truncates, so a tick at
		// 2998 ms left shows "2".
		CountDownTimer timer = new CountDownTimer(3000, 1000) {
			public void onTick(long millisUntilFinished) {
				timertv.setText(millisUntilFinished / 1000 + "");
			}

			public void onFinish() {
				timertv.setVisibility(View.GONE);
				jumpoverBtn.setVisibility(View.VISIBLE);
				mViewPager.setScanScroll(true);
				// Indicator and button updates begin only once this listener is set when the
				// countdown ends.
				mViewPager.setOnPageChangeListener(new MyPagerChangeListener());
			}
		};

		timer.start();
	}

	@Override
	public void onBackPressed() {
	}

	/**
	 * Inflates the same step layout five times and gives each copy a different background image,
	 * then builds one dot per page with only the first dot focused.
	 */
	private void iniViewPager() {

		View view1 = getLayoutInflater().inflate(R.layout.step, null);
		View view2 = getLayoutInflater().inflate(R.layout.step, null);
		View view3 = getLayoutInflater().inflate(R.layout.step, null);
		View view4 = getLayoutInflater().inflate(R.layout.step, null);
		View view5 = getLayoutInflater().inflate(R.layout.step, null);

		ImageView img1 = (ImageView) view1.findViewById(R.id.img);
		ImageView img2 = (ImageView) view2.findViewById(R.id.img);
		ImageView img3 = (ImageView) view3.findViewById(R.id.img);
		ImageView img4 = (ImageView) view4.findViewById(R.id.img);
		ImageView img5 = (ImageView) view5.findViewById(R.id.img);

		img1.setBackgroundResource(R.drawable.step1);
		img2.setBackgroundResource(R.drawable.step2);
		img3.setBackgroundResource(R.drawable.step3);
		img4.setBackgroundResource(R.drawable.step4);
		img5.setBackgroundResource(R.drawable.step5);

		mViews = new ArrayList<View>();
		mViews.add(view1);
		mViews.add(view2);
		mViews.add(view3);
		mViews.add(view4);
		mViews.add(view5);

		mViewPager.setAdapter(new MyPagerAdapter());

		for (int i = 0; i < mViews.size(); i++) {
			ImageView indicator = new ImageView(this);
			if (i == 0) {
				indicator.setImageResource(R.drawable.page_indicator_focused);
			} else {
				indicator.setImageResource(R.drawable.page_indicator);
			}
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			indicator.setLayoutParams(lp);

			pageControllGrp.addView(indicator);
			mIndicatorList.add(indicator);
		}

	}

	/**
	 * Each page object is the prebuilt view from mViews itself, so isViewFromObject can compare by
	 * identity, and destroyItem only detaches a view that instantiateItem later adds back.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		/**
		 * 获取当前窗体界面数
		 */
		@Override
		public int getCount() {
			return mViews.size();
		}

		/**
		 * 断是否由对象生成界面
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {

			return view == object;
		}

		/**
		 * 是从ViewGroup中移出当前View
		 */
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mViews.get(position));
		}

		/**
		 * 将当前View添加到ViewPager中并返回该View
		 */
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mViews.get(position));

			return mViews.get(position);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			// Returning null means no pager state is saved or restored.
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}

		@Override
		public void finishUpdate(View container) {

		}

	}

	private class MyPagerChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// All dots are reset before the selected one is focused, so exactly one dot is
			// highlighted; on the last page (position 4 of 5) the skip image becomes the finish
			// image, and earlier pages switch back to the skip image.
			for (int i = 0; i < mViews.size(); i++) {
				ImageView indicator = mIndicatorList.get(i);
				indicator.setImageResource(R.drawable.page_indicator);
			}
			ImageView currentindicator = mIndicatorList.get(position);
			currentindicator.setImageResource(R.drawable.page_indicator_focused);
			if (position >= mViews.size() - 1) {
				jumpoverBtn.setImageResource(R.drawable.help_finish);
			} else {
				jumpoverBtn.setImageResource(R.drawable.jumpover);
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.jumpover_btn: {
			finish();
			break;
		}
		}
	}
}
