/*
 * Schedules a conference for the contacts passed in the launching intent under "selectItems". The
 * user picks a date and a time through picker dialogs whose listeners refuse moments before now.
 * The send button joins the two texts, parses them into a millisecond timestamp and runs
 * OrderConferenceTask on a worker thread. On success the returned meeting id is stored locally,
 * the activity finishes and a broadcast asks TeleConferenceFragment to clear its selection.
 * isToday links the two listeners, so a past time is refused only when the chosen date is today.
 */
package com.telvatix.businesscall;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.telvatix.businesscall.database.TeleGroupDao;
import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.task.OrderConferenceTask;
import com.telvatix.entity.SelectContact;
import com.telvatix.util.ActivityUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 预约会议Activity类 
 */
public class OrderConferenceActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Received from the intent and passed unchanged to both the order task and the local insert.
	 */
	private ArrayList<SelectContact> selectItems;
	private EditText subjectEdit, dateEdit, timeEdit;
	private ProgressDialog dialog;
	/**
	 * Starts true because onCreate fills the date field with today's date.
	 */
	private boolean isToday = true;
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_conference);
		
		Bundle bundle = getIntent().getExtras();
		// The extras must exist and hold the list, which is cast without a check from
		// Serializable.
		selectItems = (ArrayList<SelectContact>) bundle.getSerializable("selectItems");
		
		subjectEdit = (EditText)findViewById(R.id.order_conf_subject_et);
		dateEdit = (EditText)findViewById(R.id.order_conf_pickdate_et);
		timeEdit = (EditText)findViewById(R.id.order_conf_picktime_et);
		
		Calendar cal = Calendar.getInstance(Locale.CHINA);
		Date myDate = new Date();
		cal.setTime(myDate);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH counts from 0, hence month + 1. The parts are not zero-padded, so month
		// index 2 and day 5 give "-3-5", which the parser below still accepts.
		dateEdit.setText(new StringBuilder().append(Integer.toString(year))
											.append("-").append(Integer.toString(month + 1))
		                               		.append("-").append(Integer.toString(day)));
		
		dateEdit.setOnClickListener(this);
		timeEdit.setOnClickListener(this);
		findViewById(R.id.order_conf_sendnotice_btn).setOnClickListener(this);
		
	}
	
	@Override
    public void onClick(View v) {
    	switch(v.getId()) {
    	    case R.id.order_conf_pickdate_et:		//点击选择日期TextView事件
    		    showDatePickerDialog();
    		    break;
    	    case R.id.order_conf_picktime_et:		//点击选择时间TextView事件
    		    // A time is asked for only once a date is present, because the time check depends
    		    // on isToday.
    		    if(TextUtils.isEmpty(dateEdit.getText())) {
    		    	Toast.makeText(getApplicationContext(), "请先选择日期", Toast.LENGTH_SHORT).show(); 	
    		    } else {
    		    	showTimePickerDialog();
    		    }
    		    break;
    	    case R.id.order_conf_sendnotice_btn:	//点击发送预约通知Button事件
	    		if(TextUtils.isEmpty(dateEdit.getText()) || TextUtils.isEmpty(timeEdit.getText())) {
    		    	Toast.makeText(getApplicationContext(), "请先选择日期和时间", Toast.LENGTH_SHORT).show(); 	    	
	    		} else {
    		    	// An empty subject is sent as null and replaced by a generated name when saved
    		    	// locally.
    		    	String subject = null;
    		    	if(!TextUtils.isEmpty(subjectEdit.getText())) {
    		    		subject = subjectEdit.getText().toString();
    		    	}
		    		final String subjectStr = subject;
	    			final String time = dateEdit.getText().toString() + " " + timeEdit.getText().toString();
	    			// The pattern matches the date text plus the "H:mm" text the time listener
	    			// writes, such as " 9:05". Parsing uses the device's default time zone.
	    			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	    			try {
	    				Date date = format.parse(time);
	    				final long timestamp = date.getTime();
	    				dialog = ProgressDialog.show(OrderConferenceActivity.this, null, getString(R.string.str_order_conference_request));
	    				new Thread(new Runnable() {
	    					@Override
	    					public void run() {
	    						final OrderConferenceTask orderTask = new OrderConferenceTask(getApplicationContext(),
	    								subjectStr, timestamp, selectItems);
	    						final int ret = orderTask.execute();
	    						mHandler.post(new Runnable() {
	    							@Override
	    							public void run() {
	    								if (dialog != null && dialog.isShowing()) {
	    									dialog.dismiss();
	    								}
	    								if (ret == ReturnCode.success) {
	    									String meetingId = (String) orderTask.getResult();
	    									// Without a subject, the group is saved under a fixed
	    									// prefix followed by the chosen time string.
	    									if (TextUtils.isEmpty(subjectStr)) {
	    										new TeleGroupDao(getApplicationContext()).insert(meetingId, 
	    												"预约" + time, timestamp, selectItems);													
	    									} else {
	    										new TeleGroupDao(getApplicationContext()).insert(meetingId, 
	    												subjectStr, timestamp, selectItems);
	    									}
	    									ActivityUtil.showToast(getApplicationContext(), R.string.str_order_success, Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
	    									/*清空选择的联系人*/
	    									finish();
	    									// The broadcast with operate "clear_select_contacts"
	    									// goes out on TeleConferenceFragment's action, so the
	    									// contacts selected before ordering are reset.
	    									Intent broadIntent = new Intent(TeleConferenceFragment.ACTION_BROADCAST_REQUEST);
	    									broadIntent.putExtra("operate", "clear_select_contacts");
	    									sendBroadcast(broadIntent);
	    								} else {
	    									// A non-empty result here is the server's reason,
	    									// appended to the failure text. Otherwise the code
	    									// goes to checkReturnCode.
	    									String msg = (String) orderTask.getResult();
	    									if (!TextUtils.isEmpty(msg)) {
	    										ActivityUtil.showToast(getApplicationContext(), getString(R.string.str_order_fail) + "," + msg, Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
	    									} else {
	    										ActivityUtil.checkReturnCode(OrderConferenceActivity.this, ret, null);
	    									}
	    								}
	    							}
	    						});
	    					}
	    				}).start();
	    			} catch (ParseException e) {
	    				// A text that fails to parse only logs the exception. No progress dialog
	    				// is shown and no request is sent.
	    				e.printStackTrace();
	    			}    	
	    		}
	    	    break;
    	}
    }
    
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {			
			Calendar cal = Calendar.getInstance(Locale.CHINA);
			Date myDate = new Date();
			cal.setTime(myDate);
			int curYear = cal.get(Calendar.YEAR);
			int curMonth = cal.get(Calendar.MONTH);
			int curDay = cal.get(Calendar.DAY_OF_MONTH);
			
			// A date is accepted when its year is later, or the year is the same and the month
			// later, or the month is the same and the day is not before today. With today as month
			// 4 day 10, month 4 day 9 is refused, and month 4 day 10 is accepted and sets isToday.
			if (year >= curYear && (year != curYear || monthOfYear >= curMonth)
					&& (year != curYear || monthOfYear != curMonth || dayOfMonth >= curDay)) {
				if (year == curYear && monthOfYear == curMonth && dayOfMonth == curDay) {
					isToday = true;
				} else {
					isToday = false;
				}
				dateEdit.setText(new StringBuilder().append(Integer.toString(year))
						.append("-").append(Integer.toString(monthOfYear + 1))
						.append("-").append(Integer.toString(dayOfMonth)));
			} else {
				Toast.makeText(getApplicationContext(), "预约日期不能小于今日", Toast.LENGTH_SHORT).show();
			}
		}
	};
    
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Calendar calendar = Calendar.getInstance(Locale.CHINA);
			int curHour = calendar.get(Calendar.HOUR_OF_DAY);
			int curMinute = calendar.get(Calendar.MINUTE);

			// Any time is allowed on a later date. For today, the pick must not be before now: at
			// 14:30, 14:29 is refused and 14:30 accepted.
			if (isToday && (hourOfDay < curHour || (hourOfDay == curHour && minute < curMinute))) {
				Toast.makeText(getApplicationContext(), "预约时间不能小于当前时间", Toast.LENGTH_SHORT).show();
			} else {
				// Minutes below 10 get a leading zero, so 9 and 5 give "9:05". The hour is not
				// padded.
				if (minute > 9) {
					timeEdit.setText(new StringBuilder().append(hourOfDay).append(":").append(minute));
				} else {
					timeEdit.setText(new StringBuilder().append(hourOfDay).append(":0").append(minute));
				}
			}
		}
	};
    
	/**
	 * 日历选择对话框
	 */
    private void showDatePickerDialog() {
    	Calendar cal = Calendar.getInstance(Locale.CHINA);
		Date myDate = new Date();
		cal.setTime(myDate);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
    	DatePickerDialog dialog = new DatePickerDialog(OrderConferenceActivity.this, dateSetListener, year, month, day);
    	dialog.show();
    }
    
	/**
	 * 时钟选择对话框
	 */
    private void showTimePickerDialog() {
    	Calendar calendar = Calendar.getInstance(Locale.CHINA);
    	// The picker opens 15 minutes ahead in 24-hour mode. Calendar.add rolls over past
    	// midnight, so at 23:50 it opens at 00:05.
    	calendar.add(Calendar.MINUTE, 15);
    	TimePickerDialog dialog = new TimePickerDialog(OrderConferenceActivity.this, 
    			timeSetListener,
    			calendar.get(Calendar.HOUR_OF_DAY),
    			calendar.get(Calendar.MINUTE), 
    			true);
    	dialog.show();
	}

	/**
     * 当在自身上点击会消失该Activity
     * */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no view consumes arrive here, so tapping outside the form closes the
		// activity without placing an order.
		finish();
		return true;
	}
}
