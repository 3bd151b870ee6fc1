/*
 * Runs a three-page email sign-in or sign-up whose pages change only through code, since swiping
 * is disabled. Page 0 checks the email against a regex, then asks the server whether the address
 * is new: a new address jumps to the set-password page (2), an existing one to the password page
 * (1). Registration needs a password of at least 6 characters entered twice the same, and then
 * logs in with the same credentials. Login chains LoginRequest and UserInfoQuery; success posts
 * message 0 to a Handler, which calls toMain to pick the next activity. The email entered on page
 * 0 is shared by the later pages.
 */
package com.sx.temobi.video.activity.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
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
import com.sx.temobi.video.LoginMobileActivity;
import com.sx.temobi.video.MainActivity;
import com.sx.temobi.video.R;
import com.sx.temobi.video.activity.UserActivity;
import com.sx.temobi.video.net.EmailRegisterRequest;
import com.sx.temobi.video.net.EmailValidateRequest;
import com.sx.temobi.video.net.LoginRequest;
import com.sx.temobi.video.net.UserInfoQuery;
import com.sx.temobi.video.service.HttpApiClient;
import com.sx.temobi.video.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginRegisterViewPager extends ViewPager implements View.OnClickListener {
	/**
	 * Set only by the queue constructor; the attribute constructor leaves it null.
	 */
	private Context context;
	private EditText  emailEdit,pwdEdit,firstPwdEdit,surePwdEdit;
	private View loginEmailView,loginPwdView,setPwdView,forgetPwdView;
	private Button nextStep,loginBtn,sureBtn;
	private TextView loginOther;
	private LayoutInflater inflater;
	private RequestQueue queue;
	private List<View> viewList;
	private ViewPagerAdapter mAdapter;
	private HttpApiClient apiClient;
	private Handler handler;
	private String host="", param="", target = "";
	
	/**
	 * email is stored on page 0 and reused by login and register on the later pages.
	 */
	private String email,pwd,firstPwd,surePwd;

	/**
	 * Layout constructor: init is not called, so the pages, handler, context and queue all stay
	 * unset.
	 */
	public LoginRegisterViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LoginRegisterViewPager(Context context,RequestQueue queue) {
		super(context);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.queue = queue;
		init();
	}
	
	/**
	 * Relies on context, inflater and queue already being set, which only the queue constructor
	 * does.
	 */
	public void init(){
		apiClient = new HttpApiClient(context);
		viewList = new ArrayList<View>();
		//三张登陆页面
		loginEmailView = inflater.inflate(R.layout.login_email, null);
		loginPwdView = inflater.inflate(R.layout.login_pwd, null);
		setPwdView = inflater.inflate(R.layout.login_set_pwd, null);
		//第一张,输入邮箱账号本组件
		emailEdit = (EditText) loginEmailView.findViewById(R.id.email);
		nextStep = (Button) loginEmailView.findViewById(R.id.nextStep);
		loginOther = (TextView)loginEmailView.findViewById(R.id.loginOther);
		loginOther.setOnClickListener(this);
		nextStep.setOnClickListener(this);
		//第二张,输入密码组件
		pwdEdit = (EditText) loginPwdView.findViewById(R.id.pwd);
		loginBtn = (Button) loginPwdView.findViewById(R.id.loginBtn);
		loginBtn.setOnClickListener(this);
		//第三张,设置密码组件
		firstPwdEdit = (EditText) setPwdView.findViewById(R.id.firstpwd);
		surePwdEdit = (EditText) setPwdView.findViewById(R.id.surepwd);
		sureBtn = (Button) setPwdView.findViewById(R.id.sureBtn);
		sureBtn.setOnClickListener(this);


		// The add order fixes the page indices that validateEmail uses: 0 email, 1 password, 2 set
		// password.
		viewList.add(loginEmailView);
		viewList.add(loginPwdView);
		viewList.add(setPwdView);
		
		mAdapter = new ViewPagerAdapter(viewList);
		this.setAdapter(mAdapter);
		this.setCurrentItem(0);
		
		// Only what 0 is handled; toMain runs on the thread that built this handler.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 0:
					toMain();
					
					break;
				default:
					break;
				}
			}
		};
		
	}

	/**
	 * Returning false here and in onTouchEvent stops swiping, so only validateEmail moves off page
	 * 0.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}


	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch(viewId){
		case R.id.nextStep:
			// Trimmed and lowercased before validation, and the same value is later sent for login
			// or registration.
			email = emailEdit.getText().toString().trim().toLowerCase();
			this.validateEmail(email);
			break;
		case R.id.loginOther:
			Intent intent = new Intent();
			intent.setClass(context, LoginMobileActivity.class);
			context.startActivity(intent);
			break;
		case R.id.loginBtn:
			// Passwords are taken as typed, without trimming.
			pwd = pwdEdit.getText().toString();
			login(email,pwd);
			break;
		case R.id.sureBtn:
			firstPwd = firstPwdEdit.getText().toString();
			surePwd = surePwdEdit.getText().toString();
			register(email,firstPwd,surePwd);
			break;
		}
	}
	
	public void validateEmail(String email){
		try {
			if(matches("^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w+)+)$", email)){
				/*validate has not been sign up  email address*/
				new EmailValidateRequest(this.getContext(), this.queue, email) {
					@Override
					protected void onReady() {
						// isNew() true leads to the set-password page (2); false leads to the
						// password page (1).
						if(isNew()){ 
							LoginRegisterViewPager.this.setCurrentItem(2);
						}else{
							LoginRegisterViewPager.this.setCurrentItem(1);
						}
					}
					
					@Override
					protected void onError(String message) {
						Toast.makeText(LoginRegisterViewPager.this.context, message, Toast.LENGTH_LONG).show();
					}
					
				}.sync();
				
			}else{
				Toast.makeText(context, "邮箱不正确", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	public void login(String email,String pwd){
		try {
			new LoginRequest(this.context, this.queue, email, pwd) {
				
				@Override
				protected void onReady() {
					// Uses the user key returned by the login request itself to fetch the profile.
					new UserInfoQuery(LoginRegisterViewPager.this.context, LoginRegisterViewPager.this.queue, this.getUserKey()) {
						
						@Override
						protected void onReady() {
							StatService.onEvent(mContext, "UserLogin", "pass");
							if(isNewUser()){
								StatService.onEvent(mContext, "UserLoginN", "pass");
							}
							// Routing goes through the handler, so toMain runs on the handler's
							// thread rather than inside the callback.
							handler.sendEmptyMessage(0);
						}
						
						@Override
						protected void onError(String message) {
							Toast.makeText(LoginRegisterViewPager.this.context, message, Toast.LENGTH_LONG).show();
						}
					}.sync();
				}
				
				@Override
				protected void onError(String message) {
					Toast.makeText(LoginRegisterViewPager.this.context, message, Toast.LENGTH_LONG).show();
				}
			}.sync();
		} catch (Exception e) {
			// Any exception thrown while building or sending the request is reported as a wrong
			// password.
			Toast.makeText(context, "密码不正确", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	public void register(String email,String firstpwd,String surepwd){
		try {
			// Only the 6-character minimum is enforced here: "abc12" is rejected, while "abc123"
			// goes on to the match check.
			if(firstpwd.length()  < 6){
				Toast.makeText(context, "密码应该为6-16位", Toast.LENGTH_LONG).show();
			}else{
				if(firstpwd.equals(surepwd)){
					
					new EmailRegisterRequest( context,  queue, email, firstpwd) {
						
						@Override
						protected void onReady() {
							// After a successful registration, logs in with the email and password
							// carried by the request, following the normal login path.
							LoginRegisterViewPager.this.login(this.getEmail(),this.getPwd());
						}
						
						@Override
						protected void onError(String message) {
							// Shows a fixed failure text instead of the server message.
							Toast.makeText(LoginRegisterViewPager.this.context, "抱歉,注册失败了", Toast.LENGTH_LONG).show();
						}
					}.sync();
				}else{
					Toast.makeText(context, "两次密码输入不一致", Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
			Toast.makeText(context, "抱歉,注册失败了", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	/**
	 * Compiles the pattern on every call; matcher.matches requires the whole string to match, not
	 * just a part of it.
	 */
	private boolean matches(String regex, String target){
		Pattern p = Pattern.compile(regex);
		Matcher matcher = p.matcher(target);
		return matcher.matches();
	}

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
			container.removeView(viewList.get(position));
		}
		
	}
	
	/**
	 * Same routing as the mobile login, without setting the mobile flag: a missing name opens
	 * UserActivity, an empty or null target opens MainActivity, and any other target opens
	 * InviteActivity.
	 */
	private void toMain(){
		String name = PrefUtils.getUserName(context);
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
	 * Read by toMain once login succeeds, so callers must set it before that point.
	 */
	public void setTarget(String target) {
		this.target = target;
	}
}
