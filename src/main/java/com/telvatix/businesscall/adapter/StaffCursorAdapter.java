/*
 * Binds rows of company contacts from a cursor whose columns are looked up by name: photo, name,
 * mobile number and a call button. Admin rows get a red name and a visible sign. When a search
 * field has been set, its current text is highlighted in the name and, failing a prefix match,
 * anywhere in the number. nextMatch finds the start and length of the match and applyHighlight
 * colours it. Tapping call starts a background thread that runs ContactCallTask and posts the
 * outcome to the handler passed in.
 */
package com.telvatix.businesscall.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvatix.businesscall.ListViewBitmapManager;
import com.telvatix.businesscall.R;
import com.telvatix.businesscall.ResetPwdActivity;
import com.telvatix.common.http.task.ContactCallTask;
import com.telvatix.util.ConstDefine;

public class StaffCursorAdapter extends CursorAdapter {

	private Context context;
	private ListViewBitmapManager bitmapManager;
	/**
	 * One span instance, static, is reused for every highlight in every row.
	 */
	private static ForegroundColorSpan matchedDigitsColor = new ForegroundColorSpan(
			Color.RED);
	private EditText srchCorpEdit;
	private Handler mHandler;

	public StaffCursorAdapter(Context context, Cursor c,
			ListViewBitmapManager bitmapManager, Handler handler) {
		super(context, c);
		this.context = context;
		this.bitmapManager = bitmapManager;
		this.mHandler = handler;
	}

	/**
	 * Optional: until this is set, bindView uses an empty pattern and highlights nothing.
	 */
	public void setSrchEditText(EditText srchCorpEdit) {
		this.srchCorpEdit = srchCorpEdit;
	}

	@Override
	public void changeCursor(Cursor c) {
		super.changeCursor(c);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi
				.inflate(R.layout.corp_cont_item_layout, parent, false);
		return v;
	}

