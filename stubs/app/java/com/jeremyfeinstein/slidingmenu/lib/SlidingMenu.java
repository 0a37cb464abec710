package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stands in for the SlidingMenu library (package com.jeremyfeinstein.slidingmenu.lib), which no
 * package registry serves. It is written from what this app calls, not from that library.
 *
 * Two layers in one frame: the behind view (the menu) and the above view (the page). Showing the
 * menu slides the above view to the right, leaving a strip of it in view, so the menu under it can
 * be seen and used; showContent slides it back and hides the menu again. A tap on the strip closes
 * the menu. With TOUCHMODE_FULLSCREEN the above view can also be dragged open or shut from
 * anywhere. isMenuShowing changes at once; only the slide itself is animated.
 */
public class SlidingMenu extends FrameLayout {

	/** The above view can be dragged from anywhere on it. */
	public static final int TOUCHMODE_FULLSCREEN = 1;

	/** Until setTouchModeAbove is called, only toggle, showMenu and showContent move it. */
	private static final int TOUCHMODE_NONE = 0;

	private static final int OFFSET_DIP = 60;
	private static final int DURATION = 250;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final int mOffset;
	private final int mTouchSlop;

	private int mTouchMode = TOUCHMODE_NONE;
	private boolean mMenuShowing = false;

	private boolean mDragging = false;
	private float mDownX, mDownY, mStartTranslation;

	public SlidingMenu(Context context) {
		super(context);
		mOffset = (int) (OFFSET_DIP * getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		// The menu leaves mOffset on the right, which is the strip of the page still in view.
		mBehind = new FrameLayout(context);
		LayoutParams behindParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		behindParams.rightMargin = mOffset;
		addView(mBehind, behindParams);
		mBehind.setVisibility(View.INVISIBLE);

		// The page gets the window background, so the menu never shows through it.
		mAbove = new FrameLayout(context);
		TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		mAbove.setBackgroundDrawable(a.getDrawable(0));
		a.recycle();
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Puts the page into the above view. */
	public void setContent(View content) {
		mAbove.removeAllViews();
		mAbove.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Puts the menu into the behind view. */
	public void setMenu(View menu) {
		mBehind.removeAllViews();
		mBehind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setTouchModeAbove(int mode) {
		mTouchMode = mode;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void toggle() {
		if (mMenuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void showMenu() {
		mMenuShowing = true;
		slideTo(getMenuWidth());
	}

	public void showContent() {
		mMenuShowing = false;
		slideTo(0);
	}

	private int getMenuWidth() {
		return Math.max(0, getWidth() - mOffset);
	}

	private void slideTo(float x) {
		mAbove.animate().cancel();
		if (mMenuShowing) {
			mBehind.setVisibility(View.VISIBLE);
		}
		mAbove.animate().translationX(x).setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (!mMenuShowing) {
					mBehind.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// showMenu may have run before the first layout, when the width was still 0.
		mAbove.animate().cancel();
		mAbove.setTranslationX(mMenuShowing ? getMenuWidth() : 0);
		mBehind.setVisibility(mMenuShowing ? View.VISIBLE : View.INVISIBLE);
	}

	/** True when the point is on the part of the page still in view. */
	private boolean isOnAbove(float x) {
		return x >= mAbove.getTranslationX();
	}

	/**
	 * Starts a drag once the finger has moved sideways past the touch slop: to the right while the
	 * menu is closed, to the left while it is open.
	 */
	private boolean startDrag(MotionEvent ev) {
		if (mTouchMode != TOUCHMODE_FULLSCREEN) {
			return false;
		}
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)
				&& (mMenuShowing ? dx < 0 : dx > 0)) {
			mDragging = true;
			mDownX = ev.getX();
			mAbove.animate().cancel();
			mStartTranslation = mAbove.getTranslationX();
			mBehind.setVisibility(View.VISIBLE);
		}
		return mDragging;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			// While the menu is open the strip of page belongs to this view: a tap closes the menu.
			return mMenuShowing && isOnAbove(mDownX);
		case MotionEvent.ACTION_MOVE:
			return startDrag(ev);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			return mMenuShowing || mTouchMode == TOUCHMODE_FULLSCREEN;
		case MotionEvent.ACTION_MOVE:
			if (mDragging || startDrag(ev)) {
				float x = mStartTranslation + ev.getX() - mDownX;
				mAbove.setTranslationX(Math.max(0, Math.min(getMenuWidth(), x)));
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mDragging = false;
				// Past half way it settles open, otherwise shut.
				if (mAbove.getTranslationX() > getMenuWidth() / 2) {
					showMenu();
				} else {
					showContent();
				}
			} else if (mMenuShowing && isOnAbove(ev.getX())) {
				showContent();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				slideTo(mMenuShowing ? getMenuWidth() : 0);
			}
			return true;
		}
		return true;
	}
}
