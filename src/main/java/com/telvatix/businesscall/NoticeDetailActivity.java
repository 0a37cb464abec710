/*
 * Looks one notice up in the local table on the UI thread and fills the page from it. A missing
 * extra or an unmatched id falls back to a not-found message.
 */
package com.telvatix.businesscall;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.telvatix.businesscall.database.ConfNoticeDao;
import com.telvatix.entity.ConfNotice;
import com.telvatix.util.DateUtil;

/**
 * 会议通知详情。Shows the conf_notice row whose server id comes in the String extra "id" (sent by
 * the push notification and by ConferenceNoticeFragment).
 */
public class NoticeDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notice_detail);
		findViewById(R.id.notice_detail_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView timeText = (TextView) findViewById(R.id.notice_detail_time);
		TextView contentText = (TextView) findViewById(R.id.notice_detail_content);
		String sid = getIntent().getStringExtra("id");
		ConfNotice notice = null;
		if (sid != null) {
			// The query runs synchronously on the UI thread; a null result means no stored row has
			// this server id.
			notice = new ConfNoticeDao(getApplicationContext()).query_by_sid(sid);
		}
		if (notice != null) {
			timeText.setText(DateUtil.getDateString(notice.getDate()));
			contentText.setText(notice.getNotice());
		} else {
			// The time line is hidden so only the not-found message shows.
			timeText.setVisibility(View.GONE);
			contentText.setText(R.string.str_notice_not_exist);
		}
	}
}
