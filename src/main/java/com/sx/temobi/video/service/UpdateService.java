/*
 * Checks a remote JSON config for a newer APK version code and reacts in one of three ways: it
 * offers a download dialog, reports a download already in progress, or confirms the app is up to
 * date. In most outcomes it schedules this service to run again through AlarmManagerUtils.
 * onStartCommand runs checkUpdate with the service as Context, but any other Context may call
 * checkUpdate directly. Toasts appear only for non-Service contexts. alertDownload builds a
 * non-cancelable dialog whose buttons either just reschedule or start a download to a file named
 * by the version code.
 */
package com.sx.temobi.video.service;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sx.temobi.video.MyApplication;
import com.sx.temobi.video.R;
import com.sx.temobi.video.db.Const;
import com.sx.temobi.video.utils.APKUtils;
import com.sx.temobi.video.utils.AlarmManagerUtils;
import com.sx.temobi.video.utils.DownloadUtils;
import com.sx.temobi.video.utils.FileUtils;
import com.sx.temobi.video.utils.NetUtils;

import java.io.File;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class UpdateService extends BaseService {
	
	private static final String TAG = UpdateService.class.getSimpleName();
	/**
	 * Holds the dialog most recently built by alertDownload; each call replaces it with a new
	 * instance.
	 */
	static AlertDialog update_dlg = null;
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG,"更新服务器start...");
		// The service passes itself as the Context, so no Toast is shown and any dialog gets a
		// system alert window type.
		checkUpdate(this);
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG,"更新服务器stop...");
		super.onDestroy();
	}
	
	public static void checkUpdate(final Context c){
		String channelid = Const.getChannelId(c);
		String updateConfigUrl = Const.getUpdateConfigURL(channelid);
		MyApplication.getRequestQueue(c).add(NetUtils.createRequest(updateConfigUrl, new Response.Listener<String>() {
			
			@Override
			public void onResponse(String respText) {
				try {
					// Missing apkVerCode, apklog or apkDownloadUrl keys, or malformed JSON, throw
					// into the catch below, which only reschedules.
					JSONObject resp = new JSONObject(respText);
					final int remoteVerCode = resp.getInt("apkVerCode");
					String updateText = resp.getString("apklog");
					final String downloadUrl = resp.getString("apkDownloadUrl");
					int currentVerCode = APKUtils.getVersionCode(c);
					// For example, remote 12 against current 11 offers the update unless a
					// download is reported running. 11 against 11 reschedules and toasts. 10
					// against 11 matches neither branch, so no alarm and no toast.
					if(remoteVerCode > currentVerCode){
						Log.i(TAG, "检测到新版本: " +remoteVerCode);
							if (!DownloadUtils.downloading(c,downloadUrl, remoteVerCode)) {
								alertDownload(c, downloadUrl, remoteVerCode,updateText);
							} else {
								Log.i(TAG, "正在下载新版本: " +remoteVerCode);
								if(!(c instanceof Service)){
									Toast.makeText(c, "正在下载新版本", Toast.LENGTH_LONG).show();
								}
								// Uses the same 3 * 60 * 60 = 10800 delay as the up-to-date and
								// parse-failure paths.
								AlarmManagerUtils.addAlarm(c, 3 * 60 * 60, UpdateService.class,TAG);
							}
					} else if (remoteVerCode == currentVerCode) {
						AlarmManagerUtils.addAlarm(c, 3 * 60 * 60,UpdateService.class,TAG);
						if(!(c instanceof Service)){
							Toast.makeText(c, R.string.newest_version, Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
					AlarmManagerUtils.addAlarm(c, 3 * 60 * 60, UpdateService.class,TAG);
				}
			}
		}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						Log.e(TAG,"检测版本更新错误！");
						if (!(c instanceof Service)) {
							Toast.makeText(c, R.string.network_tip1,Toast.LENGTH_LONG).show();
						}
						// Network errors use a shorter delay, 10 * 60 = 600 against 10800
						// elsewhere, so the check retries sooner.
						AlarmManagerUtils.addAlarm(c, 10 * 60,UpdateService.class, TAG);
					}
				}));

	}

	private static void alertDownload(final Context c,
			final String downloadUrl, final int remoteVerCode,String updateText) {
		// The message set here is replaced by updateText before the dialog is shown.
		update_dlg = new AlertDialog.Builder(c,AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.has_new_version)
				.setMessage(R.string.has_new_version).setCancelable(false)
				.setNegativeButton("稍后再说", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0,
									int arg1) {
								// The "稍后再说" button only reschedules, with 1 * 60 * 60 = 3600, a
								// third of the usual delay.
								AlarmManagerUtils.addAlarm(c, 1 * 60 * 60,
										UpdateService.class, TAG);
							}
						})
				.setNeutralButton("仅在WIFI下更新", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface arg0,
									int arg1) {
								// The name carries the remote code, so 12 gives videoShare_12.apk.
								// It goes under the "update" storage directory when external
								// storage exists, else in the data directory.
								String fileName = String.format(
										"videoShare_%d.apk",remoteVerCode);
								File file = null;
								if (FileUtils.hasExternalStorage()) {
									file = new File(FileUtils.getRootStorageDirectory(c,
											"update"), fileName);
								} else {
									file = new File(FileUtils.getDataDirectory(),
											fileName);
								}
								// The final false is the only difference from the "后台更新" button,
								// which builds the same path but passes true.
								DownloadUtils.startDownload(c, downloadUrl,file,remoteVerCode,false);
								AlarmManagerUtils.addAlarm(c,3 * 60 * 60,UpdateService.class, TAG);
							}
						})
				.setPositiveButton("后台更新", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0,
									int arg1) {
									String fileName = String.format(
											"videoShare_%d.apk", remoteVerCode);
									File file = null;
									if (FileUtils.hasExternalStorage()) {
										file = new File(FileUtils.getRootStorageDirectory(
														c, "update"), fileName);
									} else {
										file = new File(FileUtils.getDataDirectory(),
														fileName);
									}
									DownloadUtils.startDownload(c,downloadUrl, file, remoteVerCode,true);
									AlarmManagerUtils.addAlarm(c,3 * 60 * 60,UpdateService.class,TAG);
							}
						})
				.create();
		// A dialog raised from a Service has no activity window to attach to, so it is typed
		// TYPE_SYSTEM_ALERT, which Android permits only with the SYSTEM_ALERT_WINDOW permission.
		if (c instanceof Service) {
			update_dlg.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		update_dlg.setMessage(updateText);
		// update_dlg was just created, so it is not yet showing and show runs here every time.
		if (!update_dlg.isShowing()) {
			update_dlg.show();
		}
	}
}
