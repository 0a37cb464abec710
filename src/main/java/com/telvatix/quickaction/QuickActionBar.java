package com.telvatix.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvatix.businesscall.R;

/**
 * 快捷操作栏：在列表项下方弹出的一排操作。
 * Each action is a LinearLayout tagged with this bar, holding the icon and the TextView
 * R.id.qa_actionItem_name; a tap calls the ActionItem's listener with that LinearLayout, and the
 * listener finds the bar and getListItemIndex() through the tag. A tap outside or back closes it.
 */
public class QuickActionBar {

	private final View anchor;
	private final int listItemIndex;
	private final LayoutInflater inflater;
	private final LinearLayout actionsLayout;
	private final PopupWindow window;
	private boolean enableActionsLayoutAnim = false;

	/**
	 * @param anchor 弹出位置所在的列表项
	 * @param listItemIndex 列表项的位置
	 */
	public QuickActionBar(View anchor, int listItemIndex) {
		this.anchor = anchor;
		this.listItemIndex = listItemIndex;
		Context context = anchor.getContext();
		inflater = LayoutInflater.from(context);
		actionsLayout = (LinearLayout) inflater.inflate(R.layout.quickaction_bar, null);
		window = new PopupWindow(actionsLayout, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background is what lets a touch outside or the back key dismiss the window.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
	}

	/**
	 * 弹出时各操作项是否带缩放动画
	 */
	public void setEnableActionsLayoutAnim(boolean enable) {
		this.enableActionsLayoutAnim = enable;
	}

	public void addActionItem(ActionItem action) {
		LinearLayout itemLayout = (LinearLayout) inflater.inflate(R.layout.quickaction_item, actionsLayout, false);
		ImageView icon = (ImageView) itemLayout.findViewById(R.id.qa_actionItem_icon);
		TextView name = (TextView) itemLayout.findViewById(R.id.qa_actionItem_name);
		if (action.getIcon() != null) {
			icon.setImageDrawable(action.getIcon());
		} else {
			icon.setVisibility(View.GONE);
		}
		name.setText(action.getActionName());
		itemLayout.setTag(this);
		itemLayout.setOnClickListener(action.getOnClickListener());
		actionsLayout.addView(itemLayout);
	}

	/**
	 * 在列表项下方居中弹出，下方放不下时在上方
	 */
	public void show() {
		if (enableActionsLayoutAnim) {
			// The items pop in one after another, overshooting a little (CustomInterpolator).
			for (int i = 0; i < actionsLayout.getChildCount(); i++) {
				Animation anim = new ScaleAnimation(0f, 1f, 0f, 1f,
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				anim.setInterpolator(new CustomInterpolator());
				anim.setDuration(300);
				anim.setStartOffset(i * 60);
				actionsLayout.getChildAt(i).startAnimation(anim);
			}
		}
		actionsLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int xoff = Math.max(0, (anchor.getWidth() - actionsLayout.getMeasuredWidth()) / 2);
		window.showAsDropDown(anchor, xoff, 0);
	}

	public void dismissQuickActionBar() {
		window.dismiss();
	}

	public int getListItemIndex() {
		return listItemIndex;
	}
}
