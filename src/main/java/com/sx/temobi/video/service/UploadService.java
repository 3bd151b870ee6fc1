/*
 * Runs a background service that uploads recorded videos one at a time from a FIFO queue of local
 * ids. onStartCommand and PostNewVideo broadcasts refill the queue from the database's pending
 * list. A VideoRemoved broadcast removes an id and cancels it if it is uploading, and connectivity
 * broadcasts refresh the cached Wi-Fi and mobile states. A single consumer thread, started in
 * onCreate and stopped in onDestroy, takes ids, checks the network rule and the file, and runs
 * each SpaceUploadAsyncTask to the end before taking the next.
 */
package com.sx.temobi.video.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import com.sx.temobi.video.db.VideoService;
import com.sx.temobi.video.model.Video;
import com.sx.temobi.video.utils.PrefUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频上传服务
 */
public class UploadService extends BaseService {
	static String TAG = UploadService.class.getSimpleName();

	private NetworkInfo.State m_mobileState = NetworkInfo.State.DISCONNECTED;
	private NetworkInfo.State m_wifiState = NetworkInfo.State.DISCONNECTED;

	/**
	 * 上传队列(存LocalId)(FIFO)
	 */
	LinkedBlockingQueue<String> uploadQueue = new LinkedBlockingQueue<String>();

	/**
	 * 执行上传的异步任务
	 */
	volatile SpaceUploadAsyncTask currentUploadTask = null;

	/**
	 * 消费上传队列的线程，onDestroy 时置空并中断
	 */
	private volatile Thread uploadThread = null;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		
		Log.i(TAG, "上传服务onCreate");

		IntentFilter filter = new IntentFilter();

		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		filter.addAction("android.net.wifi.STATE_CHANGE");
		registerReceiver(networkStateReceiver, filter);

		// 注册本地广播，打通程序内的消息
		IntentFilter broadcastFilter = new IntentFilter();
		broadcastFilter.addAction("android.intent.action.NOTIFY_BROADCAST");
		registerReceiver(broadcastReceiver, broadcastFilter);

		updateNetworkState();

		uploadThread = new Thread(new UploadThread(this));

