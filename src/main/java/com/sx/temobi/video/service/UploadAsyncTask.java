/*
 * Runs an upload through a nested UploadAsyncTaskBase subclass and reports the outcome through
 * UploadCallback. The outer task's background thread blocks on a semaphore until the whole flow
 * ends. After a successful upload, if the callback carries an activity_id, the child creates a
 * video record and then links it to the activity, retrying each request once; otherwise success is
 * immediate. Every ending path releases m_work, and only success paths set succeeded, which
 * doInBackground returns. Progress percentages and new upload ids flow from the child back into
 * the outer task and the callback.
 */
package com.sx.temobi.video.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.sx.temobi.video.MyApplication;
import com.sx.temobi.video.R;
import com.sx.temobi.video.net.ActivityVideoPostRequest;
import com.sx.temobi.video.net.VideoCreateRequest;
import com.sx.temobi.video.utils.PrefUtils;

import java.util.concurrent.Semaphore;

public class UploadAsyncTask extends AsyncTask<String, Integer, Boolean> {
	private final static String TAG = UploadAsyncTask.class.getSimpleName();
	private boolean hasDialog = false;
	private UploadCallback uploadCallback;
	public UploadAsyncTask(Context mContext, final UploadCallback uploadCallback) {
		this.uploadCallback = uploadCallback;
		// The child is bound to the callback's uploadId and videoFile when the task is
		// constructed.
		this.childTask = new ChildTask(mContext,uploadCallback.uploadId, uploadCallback.videoFile);
	}
	
	public UploadAsyncTask(Context mContext, final UploadCallback uploadCallback, final boolean hasDialog) {
		this.uploadCallback = uploadCallback;
		this.hasDialog= hasDialog;
		this.childTask = new ChildTask(mContext,uploadCallback.uploadId, uploadCallback.videoFile);
	}
	@Override
	protected void onPreExecute() {
		uploadCallback.onUploadPrepare(hasDialog);
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		this.childTask.execute();
		this.childTask.waitFor();
		try {
			// m_work starts with zero permits, so this blocks until one of the child's ending
			// paths releases it.
			this.childTask.m_work.acquire();
		} catch (InterruptedException e) {
			// If interrupted, the method returns whatever succeeded holds at that moment.
			e.printStackTrace();
		}
		return this.succeeded;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		uploadCallback.onChangeProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Cancellation on the callback takes precedence over result, so even a finished upload
		// reports "上传取消".
		if (uploadCallback.isCancelled()) {
			uploadCallback.onCompleted(false,"上传取消", uploadCallback.uploadId);
		} else {
			if (result) {
				uploadCallback.onCompleted(true, null, uploadCallback.uploadId);
			} else {
				uploadCallback.onCompleted(false,"网络不给力，操作失败，请检查您的网络设置", uploadCallback.uploadId);
			}
		}
		super.onPostExecute(result);
	}

	boolean succeeded = false;
	private ChildTask childTask;

	class ChildTask extends UploadAsyncTaskBase {
		public ChildTask(Context mContext, String uploadId, String fileName) {
			super(mContext,uploadId,fileName);
		}
		Semaphore m_work = new Semaphore(0);

		@Override
		protected void onProgressUpdate(int uploadByte) {
			// Multiplying by 100L switches to long arithmetic so large byte counts cannot overflow
			// int. For example, 5,000,000 of 20,000,000 bytes gives 25.
			int percent = (int) Math.floor(uploadByte * 100L / fileLength);
			UploadAsyncTask.this.publishProgress(percent);
		}

		@Override
		protected void onUploadId(String newUploadId) {
			// createVideo later sends this updated id.
			uploadCallback.uploadId = newUploadId;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Boolean uploadSucceeded) {
			// A failed or cancelled upload releases without setting succeeded, so the outer task
			// reports the network failure message.
			if (uploadSucceeded && !isCancelled()) {
				if (uploadCallback.activity_id != null) {
					createVideo();
				} else {
					UploadAsyncTask.this.succeeded = true;
					m_work.release();
				}
			} else {
				m_work.release();
			}
		}
		
		/**
		 * Shared by both requests and reset to 0 when creation succeeds, so each stage gets one
		 * retry. The first error makes it 1 and retries; the second makes it 2, which toasts and
		 * releases.
		 */
		int createVideoError = 0;
		private void createVideo() {
			Log.i("Login","------createVideo--------"+uploadCallback.createTime);
			new VideoCreateRequest(mContext,MyApplication.getRequestQueue(mContext),
					PrefUtils.getUserKey(mContext),uploadCallback.uploadId){
				@Override
				protected void onReady() {
					createVideoError = 0;
					relationVideo2Activity(getNewVideoId());
				}
				
				@Override
				protected void onError(String message) {
					Log.i("Login","-------VideoCreateRequest-----------onError---------");
					createVideoError++;
					if(createVideoError > 1){
						Toast.makeText(mContext,R.string.network_tip1,Toast.LENGTH_SHORT).show();
						m_work.release();
					}else{
						createVideo();
					}
				}
			}.setLocation(uploadCallback.addrStr,
					uploadCallback.longitude,
					uploadCallback.latitude)
			 .setCreateTime(uploadCallback.createTime)
			 .sync();
		}
		
		void relationVideo2Activity(final String videoId) {
			new ActivityVideoPostRequest(mContext,MyApplication.getRequestQueue(mContext),
					PrefUtils.getUserKey(mContext),
					uploadCallback.activity_id, videoId){

				@Override
				protected void onReady() {
					// succeeded is set before the release, so doInBackground reads true once
					// acquire returns.
					UploadAsyncTask.this.succeeded = true;
					m_work.release();
				}
				
				@Override
				protected void onError(String message) {
					createVideoError++;
					if(createVideoError > 1){
						Toast.makeText(mContext,R.string.network_tip1,Toast.LENGTH_SHORT).show();
						m_work.release();
					}else{
						relationVideo2Activity(videoId);
					}
				}
			}.sync();
		}
	}
}
