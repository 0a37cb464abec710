package com.telvatix.quickaction;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * QuickAction Item class.
 */
public class ActionItem {

	/**
	 * These fields are set only in the constructor and have no setters.
	 */
	private Drawable icon;
	private String actionName;
	private View.OnClickListener onClickListener;

	/**
	 * Constructor for a QuickAction Item.
	 * 
	 * @param img
	 *            The icon for the item.
	 * @param text
	 *            The text for the item.
	 * @param listener
	 *            OnClickListener to be called when item is clicked.
	 */
	public ActionItem(Drawable img, String text, View.OnClickListener listener) {
		// The listener runs when the item is clicked.
		this.icon = img;
		this.actionName = text;
		this.onClickListener = listener;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getActionName() {
		return actionName;
	}

	public View.OnClickListener getOnClickListener() {
		return onClickListener;
	}

}
