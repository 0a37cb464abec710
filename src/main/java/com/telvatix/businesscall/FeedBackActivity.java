/*
 * Collects feedback text and passes it on. The back button closes the page; the send button checks
 * the text and, when there is any, opens the chooser and closes.
 */
package com.telvatix.businesscall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

/**
 * 意见反馈。The server has no feedback request, so the written feedback is handed to an app of the
 * user's choice (mail, SMS, ...) through ACTION_SEND, the way SetFragment shares the app.
 */
public class FeedBackActivity extends Activity {

	private EditText contentEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback);
		contentEdit = (EditText) findViewById(R.id.feedback_content);
		findViewById(R.id.feedback_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.feedback_send_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFeedback();
			}
		});
	}

	private void sendFeedback() {
		// Trimmed so that text of only spaces counts as empty and gets the toast.
		String content = contentEdit.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			Toast.makeText(getApplicationContext(), R.string.str_feedback_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The subject is the app name followed directly by the feedback label, with no separator
		// between them.
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + getString(R.string.str_feedback));
		intent.putExtra(Intent.EXTRA_TEXT, content);
		startActivity(Intent.createChooser(intent, getString(R.string.str_feedback)));
		// The page closes as soon as the chooser starts, whether or not the user then sends.
		finish();
	}
}