	@Override
	public void bindView(View view, Context context, final Cursor cursor) {

		ImageView userPhoto = (ImageView) view
				.findViewById(R.id.corp_cont_item_photo);
		TextView name = (TextView) view.findViewById(R.id.corp_cont_item_name);
		ImageView snum_sign = (ImageView) view
				.findViewById(R.id.corp_cont_item_snum_sign);
		TextView number = (TextView) view
				.findViewById(R.id.corp_cont_item_number);
		ImageView call = (ImageView) view
				.findViewById(R.id.corp_cont_item_call_btn);

		String sId = cursor
				.getString(cursor.getColumnIndex("server_id"));
		String disname = cursor.getString(cursor
				.getColumnIndex("displayname"));
		final String mobi = cursor
				.getString(cursor.getColumnIndex("mobile"));
		String photo = cursor.getString(cursor
				.getColumnIndex("photourl"));
		String usertype = cursor.getString(cursor
				.getColumnIndex("usertype"));
		
		// The photo is loaded into the row's ImageView, with default_photo as the fallback
		// drawable.
		bitmapManager.loadUserPhoto(photo, "userPhoto", userPhoto,
				R.drawable.default_photo);
		// Both branches set the colour and visibility, because rows are recycled and would
		// otherwise keep an admin look.
		if (usertype.equals(ConstDefine.CORP_CONTACT_ADMIN)) {
			name.setTextColor(context.getResources().getColor(
					R.color.word_red));
			snum_sign.setVisibility(View.VISIBLE);
		} else {
			name.setTextColor(context.getResources().getColor(
					R.color.deep_gray));
			snum_sign.setVisibility(View.GONE);
		}
		String patten = srchCorpEdit != null ? srchCorpEdit.getText().toString() : "";
		// The SPANNABLE buffer lets highlightName cast getText() to Spannable and add spans to it.
		name.setText(disname, TextView.BufferType.SPANNABLE);
		if (srchCorpEdit != null)
			highlightName((Spannable) name.getText(), patten, false, cursor);
		number.setText(mobi, TextView.BufferType.SPANNABLE);
		// Number highlighting runs only when the number, its dashes left out, contains the pattern.
		if (mobi != null && mobi.replace("-", "").contains(patten)) {
			if (srchCorpEdit != null)
				highlightName((Spannable) number.getText(), patten, true, cursor);
		}
		// A listener is set on each bind, so it always holds this row's number; with no number the
		// button is hidden.
		if (!TextUtils.isEmpty(mobi)) {
			call.setVisibility(View.VISIBLE);
			call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doEcpCall(mobi);
				}
				
				private void doEcpCall(final String num) {
					// ContactCallTask.execute runs on a new thread, off the UI thread, and the UI
					// only hears back through mHandler.
					new Thread(new Runnable() {
						@Override
						public void run() {
							postCallResult(context, num, mHandler);
						}
					}).start();
				}        
			});
		} else {
			call.setVisibility(View.GONE);
		}

		// The row view's tag is set to the contact's server id.
		view.setTag(sId);
	}

	/**
	 * Has the server call num, and hands the result to the handler as message 0.
	 */
	static void postCallResult(Context context, String num, Handler handler) {
		ContactCallTask task = new ContactCallTask(context, num);
		ResetPwdActivity.ConferenceObj obj = new ResetPwdActivity.ConferenceObj();
		// execute returns a code: 0 means success, and any other code also takes the task's result
		// string as the message.
		obj.retcode = task.execute();
		if (obj.retcode != 0)
			obj.msg = (String) task.getResult();
		// Sends what 0 with the ConferenceObj as obj to the handler's target.
		handler.obtainMessage(0, obj).sendToTarget();
	}

	private void highlightName(Spannable name, String pattern, boolean isNumber, Cursor c) {
		// An empty pattern returns before nextMatch, which reads pattern.charAt(0).
		if (pattern.length() != 0) {
			int[] matchIndex;
			matchIndex = nextMatch(name, pattern, isNumber, c);
			if (matchIndex[0] == -1)
				return;
			applyHighlight(name, matchIndex[0], matchIndex[1]);
		}
	}

	// Returns {start, length} of the match in name, start is -1 when nothing matches.
	private static int[] nextMatch(Spannable name, String pattern,
			boolean isNumber, Cursor c) {

		String namestr = name.toString();
		boolean find = false;
		int[] result = new int[2];
		result[0] = -1;
		result[1] = pattern.length();
		// First tries a prefix match: the name must start with the pattern's first character. Each
		// space or parenthesis, ASCII or full-width, that the name has and the pattern skips adds
		// one to the highlight length.
		if (namestr.length() > 0 && namestr.charAt(0) == pattern.charAt(0)) {
			find = true;
			result[0] = 0;
		}
		if (find) {
			int currPos = 0;
			for (int i = 0; i < pattern.length(); i++) {
				try {
					if (namestr.charAt(currPos) != pattern.charAt(i)) {
						if (name.charAt(currPos) == ' '
								|| name.charAt(currPos) == '('
								|| name.charAt(currPos) == ')'
								|| name.charAt(currPos) == '（'
								|| name.charAt(currPos) == '）') {
							++result[1];
							--i;
						} else {
							find = false;
							result[0] = -1;
							result[1] = pattern.length();
							break;
						}
					}
				} catch (StringIndexOutOfBoundsException e) {
					find = false;
					result[0] = -1;
					result[1] = pattern.length();
				}
				currPos++;
			}
		}

		// Only numbers get this second, anywhere-in-text search, and only after the prefix match
		// fails.
		if (!find && (isNumber)) {
			// Start positions stop where fewer characters are left than the pattern has.
			int topindex = name.length() - pattern.length() + 1;
			for (int i = 0; i < topindex; i++) {
				if (name.charAt(i) == pattern.charAt(0)) {
					find = true;
					int currPos = i;
					for (int j = 0; j < pattern.length(); j++) {
						if (name.charAt(currPos) != pattern.charAt(j)) {
							// dashes inside numbers are skipped but widen the highlight
							if (name.charAt(currPos) == '-') {
								++result[1];
								--j;
							} else {
								find = false;
								result[0] = -1;
								result[1] = pattern.length();
								break;
							}
						}
						currPos++;
					}
				}
				// The first start that matches wins, so only one run is ever highlighted.
				if (find) {
					result[0] = i;
					break;
				}
			}
		}

		return result;
	}

	private static void applyHighlight(Spannable name, int start, int len) {
		int end = start + len;
		// A zero length adds no span; otherwise the span covers start up to start + len, with both
		// ends exclusive.
		if (len != 0)
			name.setSpan(matchedDigitsColor, start, end,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
