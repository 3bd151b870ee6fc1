/*
 * Drives the progress dialog for one video upload and handles what follows once it ends.
 * onUploadPrepare builds or reuses the dialog. For uploads not tied to an activity, it also shows
 * a validity-period choice, kept in validDate and in the ValidDate preference. Progress reaches
 * the views through a Handler, so onChangeProgress can be called from a worker thread. onCompleted
 * then shows the continue button (which posts a video message and opens SMS sharing), broadcasts a
 * refresh for activity videos, or shows the reset button (which starts a new upload with a fresh
 * callback on the same dialog).
 */
package com.sx.temobi.video.service;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sx.temobi.video.MyApplication;
import com.sx.temobi.video.R;
import com.sx.temobi.video.db.Const;
import com.sx.temobi.video.net.LogRequest;
import com.sx.temobi.video.net.VideoMessagePostRequest;
import com.sx.temobi.video.utils.DateUtils;
import com.sx.temobi.video.utils.DisplayUtil;
import com.sx.temobi.video.utils.PrefUtils;
import com.sx.temobi.video.widget.SystemShareSetting;

import java.io.File;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadCallback {
	private Context mContext;

	private Dialog uploadDialog;
	private Button resetBtn;

	private ProgressBar progressView;

	public String uploadId;

	public String videoFile;
	public String activity_id;
	public String addrStr;
	
	public Double latitude;
	public Double longitude;
	public Date createTime;

	/**
	 * Last percentage shown. The handler keeps it current, so a restarted upload begins its
	 * display from this value.
	 */
	public int showProgress;
	private TextView textView; // 显示的进度
	private TextView progress_title; // 标题

	private RadioGroup radioGroup; // 时间段radio group

	private Button cancelBtn;
	private Button continueBtn;// 继续按钮
	/**
	 * Set by the cancel button and read through isCancelled.
	 */
	private boolean interceptFlag = false;

	private String validDate;// 有效期

	public UploadCallback(Context mContext, String videoFile,
			String activity_id, Double latitude, Double longitude,
			String addrStr, Date createTime, int showProgress) {
		this.mContext = mContext;
		this.videoFile = videoFile;
		this.activity_id = activity_id;
		this.addrStr = addrStr;
		this.latitude = latitude;
		this.longitude = longitude;
		this.createTime = createTime;
		this.showProgress = showProgress;
	}

	/**
	 * 重置上传
	 * 
	 * @param mContext
	 * @param uploadId
	 * @param videoFile
	 * @param activity_id
	 * @param latitude
	 * @param longitude
	 * @param addrStr
	 * @param createTime
	 * @param showProgress
	 * @param uploadDialog
	 */
	public UploadCallback(Context mContext, String uploadId, String videoFile,
			String activity_id, Double latitude, Double longitude,
			String addrStr, Date createTime, int showProgress, Dialog uploadDialog) {
		this.mContext = mContext;
		this.uploadId = uploadId;
		this.videoFile = videoFile;
		this.activity_id = activity_id;
		this.addrStr = addrStr;
		this.latitude = latitude;
		this.longitude = longitude;
		this.createTime = createTime;
		this.showProgress = showProgress;
		// onUploadPrepare(true) relies on this dialog. With the first constructor it stays null
		// until onUploadPrepare(false) creates one.
		this.uploadDialog = uploadDialog;
		
	}

	/**
	 * 上传准备
	 */
	public void onUploadPrepare(boolean hasDialog) {
		// If the video file is missing, nothing is built and the view fields stay null; the later
		// progress and completion calls depend on those views.
		File file = new File(videoFile);
		if (file.exists()) {
			// With hasDialog true, the dialog given to the second constructor is reused and its
			// views are looked up again.
			if (!hasDialog) {
				uploadDialog = new Dialog(mContext, R.style.MyDialog);
				uploadDialog.setContentView(R.layout.progress_dialog);
			}
			progress_title = (TextView) uploadDialog
					.findViewById(R.id.progress_title);
			progress_title.setText(R.string.hd_upload_title);
			textView = (TextView) uploadDialog
					.findViewById(R.id.progressCount_text);
			textView.setText(String.format("进度：%d%%", showProgress));
			progressView = (ProgressBar) uploadDialog
					.findViewById(R.id.progressbar);
			progressView.setProgress(showProgress);
			resetBtn = (Button) uploadDialog
					.findViewById(R.id.dialog_button_reset);
			resetBtn.setVisibility(View.GONE);
			cancelBtn = (Button) uploadDialog
					.findViewById(R.id.dialog_button_cancel);
			cancelBtn.setVisibility(View.VISIBLE);
			// Dismisses at once; the flag takes effect only where isCancelled is read.
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					uploadDialog.dismiss();
					interceptFlag = true;// 中断视频上传。

				}
			});

			// 设置有效时段

			if (activity_id == null) {
				// Only uploads without an activity get a validity choice. onCompleted's success
				// path uses continueBtn, which is set only in setValid, under the same activity_id
				// test.
				setValid();
			}

			uploadDialog.setOnKeyListener(keylistener);
			uploadDialog.setCancelable(false);
			uploadDialog.show();
		}
	}

	/**
	 * 设置有效时段
	 */
	private void setValid() {
		LinearLayout spinner_layout = (LinearLayout) uploadDialog
				.findViewById(R.id.spinner_valid);
		spinner_layout.setVisibility(View.VISIBLE);
		continueBtn = (Button) uploadDialog
				.findViewById(R.id.dialog_button_continue); 
		
		radioGroup = (RadioGroup) uploadDialog
				.findViewById(R.id.spinner_radioGroup);
		//兼容部分系统RadioButton text不能全部显示的问题
		int sdkVersion = Build.VERSION.SDK_INT;
		float density = mContext.getResources().getDisplayMetrics().density;
		int width_40 = DisplayUtil.dip2px(40);
		// On API 16 and below, the three radio buttons get a 40 dp left padding so their labels
		// are not cut off.
		if (sdkVersion<=Build.VERSION_CODES.JELLY_BEAN) {
			RadioButton radio1 = (RadioButton) uploadDialog.findViewById(R.id.radio1);
			RadioButton radio7 = (RadioButton) uploadDialog.findViewById(R.id.radio7);
			RadioButton radio0 = (RadioButton) uploadDialog.findViewById(R.id.radio0);
			
			radio1.setPadding(width_40, 0, 0, 0); // 40dp
			radio7.setPadding(width_40, 0, 0, 0); // 40dp
			radio0.setPadding(width_40, 0, 0, 0); // 40dp
		}
	
		// Selects the saved choice before the listener is attached, so this initial check does not
		// fire onCheckedChanged.
		getValid();
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup arg0, int checkedId) {
				RadioButton checkRadioButton = (RadioButton) radioGroup.findViewById(checkedId);
				//系统自带的国际化
				if (mContext.getResources().getString(R.string.valid_1).equals(checkRadioButton.getText()) ) {//一天
					validDate= getValidDate(1);
				} else if (mContext.getResources().getString(R.string.valid_7).equals(checkRadioButton.getText())) {
					validDate= getValidDate(7);//七天
				} else if (mContext.getResources().getString(R.string.valid_long).equals(checkRadioButton.getText())) {
					validDate=null;
					PrefUtils.setInt(mContext, "ValidDate", -1);
				}
			}
		});
		
	}

	/**
	 * 获取时间段日期
	 * 
	 * @param days
	 * @return
	 */
	private String getValidDate(int days) {
		// Calendar is lenient by default, so a day past the end of the month rolls over: 30
		// January plus 7 gives 6 February. Also stores the day count as the saved choice.
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DATE); // 获取日
		c.set(Calendar.DATE, day + days);
		PrefUtils.setInt(mContext, "ValidDate", days);
		return DateUtils.toJSONDate(c.getTime());
	}

	/**
	 * 有效时段,参数设置
	 */
	public void getValid() {
		
		// Preference values: 1 and 7 are days and -1 is permanent. A value of 0 is treated the
		// same as 7; any other value means permanent and is rewritten as -1.
		int valid = PrefUtils.getInt(mContext, "ValidDate");
		if (valid == 0 || valid == 7) {// 一周
			radioGroup.check(R.id.radio7);
			validDate = getValidDate(7);
		} else if (valid == 1) {
			radioGroup.check(R.id.radio1);
			validDate = getValidDate(1);
		}else { // 永久有效
			radioGroup.check(R.id.radio0);
			validDate = null;
			PrefUtils.setInt(mContext, "ValidDate", -1);
		}
	}
	

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that builds
	 * this object, and the view updates happen there.
	 */
	private Handler vHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int progress = msg.arg1;
			showProgress = progress;
			progressView.setProgress(progress);
			textView.setText(String.format("进度：%d%%", progress));
		};
	};

	/**
	 * 更新上传进度
	 * 
	 * @param progress
	 */
	public void onChangeProgress(int progress) {
		Message msg = new Message();
		msg.arg1 = progress;
		vHandler.sendMessage(msg);

	}

	/**
	 * 上传完成
	 * 
	 * @param isSuccess
	 * @param Msg
	 * @param uploadId
	 */
	public void onCompleted(boolean isSuccess, String Msg, String uploadId) {
		// Requires onUploadPrepare to have built the views.
		if (isSuccess) {
			if (activity_id == null) {
				progress_title.setText(R.string.sms_uploaded_over);
				continueBtn.setVisibility(View.VISIBLE);

				// The id reaches continueListener through the button tag, not through the uploadId
				// field.
				continueBtn.setTag(uploadId);
				continueBtn.setOnClickListener(continueListener);
			} else {
				if (uploadDialog != null) {
					uploadDialog.dismiss();
				}
				JSONObject obj = new JSONObject();
				try {
					obj.put("MsgId", "RefreshActivityVideo");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent();
				intent.putExtra("msg", obj.toString());
				// Limited to this package. UploadService also listens for this action but acts
				// only on other message ids.
				intent.setAction("android.intent.action.NOTIFY_BROADCAST");
				intent.setPackage(mContext.getPackageName());
				mContext.sendBroadcast(intent); // 发送视频上传完成与刷新 推广活动视频广播
			}
		} else {
			// resetUpload ignores its argument; the retry rebuilds everything from this object's
			// fields.
			resetUpload(uploadId);
			Toast.makeText(mContext, Msg, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * 显示上传失败状态
	 * @param uploadId
	 */
	private void resetUpload(String uploadId) {
		resetBtn.setVisibility(View.VISIBLE);
		cancelBtn.setVisibility(View.VISIBLE);
		resetBtn.setOnClickListener(resetListener);
	}

	/**
	 * 重新上传
	 */
	View.OnClickListener resetListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The new callback reuses this dialog and the last percentage shown.
			UploadCallback uploadCallback = new UploadCallback(mContext,
					uploadId, videoFile, activity_id, latitude, longitude,
					addrStr, createTime, showProgress, uploadDialog);
			UploadAsyncTask request = new UploadAsyncTask(mContext,
					uploadCallback, true);
			request.execute();
		}
	};

	/**
	 * 继续：发布视频消息并通过短信分享
	 */
	View.OnClickListener continueListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			uploadDialog.dismiss();
			String uploadId = (String) v.getTag();

			// If parsing throws ParseException, date stays null and the message is posted with it.
			Date date = null;
			try {
				date = DateUtils.parseJSONDate(validDate);
			} catch (ParseException e) {
			}

			VideoMessagePostRequest request = new VideoMessagePostRequest(
					mContext, MyApplication.getRequestQueue(mContext),
					PrefUtils.getUserKey(mContext), uploadId, longitude,
					latitude, addrStr, date) {
				@Override
				protected void onReady() {
					SystemShareSetting.shareUrlBySMS(mContext, String.format(
							Const.URL_SMS_SHARE, this
									.getNewMessageId()), "我拍的视频，赶紧看看吧！",
							LogRequest.VIDEO_SHARE_TYPE);
				}

				@Override
				protected void onError(String errorMsg) {
					Toast.makeText(mContext, R.string.error_reset,
							Toast.LENGTH_SHORT).show();
				}
			};

			request.sync();
		}
	};

	/**
	 * 中断视频上传
	 * 
	 * @return
	 */
	public boolean isCancelled() {
		return interceptFlag;
	}


	/**
	 * 进度显示框监听事件
	 */
	DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
		// Consumes the first Back press, so Back does not close the dialog.
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				return true;
			} else {
				return false;
			}
		}
	};
}
