package com.telvatix.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvatix.businesscall.R;
import com.telvatix.util.DateUtil;

/**
 * 下拉刷新控件。
 * A vertical LinearLayout whose first child, the content (a ListView for instance), can be pulled
 * down while it is scrolled to its top. A header above it follows the finger; let go once it is
 * fully shown and the listener's onRefresh runs on a worker thread, which ends with
 * finishRefreshing. The time of the last successful refresh is kept in the default
 * SharedPreferences under "updated_at" + id, so each id has its own.
 */
public class RefreshableView extends LinearLayout {

	public interface PullToRefreshListener {
		/** Runs on a worker thread; it must end with finishRefreshing. */
		void onRefresh();
	}

	private static final int STATUS_PULL_TO_REFRESH = 0;
	private static final int STATUS_RELEASE_TO_REFRESH = 1;
	private static final int STATUS_REFRESHING = 2;

	private static final String UPDATED_AT = "updated_at";

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final SharedPreferences mPreferences;
	private final View mHeader;
	private final ProgressBar mProgressBar;
	private final TextView mDescription;
	private final TextView mUpdateAt;
	private final int mHeaderHeight;
	private final int mTouchSlop;

	private PullToRefreshListener mListener;
	private int mId = -1;
	private volatile int mStatus = STATUS_PULL_TO_REFRESH;
	private boolean mPulling = false;
	private float mDownY;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = LayoutInflater.from(context).inflate(R.layout.refresh_header, this, false);
		mProgressBar = (ProgressBar) mHeader.findViewById(R.id.refresh_header_progress);
		mDescription = (TextView) mHeader.findViewById(R.id.refresh_header_description);
		mUpdateAt = (TextView) mHeader.findViewById(R.id.refresh_header_updated_at);
		// The header is hidden above the top edge by a negative margin of its own height.
		int headerHeightSpec = mHeader.getLayoutParams().height > 0
				? MeasureSpec.makeMeasureSpec(mHeader.getLayoutParams().height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), headerHeightSpec);
		mHeaderHeight = mHeader.getMeasuredHeight();
		addView(mHeader, 0);
		setHeaderTopMargin(-mHeaderHeight);
		updateHeaderView();
	}

	/**
	 * 设置下拉刷新的监听器
	 * @param id 区分不同界面的上次更新时间
	 */
	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		mListener = listener;
		mId = id;
		updateHeaderView();
	}

	/**
	 * @return 上次刷新成功的时间，从未刷新过时为-1
	 */
	public long getLastUpdateTime() {
		return mPreferences.getLong(UPDATED_AT + mId, -1);
	}

	/**
	 * 不用下拉，直接开始刷新。Call it on the UI thread; it does nothing while a refresh runs.
	 */
	public void handleRefresh() {
		if (mListener == null || mStatus == STATUS_REFRESHING) {
			return;
		}
		mStatus = STATUS_REFRESHING;
		setHeaderTopMargin(0);
		updateHeaderView();
		new Thread(new Runnable() {
			@Override
			public void run() {
				mListener.onRefresh();
			}
		}).start();
	}

	/**
	 * 刷新结束，可在任意线程调用
	 * @param success 成功时记下本次刷新时间
	 */
	public void finishRefreshing(boolean success) {
		if (success) {
			mPreferences.edit().putLong(UPDATED_AT + mId, System.currentTimeMillis()).commit();
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mStatus = STATUS_PULL_TO_REFRESH;
				setHeaderTopMargin(-mHeaderHeight);
				updateHeaderView();
			}
		});
	}

	/**
	 * The content can be pulled only while it cannot scroll up any further.
	 */
	private boolean isContentAtTop() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != mHeader && child.getVisibility() == View.VISIBLE) {
				return !child.canScrollVertically(-1);
			}
		}
		return true;
	}

	private boolean canPull() {
		return mListener != null && mStatus != STATUS_REFRESHING;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!canPull()) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (ev.getY() - mDownY > mTouchSlop && isContentAtTop()) {
				mPulling = true;
				mDownY = ev.getY();
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!canPull()) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Nothing in the content took the touch, an empty list for instance: it can be pulled
			// all the same.
			mDownY = ev.getY();
			mPulling = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mPulling) {
				if (ev.getY() - mDownY > mTouchSlop && isContentAtTop()) {
					mPulling = true;
					mDownY = ev.getY();
				}
				return true;
			}
			// The header moves half as far as the finger.
			int topMargin = Math.max(-mHeaderHeight, (int) ((ev.getY() - mDownY) / 2) - mHeaderHeight);
			setHeaderTopMargin(topMargin);
			int status = topMargin > 0 ? STATUS_RELEASE_TO_REFRESH : STATUS_PULL_TO_REFRESH;
			if (status != mStatus) {
				mStatus = status;
				updateHeaderView();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPulling) {
				mPulling = false;
				if (mStatus == STATUS_RELEASE_TO_REFRESH && ev.getActionMasked() == MotionEvent.ACTION_UP) {
					mStatus = STATUS_PULL_TO_REFRESH;
					handleRefresh();
				} else {
					mStatus = STATUS_PULL_TO_REFRESH;
					setHeaderTopMargin(-mHeaderHeight);
					updateHeaderView();
				}
			}
			return true;
		}
		return true;
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams lp = (LayoutParams) mHeader.getLayoutParams();
		lp.topMargin = topMargin;
		mHeader.setLayoutParams(lp);
	}

	private void updateHeaderView() {
		if (mStatus == STATUS_REFRESHING) {
			mProgressBar.setVisibility(View.VISIBLE);
			mDescription.setText(R.string.str_refreshing);
		} else if (mStatus == STATUS_RELEASE_TO_REFRESH) {
			mProgressBar.setVisibility(View.GONE);
			mDescription.setText(R.string.str_release_to_refresh);
		} else {
			mProgressBar.setVisibility(View.GONE);
			mDescription.setText(R.string.str_pull_to_refresh);
		}
		long lastUpdateTime = getLastUpdateTime();
		if (lastUpdateTime > 0) {
			mUpdateAt.setText(getContext().getString(R.string.str_last_update_time,
					DateUtil.getDateStr(lastUpdateTime)));
		} else {
			mUpdateAt.setText(R.string.str_not_updated_yet);
		}
	}
}
