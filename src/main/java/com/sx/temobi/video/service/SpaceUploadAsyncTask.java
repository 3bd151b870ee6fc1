/*
 * Continues after a file upload has finished. It creates the video on the server if it has no
 * VideoId yet, links it to the space, deletes the local upload record, and then sends a refresh
 * broadcast and push notices. The semaphore finished starts with no permits, and each outcome
 * releases exactly one, so isFinished() blocks until the chain ends and then reports whether the
 * space link succeeded. Progress is written to the database on every update but broadcast at most
 * once every two seconds.
 */
package com.sx.temobi.video.service;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sx.temobi.video.MyApplication;
import com.sx.temobi.video.R;
import com.sx.temobi.video.db.VideoService;
import com.sx.temobi.video.model.Space;
import com.sx.temobi.video.model.SpacePermission;
import com.sx.temobi.video.model.Video;
import com.sx.temobi.video.net.NotifyRequest;
import com.sx.temobi.video.net.SpaceAuthorizeQuery;
import com.sx.temobi.video.net.SpaceRequest;
import com.sx.temobi.video.net.SpaceResCreateRequest;
import com.sx.temobi.video.net.VideoCreateRequest;
import com.sx.temobi.video.utils.PrefUtils;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

class SpaceUploadAsyncTask extends UploadAsyncTaskBase {
	private final static String TAG = SpaceUploadAsyncTask.class.getSimpleName();
	/**
	 * Set to true only when the space link succeeds, and always before the permit is released, so
	 * a thread woken in isFinished() reads true.
	 */
	private boolean isFinished = false;
	/**
	 * Zero permits. Four places release one: a failed or cancelled upload, a video create error, a
	 * link error, and a link success.
	 */
	private Semaphore finished = new Semaphore(0);
	/**
	 * Starts at -1, so the first progress update is always broadcast.
	 */
	private long lastProgressBroadcastTime = -1;
	private final Video upload_video;
	
	public SpaceUploadAsyncTask(Context mContext, Video v) {
		super(mContext,v.UploadId,v.FileName);
		this.upload_video = v;
	}
	
	/**
	 * Blocks until the chain releases its single permit, and takes that permit. Call it once per
	 * task. An interrupt returns false whatever the outcome.
	 */
	public boolean isFinished() {
		try {
			this.finished.acquire();
		} catch (InterruptedException e) {
			return false;
		}
		return this.isFinished;
	}
	
	@Override	
	protected void onProgressUpdate(int uploadByte) {
		VideoService vs = new VideoService(mContext);
		// Progress goes to the database on every callback, even when the broadcast below is
		// skipped.
		vs.setUploadProgress(this.upload_video.LocalId, (long)uploadByte);
		try {
			// Throttle: with the last broadcast at t=10000, an update at 11500 fails (10000 < 9500
			// is false), and one at 12001 passes (10000 < 10001).
			if(lastProgressBroadcastTime < (System.currentTimeMillis()-2000)){
				// A fraction from 0 to 1, not a percentage: 512 of 2048 bytes gives 0.25.
				float percent = (float)uploadByte/this.fileLength;
				lastProgressBroadcastTime = System.currentTimeMillis();
				sendProgressBroadcast(vs.uploadCount(), this.fileName, percent, this.uploadSpeed(), this.upload_video.LocalId);
			}
		} catch (JSONException e) {
			// do nothing
		}
	}

	@Override	
	protected void onPreExecute() {
	}

	@Override
	protected void onUploadId(String newUploadId) {
		// The new upload id is kept in memory and stored in the database under the local id.
		this.upload_video.UploadId = newUploadId;
		VideoService vs = new VideoService(mContext);
		vs.setUploadId(this.upload_video.LocalId, this.upload_video.UploadId);
	}

	@Override
	protected void onPostExecute(Boolean uploadSucceeded) {
		// Only a successful upload that was not cancelled goes on to create or link. Otherwise the
		// permit is released with isFinished still false.
		if (uploadSucceeded && !isCancelled()) {
			// 未添加到云相册
			if(StringUtils.isEmpty(this.upload_video.VideoId)){
				// No VideoId yet, so the video is created from the upload id first and linked in
				// createVideo's onReady.
				createVideo();
			}else{
				// A VideoId is already present, so only the space link is made.
				relationVideo2Space(this.upload_video.VideoId);
			}
		}else{
			this.finished.release();
		}
	}

	/**
	 * Creates the server video with the recording's create time and location. On success the new
	 * VideoId is stored in memory and in the database before the link is attempted, so a failed
	 * link still leaves the VideoId in place.
	 */
	private void createVideo() {
		new VideoCreateRequest(mContext,MyApplication.getRequestQueue(mContext),
				PrefUtils.getUserKey(mContext),this.upload_video.UploadId){
			@Override
			protected void onReady() {
				SpaceUploadAsyncTask.this.upload_video.VideoId = getNewVideoId();
				VideoService vs = new VideoService(mContext);
				vs.setVideoId(SpaceUploadAsyncTask.this.upload_video.LocalId,SpaceUploadAsyncTask.this.upload_video.VideoId);
				StatService.onEvent(mContext, "CreateVideo", "pass");
				relationVideo2Space(SpaceUploadAsyncTask.this.upload_video.VideoId);
			}
			
			@Override
			protected void onError(String message) {
				// A create failure ends the chain with isFinished false.
				SpaceUploadAsyncTask.this.finished.release();
			}
		}.setCreateTime(this.upload_video.CreateTime)
		 .setLocation(this.upload_video.Location,
				 this.upload_video.LocationLon,
				 this.upload_video.LocationLat)
		 .sync();
	}

