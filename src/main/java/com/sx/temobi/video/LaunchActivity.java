package com.sx.temobi.video;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sx.temobi.video.activity.BaseActivity;
import com.sx.temobi.video.activity.SettingActivity;
import com.sx.temobi.video.activity.UserActivity;
import com.sx.temobi.video.db.Const;
import com.sx.temobi.video.net.LogRequest;
import com.sx.temobi.video.service.HttpApiClient;
import com.sx.temobi.video.service.UpdateService;
import com.sx.temobi.video.utils.APKUtils;
import com.sx.temobi.video.utils.DisplayUtil;
import com.sx.temobi.video.utils.PrefUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash screen. It either blocks old versions with a dialog, or after a fade-in routes to the
 * tips screen (first launch of this version) or through LoginFilter.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LaunchActivity extends BaseActivity {
	private RelativeLayout mainView;
	private LoginFilter loginFilter;
	private boolean isFirstLaunch = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainView = new RelativeLayout(this);
		this.addSplashImage(mainView);
		setContentView(mainView);
		
		// The update service starts before the version check, so it runs on both branches.
		Intent intent = new Intent(this, UpdateService.class);
		startService(intent);
		
		// Below version code 66 only the exit dialog appears and no routing happens.
		if(APKUtils.getVersionCode(this) >= 66){
			initData();
		}else{
			showDialog();
		}
	}

	private void showDialog() {
		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.tip)
		.setMessage(R.string.force_version)
		.setPositiveButton(R.string.sure, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				exitActivity();
			}
		}).show();
	}

	/**
	 * Routing starts only in onAnimationEnd, so the splash stays up for the full 2000 ms fade-in.
	 */
	private void initData() {
		AlphaAnimation start_anima = new AlphaAnimation(0f, 1f);
		start_anima.setDuration(2000);

		mainView.startAnimation(start_anima);
		start_anima.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// 动画结束后执行的操作
				checkFirstLaunch();
			}
		});
	}

	/**
	 * Views are added back to front: the background first, so the logo, icon and texts draw over
	 * it.
	 */
	private void addSplashImage(RelativeLayout mainView) {
		
		ImageView launchPicture = new ImageView(this);
		launchPicture.setImageResource(R.drawable.sliding_bk);
		launchPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mainView.addView(
				launchPicture,
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		//加入wxcs logo
		ImageView wxcsLogoPicture = new ImageView(this);
		wxcsLogoPicture.setImageResource(R.drawable.wxcs_logo);
		wxcsLogoPicture.setScaleType(ImageView.ScaleType.FIT_XY);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(94), DisplayUtil.dip2px(18));
		param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		param.topMargin = DisplayUtil.dip2px(10);
		param.rightMargin = DisplayUtil.dip2px(10);
		mainView.addView(wxcsLogoPicture, param);
		
		int width_80 = DisplayUtil.dip2px(80);
		ImageView appIcon = new ImageView(this);
		// The title's BELOW rule refers to this id. Change both together.
		appIcon.setId(12345678);
		appIcon.setImageResource(R.drawable.appicon);
		appIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mainView.addView(
				appIcon,
				new RelativeLayout.LayoutParams(width_80, width_80));
		((RelativeLayout.LayoutParams)appIcon.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
		((RelativeLayout.LayoutParams)appIcon.getLayoutParams()).topMargin = width_80 * 2;
		
		//添加应用说明
		TextView textView = new TextView(this);
		textView.setText(R.string.app_name);
		textView.setSingleLine();
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		textView.setTextSize(36);
		textView.setTextColor(Color.WHITE);
		mainView.addView(
				textView,
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		((RelativeLayout.LayoutParams)textView.getLayoutParams()).addRule(RelativeLayout.BELOW,12345678);
		((RelativeLayout.LayoutParams)textView.getLayoutParams()).topMargin = width_80/2;
		

		TextView sxmobile = new TextView(this);
		sxmobile.setText(R.string.copyright);
		sxmobile.setSingleLine();
		sxmobile.setGravity(Gravity.CENTER_HORIZONTAL);
		sxmobile.setTextSize(12);
		sxmobile.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams sxmobile_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		sxmobile_params.addRule(RelativeLayout.CENTER_VERTICAL);
		sxmobile_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		sxmobile_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// This margin is 20 raw pixels, not dp like the other sizes.
		sxmobile_params.bottomMargin = 20;
		mainView.addView(sxmobile, sxmobile_params);
	}

	/**
	 * 检查是否有过该版本的数据采集
	 */
	public void checkFirstLaunch() {
		// The stored value is the last version code that took the first-launch path. Any lower
		// value, e.g. 70 stored and 71 installed, counts as a first launch of this version.
		int currentVersion = APKUtils.getVersionCode(this);
		int lastVersion = PrefUtils.readIsFirstLaunch(this);
		if (lastVersion < currentVersion) {
			isFirstLaunch = true;
			// Saved before the log request, so a failure below does not repeat the first-launch
			// path on the next start.
			PrefUtils.saveIsFirstLaunch(this, currentVersion);
			
			//记录首次启动渠道信息
			StatService.onEventDuration(this, "FirstLaunch", "pass", 1);
			try {
				new LogRequest(this, this.getRequestQueue(), PrefUtils.getUserKey(this), 10002, Const.getChannelId(this), "").sync();
				String channelID = Const.getChannelId(this);
				StatService.setAppChannel(this, channelID, true);
			} catch (Exception e) {
				Log.e(LaunchActivity.class.getSimpleName(), String.valueOf(e.getMessage()));
			}
		}
		
		if (isFirstLaunch) {
			startTipsActivity();
		} else {
			startMainActivity();
		}
	}

	/**
	 * Deep-link parsing. Host "startup" carries nothing, "apple" reads the "phone" query
	 * parameter, and any other host reads two path segments. Example: "/abc/xyz" splits to
	 * ["", "abc", "xyz"], giving param "abc" and target "xyz"; a missing segment gives "".
	 */
	private void startMainActivity() {
		String host = "";
		String param = "";
		String target = "";
		Uri myURI = getIntent().getData();
		if (myURI != null) {
			host = myURI.getHost();
			if (!host.equals("startup")) {
				if (host.equals("apple")) {		
					param = myURI.getQueryParameter("phone");
				} else {
					String[] path = myURI.getPath().split("/");
					param = path.length > 1 ? path[1] : "";
					target = path.length > 2 ? path[2] : "";
				}
			}
		}
		loginFilter = new LoginFilter(this, getIntent(), host, param, target);
		loginFilter.doFilter();
	}

	private void startTipsActivity() {
		Intent intent = new Intent();
		Intent i = getIntent();
		int source_id = i.getIntExtra("source_id", -1);
		String mobile = i.getStringExtra("mobile");
		String validcode = i.getStringExtra("validcode");

		// The third-party login extras are forwarded only when all three are present and
		// non-blank.
		if (source_id != -1 && !StringUtils.isBlank(mobile)
				&& !StringUtils.isBlank(validcode)) {
			intent.putExtra("source_id", source_id);
			intent.putExtra("mobile", mobile);
			intent.putExtra("validcode", validcode);
		}
		
		String host = "";
		String param = "";
		String target = "";
		Uri myURI = getIntent().getData();
		if (myURI != null) {
			host = myURI.getHost();
			if (!host.equals("startup")) {
				if (host.equals("apple")) {
					param = myURI.getQueryParameter("phone");					
					Log.i("789", "(apple" + param + ")----Tips-手机号--------" + param);
				} else {
					String[] path = myURI.getPath().split("/");
					param = path.length > 1 ? path[1] : "";
					target = path.length > 2 ? path[2] : "";
				}
			}
		}
		intent.putExtra("host", host);
		intent.putExtra("param", param);
		intent.putExtra("target", target);
		
		intent.setClass(this, TipsActivity.class);
		startActivity(intent);
		exitActivity();
	}

	/**
	 * Chooses the next screen from the intent extras, the deep-link values and the stored login
	 * state.
	 */
	public class LoginFilter {
		private Intent intent;
		private Context context;
		private int source_id;
		private String mobile;
		private String validcode;
		private Dialog confirm_dialog;
		private float scale;
		
		private String host = "";
		private String param = "";
		private String target = "";

		public LoginFilter(Context context, Intent intent, String host, String param, String target) {
			this.context = context;
			this.intent = intent;
			this.host = host;
			this.param = param;
			this.target = target;
		}

		public void doFilter() {
			source_id = intent.getIntExtra("source_id", -1);
			mobile = intent.getStringExtra("mobile");
			validcode = intent.getStringExtra("validcode");
			scale = context.getResources().getDisplayMetrics().density;
			// Third-party path. With no stored key, log in through the third party. If the stored
			// mobile matches, go straight to main. Otherwise ask the user.
			if (source_id != -1 && !StringUtils.isBlank(mobile) && !StringUtils.isBlank(validcode)) {
				if (StringUtils.isBlank(PrefUtils.getUserKey(context))) {
					/*
					 * 如果Key为空表示，用户还没有登录； 调用第三方用户登录接口进行检查登录
					 */
					doThirdLogin();
				} else if (PrefUtils.getUserMobile(context).equals(mobile)) {
					/*
					 * 判断下登录用户和第三方的手机号是否一致，如果是；转到大厅，否则提示用户重新选择登录用户
					 */
					AppExit(); 
					toMain(true);
				} else {
					/*
					 * 提示用户选择
					 */
					resetLogin(1);
				}
			} else {
				if(StringUtils.isNotBlank(PrefUtils.getUserId(context))){
					//判断本地用户是否已登录
					
					if("apple".equals(host)){
						mobile = param;
						String sd_mobile = PrefUtils.getUserMobile(context);
						if(!StringUtils.isBlank(sd_mobile) && sd_mobile.equals(mobile)){
							toMain(false);
						}else{
							resetLogin(2);
						}
					}else{
						toMain(false);
					}
				}else{
					Intent intent = new Intent(context, LoginMobileActivity.class);
					intent.putExtra("host", host);
					intent.putExtra("param", param);
					intent.putExtra("target", target);
					context.startActivity(intent);
					exitActivity();
				}
			}
		}

		/**
		 * 是否使用新账号重新登录
		 * flag == 1: 执行第三方登录
		 * flag == 2: 重新登录
		 * @param flag
		 */
		private void resetLogin(final int flag) {
			// flag 1 redoes the third-party login and flag 2 opens mobile login. "No" keeps the
			// current account, and only flag 1 marks the session as third-party.
			Log.e("234", "不同手机号--mobile:" + mobile + " source_id:" + source_id);
			new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
					.setMessage("系统检测到您已经登录,是否使用新账号重新登录")
					.setTitle(R.string.tip).setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									/**
									 * 选择使用新账号登录
									 * 退出当前登录，调用大厅接口重新登录
									 */
									SettingActivity.doUserExit(context);
									// The local user is logged out before either path, so the new
									// login starts from a logged-out state.
									if(flag == 1){
										doThirdLogin();
									}else if(flag == 2){
										Intent intent = new Intent(context, LoginMobileActivity.class);
										intent.putExtra("host", host);
										intent.putExtra("param", mobile);
										intent.putExtra("target", target);
										context.startActivity(intent);
										exitActivity();
									}
								}
							}).setNegativeButton("否",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											/**
											 * 直接使用本地账号登录
											 */
											toMain(flag == 1);
										}
									}).show();
		}

		/**
		 * 第三方登录
		 */
		private void doThirdLogin() {
			// Both requests block, so they run off the UI thread; what they show goes back to it.
			new Thread() {
				@Override
				public void run() {
					thirdLogin();
				}
			}.start();
		}

		private void thirdLogin() {
			// Result from thirdLogin: null gives a generic error, "" a parameter error, anything
			// else is parsed as JSON. Any failure shows a toast and leaves the user on the splash.
			HttpApiClient api = new HttpApiClient(context);
			try {
				String s = api.thirdLogin(source_id, mobile, validcode);
				if (s == null) {
					toast(getText(R.string.error_space));
				} else if("".equals(s)){
					toast("参数错误");
				} else {
					JSONObject obj = new JSONObject(s);
					// The key is stored before user info is fetched and stays stored if that fetch
					// fails.
					PrefUtils.setUserKey(context, obj.getString("UserKey"));
					JSONObject json = api.getUserInfo();
					PrefUtils.setUserId(context, json.getString("UserId"));
					PrefUtils.setUserName(context, json.getString("Name"));
					PrefUtils.setUserEmail(context, json.getString("Email"));
					PrefUtils.setUserMobile(context, json.getString("Mobile"));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							toMain(true);
						}
					});
				}
			}catch(JSONException e){
				toast(getText(R.string.error_space));
				e.printStackTrace();
			} catch (Exception e) {
				toast(getText(R.string.error_space));
				e.printStackTrace();
			}
		}

		private void toast(final CharSequence text) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, text, Toast.LENGTH_LONG).show();
				}
			});
		}

		/**
		 * 进入到主界面Activity
		 * 
		 * @param isThirdMobile
		 *            是否使用第三方登录的手机号重新登录
		 */
		private void toMain(boolean isThirdMobile) {
			// isThirdMobile only ever sets "isMobile" to "true". It never clears it.
			String name = PrefUtils.getUserName(context);
			if (isThirdMobile) {
				PrefUtils.setString(context, "isMobile", "true");
			}
			// Empty, null and the literal "null" all count as having no name, which sends the user
			// to the profile screen.
			if ("".equals(name) || name == null || "null".equals(name)) {
				//判断是否邀请观看或者邀请好友；否则进入到个人信息页面
				Intent intent = new Intent(context, UserActivity.class);
				intent.putExtra("host", host);
				intent.putExtra("param", param);
				intent.putExtra("target", target);
				context.startActivity(intent);
				exitActivity();
			}else{
				// With no target, go to the main screen. Otherwise InviteActivity gets host and
				// param but not target, and it picks its page from host.
				if ("".equals(target) || target == null){
					//三种状态：invite_friend; invite_audience; apple
					Intent intent = new Intent(context, MainActivity.class);
					context.startActivity(intent);
					exitActivity();
				}else{
					Intent intent = new Intent(context, InviteActivity.class);
					intent.putExtra("host", host);
					intent.putExtra("param", param);
					context.startActivity(intent);
					exitActivity();
				}
			}
		}

		public void destroy() {
			if (confirm_dialog != null)
				confirm_dialog.dismiss();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back = false;
		// Back exits from the splash at any stage, including before routing starts.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			exitActivity();
		} else {
			back = super.onKeyDown(keyCode, event);
		}
		return back;
	}
}