		uploadThread.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "上传服务onStartCommand");
		// Each start rescans the database; pushTask skips ids already queued.
		pushUploadQueue();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "上传服务onDestroy");
		unregisterReceiver(networkStateReceiver);
		unregisterReceiver(broadcastReceiver);
		// Clearing uploadThread before the interrupt makes the consumer loop's identity test fail,
		// so that thread exits once take returns null.
		Thread thread = uploadThread;
		uploadThread = null;
		thread.interrupt();

		super.onDestroy();
	}

	/**
	 * 视频录制完成广播
	 * 
	 * @param context
	 * @param Id
	 * @param space_id
	 */
	public static void sendNewVideoBroadcast(Context context, String Id,
			String videoFile, double Latitude, double Longitude,
			String AddrStr, String space_id) {
		JSONObject obj = new JSONObject();
		try {
			// This service's receiver reads only MsgId; the other fields are carried for other
			// receivers.
			obj.put("MsgId", "PostNewVideo").put("Id", Id)
					.put("FileName", videoFile).put("Lat", Latitude)
					.put("Lon", Longitude).put("Addr", AddrStr)
					.put("SpaceId", space_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Intent intent = new Intent();
		intent.putExtra("msg", obj.toString());
		intent.setAction("android.intent.action.NOTIFY_BROADCAST");
		// Limited to this app's package.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/**
	 * 处理各种状态的广播方法
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			try {
				JSONObject obj = new JSONObject(intent.getStringExtra("msg"));
				// Rescans the whole pending list instead of using the fields of the message.
				if (obj.has("MsgId")
						&& "PostNewVideo".equals(obj.getString("MsgId"))) {
					// 重复添加队列
					pushUploadQueue();
				} else if (obj.has("MsgId")
						&& "VideoRemoved".equals(obj.getString("MsgId"))) {
					removeTask(obj.getString("Id"));
				}
			} catch (JSONException e) {
				Log.e(TAG, "解析JSON消息失败！");
			}
		}
	};

	/**
	 * 网络状态更改事件
	 */
	private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			updateNetworkState();
		}
	};

	/**
	 * 增加上传任务
	 * 
	 * @param localId
	 */
	private void pushTask(String localId) {
		try {
			// contains before put keeps an id from being queued twice. The queue is unbounded, so
			// put does not wait for space.
			if (!uploadQueue.contains(localId))
				uploadQueue.put(localId);
		} catch (InterruptedException e) {
			Log.e(TAG, "Put upload queue error!");
		}
	}

	/**
	 * 获取上传任务
	 * 
	 * @return
	 */
	private String takeTask() {
		String s = null;
		try {
			// Blocks until an id arrives. Returns null if the thread is interrupted (onDestroy).
			s = uploadQueue.take();
		} catch (InterruptedException e) {
		}
		return s;
	}

	/**
	 * 删除上传任务
	 * 
	 * @param localId
	 */
	private void removeTask(String localId) {
		uploadQueue.remove(localId);

		// 取消当前执行的上传任务
		SpaceUploadAsyncTask task = currentUploadTask;
		// Works on a local copy because the consumer thread may set currentUploadTask to null
		// between the check and cancel.
		if (task != null && task.getLocalId().equals(localId)) {
			Log.w(TAG, "取消当前上传任务: " + task.getLocalId());
			task.cancel();
		}
	}

	/**
	 * 是否允许上传
	 * 
	 * @return
	 */
	private boolean allowUpload() {
		String isUpload = PrefUtils.getString(UploadService.this, "isUpload");
		// A blank setting counts as "1", so mobile uploads are allowed by default; Wi-Fi is
		// allowed whatever the setting.
		if (StringUtils.isBlank(isUpload)) {
			isUpload = "1";
		}

		return m_wifiState == NetworkInfo.State.CONNECTED
				|| (("1".equals(isUpload)) && m_mobileState == NetworkInfo.State.CONNECTED);

	}

	/**
	 * 更新网络状态
	 */
	private void updateNetworkState() {
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);

		// A device without mobile data (a Wi-Fi-only tablet) has no mobile network info.
		NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		m_mobileState = mobile == null ? NetworkInfo.State.DISCONNECTED : mobile.getState();
		m_wifiState = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.getState();
	}

	/**
	 * 添加需要上传的队列
	 */
	private void pushUploadQueue() {
		VideoService vs = new VideoService(this);
		Log.i(TAG, "pushUploadQueue");
		List<Video> waitforUploadList = vs.uploadList();

		Log.i(TAG, "vs.uploadList");

		for (Video v : waitforUploadList) {
			Log.i(TAG, "pushTask:" + v.LocalId);
			pushTask(v.LocalId);
		}
	}

	class UploadThread implements Runnable {
		private Context context = null;

		public UploadThread(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			// Exits once onDestroy clears uploadThread.
			while (uploadThread == Thread.currentThread()) {
				Log.i(TAG, "takeTask ...");
				String localId = takeTask();
				Log.i(TAG, "takeTasked");
				if (localId == null) {
					Log.i(TAG, "takeTaske is NULL");
					continue;
				}

				// A disallowed id is dropped, not requeued; it comes back only when
				// pushUploadQueue runs again.
				if (!allowUpload()) {
					Log.i(TAG, "upload isn't allow");
					continue;
				}

				VideoService vs = new VideoService(context);
				Video v = vs.get(localId);

				if (v != null) {
					// A record whose file is gone is deleted from the database and skipped.
					if (!new File(v.FileName).exists()) {
						vs.deleteByLocalId(v.LocalId);
						continue;
					}
					Log.i(TAG, "currentUploadTask.execute ...");
					try {
						currentUploadTask = new SpaceUploadAsyncTask(
								UploadService.this, v);
						currentUploadTask.execute();
						// Blocking here keeps uploads strictly one at a time.
						currentUploadTask.waitFor();
						Log.i(TAG, "currentUploadTask.execute finished, RESULT: "
								+ currentUploadTask.isFinished());
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Cleared so that removeTask no longer matches a finished task.
					currentUploadTask = null;

				}
			}
		}
	}
}
