/*
 * Lists one friend's videos, each row showing a poster, the creation date and time, an optional
 * location and a LovedView added in code. A tap on the poster finds the row's Video through the
 * Holder tag and opens PlayerWithCommentActivity with the video URL, the video id and the friend
 * id. A long press only shows a toast. When the user likes a video in a row's LovedView, the
 * adapter sends a Touche notification to the friend through NotifyRequest. The list comes from the
 * caller and is read on each call.
 */
package com.sx.temobi.video.activity.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sx.temobi.video.MyApplication;
import com.sx.temobi.video.R;
import com.sx.temobi.video.activity.PlayerWithCommentActivity;
import com.sx.temobi.video.activity.view.LovedView;
import com.sx.temobi.video.model.Loved;
import com.sx.temobi.video.model.Video;
import com.sx.temobi.video.net.NotifyRequest;
import com.sx.temobi.video.utils.DateUtils;
import com.sx.temobi.video.utils.PicUtils;
import com.sx.temobi.video.utils.PrefUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public  class FriendVideoAdapter extends BaseAdapter implements View.OnClickListener{
	private static final String TAG = FriendVideoAdapter.class.getSimpleName();
	public Dialog select_dialog;
	private List<Video> dataList;
	private Context context;
	private String friendId;
	private String friendName;
	private LayoutInflater layoutInflater;
	/**
	 * Returning false leaves the long press unconsumed, so after the toast the platform can still
	 * deliver the poster's click and open the player.
	 */
	View.OnLongClickListener onPosterLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View arg0) {
			Toast.makeText(context, "朋友的视频，不能转发哦！", Toast.LENGTH_SHORT).show();
			return false;
		}
	};

	
    public FriendVideoAdapter(List<Video> dataList, Context context, String friendId, String friendName){
    	this.dataList = dataList;
    	this.context = context;
    	this.friendId = friendId;
    	this.friendName = friendName;
    	layoutInflater = LayoutInflater.from(context);
    }
    
	@Override
	public int getCount() {
		// A null list counts as empty; getItem has no such guard.
		return dataList==null?0:dataList.size();
	}

	@Override
	public Object getItem(int position) {
		
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	Holder getHolder(View v) {
		while (v != null) {
			if (v.getTag() instanceof Holder) {
				return (Holder) v.getTag();
			}
			v = (View) v.getParent();
		}
		return null;
	}

	// 无论是点击还是长按，都是依据position，那么，也可以跟getView一样
	// 直接将一个Holder作为参数内置到View中，也可以达到这个效果
	// 统一采用View --> findParent(holder) --> position --> Object item
	// 还有一种方案把p作为holder的一部分数据，左手换右手而已
	Object getItem(View v) {
		Holder h = getHolder(v);
		return h != null ? getItem(h.position) : null;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder ;
        if(convertView == null){
            convertView = layoutInflater.inflate(R.layout.video_item_friend, null);
            holder = new Holder(convertView);
            // The LovedView is created once per inflated row and kept in the Holder, so recycled
            // rows reuse it and load() binds it to the new video.
            holder.lovedView = new LovedView(context,MyApplication.getRequestQueue(context)){
            	@Override
        		protected void onLoved(int total,List<Loved> loved_list_data) {
            		super.onLoved(total, loved_list_data);
            		// The ext object is the Video passed to load() on the latest bind, so the
            		// notification names whichever video this recycled row now shows.
            		final Video dataItem = (Video)this.getExtObject();
            		sendLovedNotify(dataItem.VideoId, dataItem.SpaceId, dataItem.spaceName);
            	}

        		@Override
        		protected void onUnloved(int total,List<Loved> loved_list_data) {
        			super.onUnloved(total, loved_list_data);
        		}
            };
            ((ViewGroup)convertView.findViewById(R.id.loved_and_comment))
            .addView(holder.lovedView,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            
            convertView.setTag(holder);
        }else{
            holder = (Holder) convertView.getTag();
        }
		holder.position = position;
		holder.iv_poster.setOnClickListener(this);
		holder.iv_poster.setOnLongClickListener(onPosterLongClickListener);
		final Video dataItem = (Video) getItem(position);
		// Passing dataItem here is what lets onLoved recover the video later; the friend id and
		// the item are handed over again on every bind.
		holder.lovedView.load(dataItem.VideoId, friendId, dataItem);

		 PicUtils.loadPoster(context, dataItem.PosterURL, holder.iv_poster);
		 holder.tv_date.setText(DateUtils.toBeautyDate(dataItem.CreateTime));
		 holder.tv_time.setText(DateUtils.toBeautyTime(dataItem.CreateTime));
		 final String location = dataItem.Location;
		 // An empty value and the literal text null both hide the location text and its icon;
		 // otherwise both are made visible again, since a recycled row may have hidden them.
		 if (StringUtils.isEmpty(location)||"null".equals(location)) {
			 holder.tv_location.setVisibility(View.GONE);
			 holder.iv_location.setVisibility(View.GONE);
		} else {
			 holder.tv_location.setText(location);
			 holder.tv_location.setVisibility(View.VISIBLE);
			 holder.iv_location.setVisibility(View.VISIBLE);
		}
        return convertView;
	}
	
	
	class Holder {
		int position = 0;
		TextView tv_date = null;
		TextView tv_time = null;
		TextView tv_location = null;
		ImageView iv_poster = null;
		ImageView iv_location = null; 
		View btn_more = null;
		LovedView lovedView = null;

		public Holder(View convertView) {
			tv_date = (TextView) convertView.findViewById(R.id.month_day);
			tv_time = (TextView) convertView.findViewById(R.id.hh_time);
			tv_location = (TextView) convertView.findViewById(R.id.position);
			iv_poster = (ImageView) convertView.findViewById(R.id.poster);
			iv_location = (ImageView) convertView.findViewById(R.id.positionImg);
			btn_more = convertView.findViewById(R.id.more_op);
		}
	}

	
	@Override
	public void onClick(View v) {
		// Only the poster id is handled; any other view falls through to default and does nothing.
		final int viewId = v.getId();
		final Video item = (Video) getItem(v);
		switch(viewId){
		case R.id.poster:
			String url = item.VideoURL;
			Intent intent = new Intent(context,PlayerWithCommentActivity.class);
	    	intent.putExtra("url", url);
	    	intent.putExtra("videoId",item.VideoId);
	    	intent.putExtra("friendId",friendId);
	    	// isShare is passed as the string 0, not as a boolean.
	    	intent.putExtra("isShare","0");
	    	context.startActivity(intent);
			break;
		default:
			break;
		}
		
	}
	 
	/**
	 * Builds the notification body as JSON: a message formatted with the current user's name and
	 * the space name, MsgId Touche, and the video and space ids, then sends it to this adapter's
	 * friend.
	 */
	public void sendLovedNotify(final String videoId,
			final String spaceId,final String spaceName) {
		try {
			final JSONObject content = new JSONObject()
					.put("Message",
							String.format("好友%s赞了你%s的视频哦",
									PrefUtils.getUserName(context),
									spaceName))
					.put("MsgId", "Touche")
					.put("VideoId", videoId)
					.put("SpaceId", spaceId);
			final NotifyRequest notifyRequest = new NotifyRequest(
									context,
									MyApplication.getRequestQueue(context),
									PrefUtils.getUserKey(context),
									this.friendId, content.toString());
			notifyRequest.sync();
		} catch (Exception e) {
			 Log.i(TAG, e.getMessage());
		}
}
}
