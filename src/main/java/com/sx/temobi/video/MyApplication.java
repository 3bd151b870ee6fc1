package com.sx.temobi.video;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.RequestQueue;
import com.sx.temobi.video.activity.BaseActivity;
import com.sx.temobi.video.service.BaseService;
import com.sx.temobi.video.utils.DownloadUtils;
import com.sx.temobi.video.utils.PicUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		//配置全局异常处理
		CrashHandler.getInstance().init(getApplicationContext());
		JPushInterface.init(this);
		DownloadUtils.initDownloadUtils(this);
		PicUtils.setupGlide(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo_Light);
		}
	}
	
	/**
	 * Only activity and service contexts have a queue. Any other context, such as the application
	 * itself, yields null, so callers must handle null.
	 */
	public static RequestQueue getRequestQueue(Context c){
		if(c instanceof BaseActivity){
			return ((BaseActivity) c).getRequestQueue();
		}
		if(c instanceof BaseService){
			return ((BaseService) c).getRequestQueue();
		}
		return null;
	}

}
