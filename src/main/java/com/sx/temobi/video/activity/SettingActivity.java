/*
 * Settings screen for the signed-in user: it shows name, email or mobile, avatar, image cache
 * size, app version and an upload switch, and offers rename, avatar change, cache clearing, update
 * check and logout. initControls first fills the views from stored preferences. loadUserInfo then
 * queries the server; on success it overwrites those values and only then attaches the avatar and
 * rename click handlers. A successful rename re-runs the same user info query and broadcasts a
 * notice. Avatar changes arrive as notify messages that reload the picture.
 */
package com.sx.temobi.video.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sx.temobi.video.LaunchActivity;
import com.sx.temobi.video.R;
import com.sx.temobi.video.dialog.InputDialog;
import com.sx.temobi.video.net.UserInfoQuery;
import com.sx.temobi.video.net.UserNameUpdate;
import com.sx.temobi.video.service.SocketService;
import com.sx.temobi.video.service.UpdateService;
import com.sx.temobi.video.utils.APKUtils;
import com.sx.temobi.video.utils.FileUtils;
import com.sx.temobi.video.utils.PicUtils;
import com.sx.temobi.video.utils.PrefUtils;
import com.sx.temobi.video.utils.ShortCutUtils;
import com.sx.temobi.video.widget.HeadImageSetting;
import com.sx.temobi.video.widget.SlideSwitchView;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB) public class SettingActivity extends BaseActivity {
	@SuppressWarnings("unused")
	private static final String TAG = SettingActivity.class.getSimpleName();
	
	private TextView userinfo_text;
	private TextView userinfo_email;
	private ImageView iv_my_avatar;
	
	/**
	 * Kept as a field so the retry button and a successful rename can run the same query again.
	 */
	private UserInfoQuery userInfoQuery = null;
	private TextView image_cache_size;
	/**
	 * Set only once the user info query succeeds; startImageSetting refuses to start while it is
	 * empty.
	 */
	String userId;
	private String	username;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.settings);
		initControls();
	}
	
	@Override public void onBackPressed () {
		super.onBackPressed();
		this.exitActivity();
	}
	
	public void initControls() {
		iv_my_avatar = (ImageView)findViewById(R.id.setting_img);   
		PicUtils.loadAvatar(this, PrefUtils.getUserId(this), iv_my_avatar);
		
		userinfo_text = (TextView)findViewById(R.id.setting_name);
		userinfo_text.setText(PrefUtils.getUserName(this));
		userinfo_email = (TextView)findViewById(R.id.setting_email);
		userinfo_email.setText(PrefUtils.getUserEmail(this));
		
		TextView email = (TextView)findViewById(R.id.setting_email_label);
		// The label reads mobile number when the stored isMobile flag is the string "true",
		// otherwise email; onReady uses the same flag to pick which value to show.
		email.setText("true".equals(PrefUtils.getString(SettingActivity.this,"isMobile"))?"手机号":"邮箱");
		
		image_cache_size = (TextView)findViewById(R.id.image_cache_size);
		long size = FileUtils.getImageCacheSize(this.getApplicationContext());
		image_cache_size.setText(FileUtils.prettyFileSize(size));
		
		TextView setting_version = (TextView)findViewById(R.id.setting_version);
		setting_version.setText(APKUtils.getVersionName(this));
		
		
		SlideSwitchView setting_net = (SlideSwitchView)findViewById(R.id.setting_net);
		// The switch mirrors the isUpload preference, where "1" means on; flipping it writes "1"
		// or "0" straight back.
		setting_net.setChecked("1".equals(this.getIsUpload()));
		setting_net.setOnChangeListener(new SlideSwitchView.OnSwitchChangedListener() {
			@Override
			public void onSwitchChange(SlideSwitchView switchView, boolean isChecked) {
				setIsUpload(isChecked?"1":"0");
				
			}	
		});
		loadUserInfo();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) public void loadUserInfo() {
		// The progress dialog is shown just before the query runs and is dismissed by whichever
		// callback fires.
		final ProgressDialog dlg = new ProgressDialog(this,ProgressDialog.THEME_HOLO_LIGHT);
		dlg.setMessage("加载用户信息...");
		
		userInfoQuery = new UserInfoQuery(
			      this, 
			      this.getRequestQueue(), 
			      PrefUtils.getUserKey(this)) {			    	  									
					@Override
					protected void onReady() {
						dlg.dismiss();
						userId=getUserId();
						// Avatar and name become clickable only here, so neither can be edited
						// until the server has answered.
						iv_my_avatar.setOnClickListener(onChangeAvatarClickListener);
						PicUtils.loadAvatar(SettingActivity.this, getUserId(), iv_my_avatar);
						
						username=getUserName();
						userinfo_text.setText(getUserName());
						userinfo_text.setOnClickListener(onRenameClickListener);
						
						userinfo_email.setText("true".equals(PrefUtils.getString(SettingActivity.this,"isMobile"))?getUserMobile():getUserEmail());
					}
						
					@Override
					protected void onError(String message) {
							dlg.dismiss();
							Toast.makeText(SettingActivity.this, R.string.network_tip1, Toast.LENGTH_SHORT).show();
							// Besides the toast, a dialog offers a retry that reissues the same
							// query object; cancel leaves the screen showing its cached values.
							new AlertDialog.Builder(SettingActivity.this,AlertDialog.THEME_HOLO_LIGHT)
							.setTitle("提示")
							.setMessage(R.string.network_tip1)
							.setNegativeButton(R.string.upload_cacel, null)
							.setPositiveButton("重试", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
									userInfoQuery.sync();
								}	
							})
							.show();				
					}								
		};
		dlg.show();
		userInfoQuery.sync();
	}
	
	View.OnClickListener onRenameClickListener = new View.OnClickListener() {			
				@Override
				public void onClick(View v) {		
					new InputDialog(SettingActivity.this) {
						@Override
						protected void onPermission() { 
							super.onPermission();
							final String new_text = this.getText().toString();
							// Blank or whitespace-only names are rejected locally without any
							// request.
							if(StringUtils.isBlank(new_text)){
								Toast.makeText(SettingActivity.this, R.string.error_username_nocontext, Toast.LENGTH_LONG).show();
							} else {
								new UserNameUpdate(
										SettingActivity.this, 
										SettingActivity.this.getRequestQueue(),
										PrefUtils.getUserKey(SettingActivity.this),
										new_text) {									
											@Override
											protected void onReady() {
												// After the server accepts the name, the full user
												// info is reloaded. The label and stored name are
												// updated at once, and other receivers are told the
												// old name is gone.
												userInfoQuery.sync();
												userinfo_text.setText(getNewName());
												PrefUtils.setUserName(SettingActivity.this, getNewName());
												notifyUserNameRemoved();
											}										
											@Override
											protected void onError(String message) {										
												Toast.makeText(SettingActivity.this, R.string.network_tip1, Toast.LENGTH_SHORT).show();
											}								
										}.sync();
							}
						}
					}.setTitle(R.string.rename_username_title).setHint("建议不超过六个汉字").setText(username).show();
				}
	};

	View.OnClickListener onChangeAvatarClickListener = new View.OnClickListener() {
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SettingActivity.this,AlertDialog.THEME_HOLO_LIGHT)
									.setTitle(R.string.head_image)
									.setItems(new String[]{"手机图库","拍照"}, onSelectCaptureImage)
									.show(); 
			}
	};	

	DialogInterface.OnClickListener onSelectCaptureImage = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which){
				 // Item order matches the array above, with 0 for the gallery and 1 for the
				 // camera; both ask for a 512 by 512 image.
				 case 0: startImageSetting(HeadImageSetting.IMAGE_FROM_GALLERY,512,512);break;									
				 case 1: startImageSetting(HeadImageSetting.IMAGE_FROM_CAMERA,512,512);break;	
			}		
		}	
	};	
	
	private void notifyUserNameRemoved(){
		JSONObject msg=new JSONObject();
		try {
			// The broadcast carries the JSON string {"MsgId":"UserNameRemoved"} in the msg extra,
			// under the NOTIFY_BROADCAST action.
			msg.put("MsgId", "UserNameRemoved");
			
			Intent intent = new Intent();      
			intent.putExtra("msg", msg.toString());
			intent.setAction("android.intent.action.NOTIFY_BROADCAST"); 
			sendBroadcast(intent); 

		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)public void clearImageCache(View v){
		new AlertDialog.Builder(SettingActivity.this,AlertDialog.THEME_HOLO_LIGHT)
							.setTitle(R.string.tip)
							.setMessage("清除缓存后相关图片会重新从网络加载，确认要清除吗？")
							.setNegativeButton(R.string.upload_cacel, null)
							.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {						
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The size is measured again after clearing, so the label
									// shows what actually remains.
									FileUtils.clearImageCacheDirectory(getApplicationContext());
									long size = FileUtils.getImageCacheSize(getApplicationContext());
									image_cache_size.setText(FileUtils.prettyFileSize(size));
								}
							})
							.show();
	}
	
	public void goBack(View v){
		this.exitActivity();
	}
	
	public void checkUpdate(View v){
		UpdateService.checkUpdate(SettingActivity.this);
	}
	
	public void setIsUpload(String isUpload) {
		PrefUtils.setString(this,"isUpload",isUpload);
	}
	
	public String getIsUpload() {
		String networkState = PrefUtils.getString(this,"isUpload");
		// A missing or blank value counts as "1", so uploading is on until the user turns it off.
		if(StringUtils.isBlank(networkState))
			networkState = "1";
		return networkState;
	}
	
	public static void doUserExit(Context context) {
		// 删除快捷方式
	       String shortName = PrefUtils.getString(context, "shortName");
	       String userId = PrefUtils.getUserId(context);
		
	       if(StringUtils.isNotBlank(shortName))
	        {
	        	 // The stored names are separated by the user id, which is used as a regex: with
	        	 // id "u9", the value "Au9B" yields "A" and "B". Each one is deleted only if that
	        	 // shortcut exists.
	        	 String[] shorts = shortName.split(userId);
	        	  
				 for(int i = 0; i < shorts.length; i++) {
					 if (ShortCutUtils.hasShortcut(context, shorts[i])) {
						 ShortCutUtils.deleteShortCut(context, shorts[i]);
					 }		 
				 }
	        }
	       
		   // After the preferences are cleared, the socket service is stopped, all notifications
		   // are cancelled and the launch screen is opened.
		   PrefUtils.clear(context);	 		
		   
		   // 停socket服务
		   Intent socketIntent = new Intent(context, SocketService.class);
		   context.stopService(socketIntent);
		   
		   NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		   mNotificationManager.cancelAll();
		   
		   Intent intent = new Intent(context, LaunchActivity.class); 
		   context.startActivity(intent);
	}
	
	public void exit(View v){	
		new AlertDialog.Builder(SettingActivity.this,AlertDialog.THEME_HOLO_LIGHT)
		               .setTitle(R.string.sure)
		               .setMessage("确定要退出吗？")
		               .setNegativeButton("否", null)
		               .setPositiveButton("是", new DialogInterface.OnClickListener() {						
					       @Override
						   public void onClick(DialogInterface dialog, int which) {
					           // Confirming runs the logout steps first, then AppExit.
					           SettingActivity.doUserExit(SettingActivity.this);
							   AppExit();
						   }
					     })
					     .show();
	}
	@Override
	protected void onNotifyReceiver(String notifyMessage) {
		super.onNotifyReceiver(notifyMessage);
		
		String msg = notifyMessage.replaceAll("'", "\'");
		try {
			JSONObject obj = new JSONObject(msg);	
			// obj.get throws when MsgId or Type is missing, which lands in the catch and skips the
			// reload; a match reloads the avatar with the extra flag set to true.
			if("AvatarChanged".equals(obj.get("MsgId")) && "user_headimage".equals(obj.get("Type"))) {
				PicUtils.loadAvatar(SettingActivity.this, PrefUtils.getUserId(SettingActivity.this), iv_my_avatar, true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	
	private void startImageSetting(int from,int image_width, int image_height) {
		if(StringUtils.isEmpty(userId)) return;
		
		Intent intent = new Intent(SettingActivity.this, HeadImageSetting.class);
		intent.putExtra("TITLE", "");
		// This type string matches the Type value that onNotifyReceiver checks for on
		// AvatarChanged messages.
		intent.putExtra("TYPE","user_headimage");
		intent.putExtra("ID", userId);
		intent.putExtra("IMAGE_FROM",from);
		intent.putExtra("IMAGE_WIDTH", image_width);
		intent.putExtra("IMAGE_HEIGHT", image_height);
		startActivity(intent);
	}
}
