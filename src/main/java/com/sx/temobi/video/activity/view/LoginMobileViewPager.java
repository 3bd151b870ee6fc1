/*
 * Runs a two-page SMS login whose pages change only through code, since swiping is disabled. Page
 * 0 takes a phone number, checks its length, leading digit and prefix, and requests a verification
 * code. Page 1 takes the 5-character code, logs in, then fetches user info before routing to the
 * next activity. Success callbacks post messages to a Handler, which dismisses the progress
 * dialog, switches pages, starts the 90-second resend countdown or calls toMain. Error callbacks
 * dismiss the dialog and toast directly. host, param and target must be set before login finishes,
 * because toMain reads them at that moment.
 */
package com.sx.temobi.video.activity.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.baidu.mobstat.StatService;
import com.sx.temobi.video.InviteActivity;
import com.sx.temobi.video.LoginRegisterActivity;
import com.sx.temobi.video.MainActivity;
import com.sx.temobi.video.R;
import com.sx.temobi.video.activity.UserActivity;
import com.sx.temobi.video.net.LoginRequest;
import com.sx.temobi.video.net.MobileVerificationCodeRequest;
import com.sx.temobi.video.net.UserInfoQuery;
import com.sx.temobi.video.utils.PrefUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginMobileViewPager extends ViewPager implements View.OnClickListener {
	private static final String  TAG = "LoginMobile";
	/**
	 * Must stay sorted ascending: checkIsChinaMobile uses Arrays.binarySearch, which can miss a
	 * listed prefix if the order is broken.
	 */
	private static final int[] MOBILE_NUM_SEGMENT = new int[]{134,135,136,137,138,139,147,150,151,152,157,158,159,170,178,182,183,184,187,188};
	/**
	 * Message codes read by the handler built in init; a TOASTMSG message must carry its text in
	 * its data under the key "t".
	 */
	private static final int CODE_SENT = 1;
	private static final int LOGIN = 2;
	private static final int TOASTMSG = 3;
	private static final int SENDAGAIN = 4;
	private Context context;
	private EditText phone,sms;
	private View loginMobile,loginSms;
	private TextView loginOther;
	private TextView againSendCode,showPhone;
	private Button nextStepBtn,loginBtn;
	private LayoutInflater inflater;
	private RequestQueue queue;
	private List<View> viewList;
	private ViewPagerAdapter mAdapter;
	private ProgressDialog progressDialog; 
	private Handler handler;
	/**
	 * Forwarded as intent extras by toMain; target left at "" sends an existing user to
	 * MainActivity instead of InviteActivity.
	 */
	private String host="", param="", target = "";
	/**
	 * phoneNum is stored on the next-step click and reused by resend and login, so the SMS page
	 * relies on page 0 having been submitted first.
	 */
	private String phoneNum,smsCode;
	/**
	 * Countdown length in seconds. The resend link stays disabled until it runs
	 * out.
	 */
	private int countdownSeconds = 90;
	
	/**
	 * The given queue is used for every request this view makes; init builds both pages and the
	 * handler.
	 */
	public LoginMobileViewPager(Context context,RequestQueue queue) {
		super(context);
		this.context = context;
		this.queue = queue;
		init();
	}

	/**
	 * Returning false here and in onTouchEvent stops swiping, so the SMS page is reached only
	 * through setCurrentItem(1) after a code is sent.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}

	private void init(){
		inflater = LayoutInflater.from(context);
		// Inflated without a parent; the adapter attaches them to the pager when ViewPager asks
		// for a page.
		loginMobile = inflater.inflate(R.layout.login_mobile, null);
		loginSms = inflater.inflate(R.layout.login_sms, null);
		
		phone = (EditText)(loginMobile.findViewById(R.id.phone));
		nextStepBtn = (Button)(loginMobile.findViewById(R.id.nextStep));
		nextStepBtn.setOnClickListener(this);
		loginOther = (TextView)(loginMobile.findViewById(R.id.loginOther));
		loginOther.setOnClickListener(this);
		
		sms = (EditText)(loginSms.findViewById(R.id.smsCode));
		loginBtn = (Button)(loginSms.findViewById(R.id.go));
		loginBtn.setOnClickListener(this);
		againSendCode = (TextView)(loginSms.findViewById(R.id.sendAgain));
		showPhone = (TextView)(loginSms.findViewById(R.id.showPhone));
		// Shows the full countdown as the initial label, before any code has been sent.
		againSendCode.setText(countdownSeconds + "秒后重新发送");
		
		viewList = new ArrayList<View>();
		viewList.add(loginMobile);
		viewList.add(loginSms);
		mAdapter = new ViewPagerAdapter(viewList);
		this.setAdapter(mAdapter);
		this.setCurrentItem(0);
		
		// A no-argument Handler binds to the Looper of the constructing thread, and all these view
		// updates run on that thread.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				String t;
				switch(msg.what){
				case CODE_SENT:
					hideLoadingInfo();
					// After a code is sent, move to the SMS page and restart the countdown from
					// 90, with the resend link off until it runs out.
					setCurrentItem(1);
					showPhone.setText("短信已发送至 "+phoneNum);
					againSendCode.setOnClickListener(null);
					countdownSeconds = 90;
					// Clearing any pending tick first keeps a second CODE_SENT from starting a
					// parallel chain that would count down twice per second.
					handler.removeCallbacks(countdownRunnable);
					handler.postDelayed(countdownRunnable,1000); 
					break;
				case TOASTMSG:
					t = msg.getData().getString("t");
					hideLoadingInfo();
					Toast.makeText(context, t, Toast.LENGTH_LONG).show();
					break;
				case LOGIN:
					// If toMain throws, for example while starting an activity, the dialog is
					// still dismissed and a generic error string is shown.
					try {
						hideLoadingInfo();
						toMain();
					} catch (Exception e) {
						hideLoadingInfo();
						Toast.makeText(context, R.string.error_space, Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}			
					break;
				case SENDAGAIN:
					hideLoadingInfo();
					againSendCode.setOnClickListener(null);
					countdownSeconds=90;
					this.postDelayed(countdownRunnable,1000);
					break;
				}
			}
		};
		
		// Each tick decrements and reschedules itself one second later while above zero. Starting
		// from 90, the first tick shows 89; the 90th tick reaches 0, shows the resend label and
		// makes the link clickable again.
		countdownRunnable = new Runnable(){
			@Override
			public void run() {
				countdownSeconds--;
				if(countdownSeconds > 0){
					againSendCode.setText(countdownSeconds + "秒后重新发送");
					handler.postDelayed(this, 1000);
				}else{
					againSendCode.setText("重新发送");
					againSendCode.setOnClickListener(LoginMobileViewPager.this);
				}
			}
		};
	}


	/**
	 * Assigned inside init after the handler is created; the handler only posts it when a message
	 * arrives, which comes after init returns.
	 */
	private Runnable countdownRunnable;
	
	public void setAppleMobile(String mobile){
		phone.setText(mobile);
	}
	
	/**
	 * Serves a fixed list of views and uses each view itself as the page key, so isViewFromObject
	 * is an identity check.
	 */
	final class ViewPagerAdapter extends PagerAdapter{
		
		List<View> viewList;
		
		public ViewPagerAdapter(List<View> viewList){
			this.viewList = viewList;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(viewList.get(position));
			return viewList.get(position);
		}

		@Override
		public int getCount() {
			return viewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Detaching the view lets the same instance be added again when the page is
			// instantiated later.
			container.removeView(viewList.get(position));
		}
		
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch(viewId){
		case R.id.nextStep:
			phoneNum = phone.getText().toString().trim();
			// Format is checked first, then prefix. "13812345678" passes both (11 digits, leading
			// 1, prefix 138 in the table); "13012345678" passes format but fails the prefix test.
			if(checkPhoneNum(phoneNum)){
				if(checkIsChinaMobile(phoneNum)){
					addLoadingInfo("请稍候", "正在发送短信验证码");
					// onReady only posts CODE_SENT, and the handler does the UI work; onError
					// dismisses the dialog and shows the server message itself.
					new MobileVerificationCodeRequest(context, queue, phoneNum){
						@Override
						protected void onReady() {
							super.onReady();
							handler.sendEmptyMessage(CODE_SENT);
						}
						@Override
						protected void onError(String message) {
							super.onError(message);
							hideLoadingInfo();
							Toast.makeText(LoginMobileViewPager.this.context, message, Toast.LENGTH_SHORT).show();
						}
					}.sync();
				}else{
					Toast.makeText(context, "Sorry!只支持中国移动手机号码", Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(context, "请输入标准11位手机号", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.loginOther:
			Intent intent = new Intent(context,LoginRegisterActivity.class);
			context.startActivity(intent);
			break;
		case R.id.sendAgain:
			// Resend reuses the stored number and checks only its format; the prefix was already
			// checked when page 0 was submitted.
			if(checkPhoneNum(phoneNum)){
				addLoadingInfo("请稍候", "正在发送短信验证码");
				// A successful resend posts CODE_SENT again, which resets the countdown to 90 and
				// turns the link off.
				new MobileVerificationCodeRequest(context, queue, phoneNum){
					@Override
					protected void onReady() {
						super.onReady();
						handler.sendEmptyMessage(CODE_SENT);
					}
					@Override
					protected void onError(String message) {
						super.onError(message);
						hideLoadingInfo();
						Toast.makeText(LoginMobileViewPager.this.context, message, Toast.LENGTH_SHORT).show();
					}
				}.sync();
			}else{
				Toast.makeText(context, "手机号不正确,目前只支持中国移动号码", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.go:
			smsCode = sms.getText().toString().trim();
			Log.e(TAG, "sms length:"+smsCode.length());
			// The code must be exactly 5 characters after trimming; any other length is rejected
			// locally without a request.
			if(smsCode.length() == 5){
				addLoadingInfo("请稍候", "正在登录中");
				// The dialog stays up through both requests: login success records stat events,
				// then getUserInfo fetches the profile with the user key read from PrefUtils.
				new LoginRequest(context, queue, phoneNum, smsCode){
					@Override
					protected void onReady() {
						StatService.onEvent(mContext, "UserLogin", "pass");
						if(isNewUser()){
							StatService.onEvent(mContext, "UserLoginN", "pass");
						}
						getUserInfo(LoginMobileViewPager.this.context, LoginMobileViewPager.this.queue, PrefUtils.getUserKey(LoginMobileViewPager.this.context));
					}
					@Override
					protected void onError(String message) {
						hideLoadingInfo();
						Toast.makeText(LoginMobileViewPager.this.context, message, Toast.LENGTH_LONG).show();
					}	
				}.sync();
			}else{
				Toast.makeText(context, "验证码不正确", Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	/**
	 * Only a successful query posts LOGIN, so toMain runs after the user info is in place; a
	 * failure dismisses the dialog and toasts.
	 */
	private void getUserInfo(Context context,RequestQueue queue,String userKey) {
		new UserInfoQuery(context, queue, userKey){
			@Override
			protected void onReady() {
				handler.sendEmptyMessage(LOGIN);
			}
			@Override
			protected void onError(String message) {
				hideLoadingInfo();
				Toast.makeText(LoginMobileViewPager.this.context, message, Toast.LENGTH_SHORT).show();
			} 
		}.sync();
	}
	
	/**
	 * Marks the session as mobile, then routes. A missing name opens UserActivity with all three
	 * extras; otherwise an empty or null target opens MainActivity, and any other target opens
	 * InviteActivity with host and param.
	 */
	private void toMain(){
		String name = PrefUtils.getUserName(context);
		PrefUtils.setString(context, "isMobile", "true");
		// The name counts as missing when it is empty, null or the literal text "null".
		if("".equals(name) || name == null || "null".equals(name)){
			Intent intent = new Intent(context,UserActivity.class);
			intent.putExtra("host", host);
			intent.putExtra("param", param);
			intent.putExtra("target", target);
			context.startActivity(intent);
		}else if("".equals(target) || target == null){
			Intent intent = new Intent(context, MainActivity.class);
			context.startActivity(intent);
		}else{
			Intent intent = new Intent(context, InviteActivity.class);
			intent.putExtra("host", host);
			intent.putExtra("param", param);
			context.startActivity(intent);
		}
	}
	
	private void addLoadingInfo(String title, String msg) {  
		// Each call creates a new dialog, and only the latest one is
		// dismissed by hideLoadingInfo.
		progressDialog = new ProgressDialog(context,ProgressDialog.THEME_HOLO_LIGHT);  
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
        progressDialog.setTitle(null);  
        progressDialog.setMessage(msg);  
        progressDialog.setIcon(R.drawable.loading_pic_white);  
        progressDialog.setIndeterminate(false);  
        // The user can dismiss the dialog with back; the request it covers keeps running.
        progressDialog.setCancelable(true);  
        progressDialog.show(); 
	} 
	
	/**
	 * 结束加载提示
	 */
	private void hideLoadingInfo(){
		// Guards against a call before any dialog has been created.
		if(progressDialog != null){
			progressDialog.dismiss();
		}
	} 
	
	/**
	 * Checks only the length and the first character. "13812345678" is true; "23812345678" and
	 * "1381234567" (10 characters) are false.
	 */
	private boolean checkPhoneNum(String phoneNum){
		return (phoneNum.length() == 11) && ("1".equals(phoneNum.substring(0, 1)));
	}
	
	private boolean checkIsChinaMobile(String phoneNum){
		// binarySearch returns a non-negative index only on an exact match. Prefix 150 is found at
		// index 7, so it is accepted; prefix 130 returns a negative value and is rejected.
		int p = Arrays.binarySearch(MOBILE_NUM_SEGMENT, Integer.parseInt(phoneNum.substring(0,3)));
		return p >= 0;
	}
	
	/**
	 * Gives callers direct access to the code field on the SMS page.
	 */
	public EditText getSmsEdit(){
		return sms;
	}

	public String getHost() {
		return host;
	}


	public void setHost(String host) {
		this.host = host;
	}


	public String getParam() {
		return param;
	}


	public void setParam(String param) {
		this.param = param;
	}


	public String getTarget() {
		return target;
	}


	/**
	 * Read by toMain when login completes, so it must be set before then to affect routing.
	 */
	public void setTarget(String target) {
		this.target = target;
	}
}
