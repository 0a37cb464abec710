package com.telvatix.ui.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telvatix.businesscall.R;

/**
 * 带列表的Fragment，列表在子类自己的布局中。
 * It offers the ListFragment calls its subclasses use. r7's ListFragment.setListShown refuses a
 * layout of the fragment's own, so this one looks its views up in the layout onCreateView returns:
 * the ListView @android:id/list, the container @id/listContainer shown with the list (the list
 * itself when there is none) and the container @id/progressContainer shown while loading. Without
 * a progress container the list simply stays in view.
 */
public class CSSListFragment extends Fragment {

	private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			onListItemClick((ListView) parent, v, position, id);
		}
	};

	private ListAdapter mAdapter;
	private ListView mList;
	private View mListContainer;
	private View mProgressContainer;
	private boolean mListShown;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ensureList();
	}

	@Override
	public void onDestroyView() {
		mListShown = false;
		mList = null;
		mListContainer = null;
		mProgressContainer = null;
		super.onDestroyView();
	}

	/**
	 * 列表项被点击时调用，子类覆盖
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	/**
	 * Sets the adapter. Setting the first adapter while the list is hidden shows the list.
	 */
	public void setListAdapter(ListAdapter adapter) {
		boolean hadAdapter = mAdapter != null;
		mAdapter = adapter;
		if (mList != null) {
			mList.setAdapter(adapter);
			if (!mListShown && !hadAdapter) {
				setListShown(true, getView().getWindowToken() != null);
			}
		}
	}

	public ListView getListView() {
		ensureList();
		return mList;
	}

	/**
	 * 显示列表或加载进度，带淡入淡出
	 */
	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}

	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	private void setListShown(boolean shown, boolean animate) {
		ensureList();
		if (mListShown == shown) {
			return;
		}
		mListShown = shown;
		if (mProgressContainer == null) {
			return;
		}
		View shownView = shown ? mListContainer : mProgressContainer;
		View hiddenView = shown ? mProgressContainer : mListContainer;
		if (animate) {
			hiddenView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			shownView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
		} else {
			hiddenView.clearAnimation();
			shownView.clearAnimation();
		}
		hiddenView.setVisibility(View.GONE);
		shownView.setVisibility(View.VISIBLE);
	}

	private void ensureList() {
		if (mList != null) {
			return;
		}
		View root = getView();
		if (root == null) {
			throw new IllegalStateException("Content view not yet created");
		}
		View list = root.findViewById(android.R.id.list);
		if (!(list instanceof ListView)) {
			throw new RuntimeException("Your content must have a ListView whose id attribute is 'android.R.id.list'");
		}
		mList = (ListView) list;
		mListContainer = root.findViewById(R.id.listContainer);
		if (mListContainer == null) {
			mListContainer = mList;
		}
		mProgressContainer = root.findViewById(R.id.progressContainer);
		mListShown = true;
		mList.setOnItemClickListener(mOnClickListener);
		if (mAdapter != null) {
			ListAdapter adapter = mAdapter;
			mAdapter = null;
			setListAdapter(adapter);
		} else if (mProgressContainer != null) {
			// Until an adapter is set the progress shows.
			setListShown(false, false);
		}
	}
}
