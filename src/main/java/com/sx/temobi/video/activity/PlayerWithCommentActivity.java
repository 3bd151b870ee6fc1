/*
 * Plays a video inside an XML layout and lets the user share it as a message with a chosen
 * validity period. onCreate reads the extras into fields, defaulting absent ones to empty strings,
 * then puts the player beneath the layout's other views. Tapping share opens a dialog whose radio
 * group sets validDate and remembers the choice under the "ValidDate" preference. Confirming sends
 * a request for the video; on success, the returned message id and the stored url, date, address
 * and text go to the system share flow.
 */
package com.sx.temobi.video.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sx.temobi.video.MyApplication;
import com.sx.temobi.video.R;
import com.sx.temobi.video.net.VideoMessageFromVideoRequest;
import com.sx.temobi.video.utils.DateUtils;
import com.sx.temobi.video.utils.DisplayUtil;
import com.sx.temobi.video.utils.PrefUtils;
import com.sx.temobi.video.widget.SystemShareSetting;
import com.sx.temobi.video.widget.VideoPlayer;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class PlayerWithCommentActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = PlayerWithCommentActivity.class
			.getSimpleName();
	PowerManager.WakeLock mWakeLock;
	VideoPlayer videoPlayer;
	private String videoUrl ;
	private String videoId;
	private String friendId = null;
	private String date;
	private String address;
	private String share_msg;
	
	private Dialog copyDialog;
	private RadioGroup radioGroup;
	private String validDate;
	private ImageView btn_share;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		

		videoUrl = intent.hasExtra("url") ? intent.getStringExtra("url") : "";
		videoId = intent.hasExtra("videoId") ? intent.getStringExtra("videoId") : "";
		friendId = intent.hasExtra("friendId") ? intent.getStringExtra("friendId") : "";
		// The date extra must be a serialized Date; it is turned into display text once here and
		// reused as-is when sharing.
		date = intent.hasExtra("date")?DateUtils.toBeautyDate((Date) intent.getSerializableExtra("date")):"";
		address = intent.hasExtra("address")?intent.getStringExtra("address"):"";
		share_msg = intent.hasExtra("share_msg")?intent.getStringExtra("share_msg"):"";
		
		if (StringUtils.isNotEmpty(videoUrl)
				&& StringUtils.startsWith(videoUrl, "http://"))
			videoUrl = videoUrl + "?preview";
		setContentView(R.layout.player_with_comment);
		initPlayer();
	}

	private void initPlayer() {
		Log.i(TAG, "create VideoPlayer... URL: "+videoUrl);
		videoPlayer = new VideoPlayer(this, videoUrl, true);
		ViewGroup mainLayout = (ViewGroup) this.findViewById(R.id.mainlayout);
		// Index 0 puts the player at the bottom of the drawing order, so the layout's own controls
		// stay on top of it.
		mainLayout.addView(videoPlayer, 0, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoPlayer.getLayoutParams();
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

	}

	// 播放过程，锁屏处理
	@Override
	protected void onPause() {
		super.onPause();
		videoPlayer.pause();
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	@Override
	protected void onDestroy() {
		videoPlayer.release();
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A new wake lock is taken on every resume and released in onPause, keeping the screen
		// bright only while the video is visible.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
				PlayerActivity.class.getSimpleName());
		mWakeLock.acquire();
	}

	@Override
	public void onBackPressed() {
		videoPlayer.release();
		this.exitActivity();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share: {
			this.shareVideo();
			break;
		}

		}
	}		 
		  
	private void shareVideo()	{
				copyDialog = new Dialog(this,R.style.MyDialog);
		copyDialog.setContentView(R.layout.sms_copy_dialog);
		radioGroup = (RadioGroup)copyDialog.findViewById(R.id.spinner_radioGroup);
		
		int sdkVersion = Build.VERSION.SDK_INT;
		float density = getResources().getDisplayMetrics().density;
		int width_40 = DisplayUtil.dip2px(40);
		// On API 16 and below, the three radio buttons get a 40 dp left padding, converted to
		// pixels by DisplayUtil.
		if(sdkVersion <= Build.VERSION_CODES.JELLY_BEAN) {
			final RadioButton radio1 = (RadioButton) copyDialog.findViewById(R.id.radio1);
			final RadioButton radio7 = (RadioButton) copyDialog.findViewById(R.id.radio7);
			final RadioButton radio0 = (RadioButton) copyDialog.findViewById(R.id.radio0);
			
			radio1.setPadding(width_40, 0, 0, 0);
			radio7.setPadding(width_40, 0, 0, 0);
			radio0.setPadding(width_40, 0, 0, 0);
		}
		// The saved choice is applied before the change listener is attached, so radioGroup.check
		// does not fire it; getValid sets validDate itself instead.
		getValid();
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						RadioButton checkRadioButton = (RadioButton) radioGroup.findViewById(checkedId);
						// Buttons are matched by their label text against the string resources,
						// not by id; the long-term choice clears validDate and stores -1.
						if (getResources().getString(R.string.valid_1).equals(checkRadioButton.getText())) {
							validDate = getValidDate(1);
						} else if(getResources().getString(R.string.valid_7).equals(checkRadioButton.getText())) {
							validDate = getValidDate(7);
						} else if(getResources().getString(R.string.valid_long).equals(checkRadioButton.getText())) {
							validDate = null;
							PrefUtils.setInt(PlayerWithCommentActivity.this, "ValidDate", -1);
						}
					}
				});

		copyDialog.findViewById(R.id.dialog_button_ok).setOnClickListener(onShareClickListener);
		
		copyDialog.show();
		
	}

	View.OnClickListener onShareClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			copyDialog.dismiss();
			// Without a videoId nothing is sent and an error toast is shown instead.
			if(StringUtils.isNotEmpty(videoId)){
				Date vdate = null;
				try {
					vdate = DateUtils.parseJSONDate(validDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}			
				
		        new VideoMessageFromVideoRequest(PlayerWithCommentActivity.this,
			    	               MyApplication.getRequestQueue(
			    	            		   PlayerWithCommentActivity.this),
			    	            		   PrefUtils.getUserKey(
		    	            		  			     PlayerWithCommentActivity.this),
		    	            		  			     videoId,
		    	            		  			     vdate
	        	) {							
						
					@Override
					protected void onReady() {															
						// The message id comes from the finished request, so sharing only happens
						// after the server has answered successfully.
						SystemShareSetting.shareVideoMessage(
								PrefUtils.getUserName(PlayerWithCommentActivity.this),
								getNewMessageId(), 
								videoUrl, 
								date,
								address, 
								share_msg, 
								PlayerWithCommentActivity.this);
                   				
					}								
					@Override
					protected void onError(String message) {
						Toast.makeText(PlayerWithCommentActivity.this, R.string.error_reset, Toast.LENGTH_SHORT).show();									
					}							
		        }.sync();


			} else {
				Toast.makeText(PlayerWithCommentActivity.this, R.string.error_share, Toast.LENGTH_LONG).show();
			}
		}
		
	};

	/**
	 * The day of month is raised by valid on a default lenient Calendar, which rolls past month
	 * ends: 30 January plus 7 gives 6 February, at the current time of day. The choice is also
	 * persisted to the "ValidDate" preference.
	 */
	private String getValidDate(int valid) {
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DAY_OF_MONTH);
		c.set(Calendar.DAY_OF_MONTH, day + valid);
		PrefUtils.setInt(PlayerWithCommentActivity.this, "ValidDate", valid);
		return DateUtils.toJSONDate(c.getTime());
	}

	public void getValid() {
		int valid = PrefUtils.getInt(PlayerWithCommentActivity.this, "ValidDate");
		// A stored 0 or 7 selects seven days and 1 selects one day; any other value, including -1,
		// selects long-term and rewrites -1.
		if (valid == 0 || valid == 7) {
			radioGroup.check(R.id.radio7);
			validDate = getValidDate(7);
		} else if (valid == 1) {
			radioGroup.check(R.id.radio1);
			validDate = getValidDate(1);
		} else {
			radioGroup.check(R.id.radio0);
			validDate = null;
			PrefUtils.setInt(PlayerWithCommentActivity.this, "ValidDate", -1);
		}
	}
}