	/**
	 * Links the video to the space as a "video" resource. The create time is passed in epoch
	 * milliseconds, so CreateTime must not be null here.
	 */
	void relationVideo2Space(final String videoId) {
		new SpaceResCreateRequest(mContext,MyApplication.getRequestQueue(mContext),
				PrefUtils.getUserKey(mContext),
				this.upload_video.SpaceId,
				"video",
				videoId,
				this.upload_video.CreateTime.getTime()){
			@Override
			protected void onReady() {
				VideoService vs = new VideoService(mContext);
				// The local upload record is deleted only after the link succeeds; every failure
				// path keeps it.
				vs.deleteByLocalId(SpaceUploadAsyncTask.this.upload_video.LocalId);
				StatService.onEvent(mContext, "PublishToSpace", "pass");
				isFinished = true;
				finished.release();
				
				//发送通知
				sendNotify();
			}
			
			@Override
			protected void onError(String message) {
				SpaceUploadAsyncTask.this.finished.release();
			}
			
		}.sync();
	}

	/**
	 * Sends a refresh broadcast for the space, then two requests. The space list gives the space
	 * name for a notice to the current user. The space permissions give the friends, and each one
	 * who is not already in receivers gets one notice. receivers is shared by both callbacks: the
	 * current user's id, added in the first, keeps the permission loop from notifying that user
	 * again when the space list reply is handled first.
	 */
	private void sendNotify() {
		sendRefreshBroadcast(this.upload_video.SpaceId);
		final Set<String> receivers = new TreeSet<String>();
		new SpaceRequest(getContext(),MyApplication.getRequestQueue(mContext),PrefUtils.getUserKey(getContext())){

			@Override
			protected void onReady() {
				// Finds the uploaded space by id among the user's spaces, only to put its name in
				// the notice.
				Space s = CollectionUtils.find(getSpaces(), new Predicate<Space>() {
					@Override
					public boolean evaluate(Space space) {
						return space.getId().equals(SpaceUploadAsyncTask.this.upload_video.SpaceId);
					}
				});
				//通知自住
				try{
					receivers.add(PrefUtils.getUserId(getContext()));
					JSONObject self_param = new JSONObject()
						.put("SpaceId", SpaceUploadAsyncTask.this.upload_video.SpaceId)
						.put("SpaceName", s.getName())
						.put("MsgId", "UploadEnd")
						.put("Message", "您的视频已经同步到云端喽！");
					new NotifyRequest(getContext(),requestQueue,
							PrefUtils.getUserKey(getContext()),
							PrefUtils.getUserId(getContext()),
							self_param.toString()).sync();
				}catch(JSONException e){
				}				
			}
			
			@Override
			protected void onError(String message) {
				Toast.makeText(mContext,R.string.network_tip1,
						Toast.LENGTH_SHORT).show();
			}
			
		}.sync();
		//获取空间授权
		new SpaceAuthorizeQuery(getContext(), 
				MyApplication.getRequestQueue(mContext), 
				PrefUtils.getUserKey(getContext()),
				this.upload_video.SpaceId){

			@Override
			protected void onReady() {
				// receivers is a set, so a friend id listed more than once is notified once.
				for(SpacePermission sp : getPermissionList()){
					if(!receivers.contains(sp.friendId)){
						receivers.add(sp.friendId);
						try {
							JSONObject param = new JSONObject()
								.put("FriendId", PrefUtils.getUserId(getContext()))
								.put("FriendName", PrefUtils.getUserName(getContext()))
								.put("MsgId", "FriendUpload")
								.put("Message", PrefUtils.getUserName(getContext())
									+ "上传了新的视频，赶快去看看吧！");
							new NotifyRequest(getContext(),requestQueue,
										PrefUtils.getUserKey(getContext()),
										sp.friendId,
										param.toString()).sync();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			protected void onError(String message) {
				Toast.makeText(mContext,R.string.network_tip1,Toast.LENGTH_SHORT).show();
			}
		}.sync();
	}
	
	/**
	 * Local broadcast telling receivers to reload the videos of spaceId. Any error is silently
	 * dropped.
	 */
	void sendRefreshBroadcast(String spaceId){
		try{
			Intent intent = new Intent();
			intent.putExtra("msg",new JSONObject()
					.put("MsgId", "RefreshVideo")
					.put("SpaceId", spaceId)
					.toString());
			intent.setAction("android.intent.action.NOTIFY_BROADCAST");
			mContext.sendBroadcast(intent);
		}catch(Exception e){}
	}
	
	/**
	 * The "Totle" key carries the current upload count, and receivers must read it with that exact
	 * spelling. Percent is the 0–1 fraction from onProgressUpdate.
	 */
	void sendProgressBroadcast(int total, String fileName, float percent, int speed, String localId )throws JSONException{
		JSONObject obj = new JSONObject();
		obj.put("MsgId", "UploadProgress")
			.put("Totle", total)
			.put("File", fileName)
			.put("Percent", percent)
			.put("Speed", speed)
			.put("LocalId",localId);
		Intent intent = new Intent();
		intent.putExtra("msg",obj.toString());
		intent.setAction("android.intent.action.NOTIFY_BROADCAST");
		mContext.sendBroadcast(intent);
	}
	public String getLocalId() {
		return this.upload_video.LocalId;
	}
}
