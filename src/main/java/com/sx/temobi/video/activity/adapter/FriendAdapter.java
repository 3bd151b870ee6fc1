/*
 * Backs a grid of friends, one avatar and name per cell, using the list held by an inner
 * FriendRequest subclass that refresh() syncs. Tapping an avatar broadcasts that friend's id and
 * name as JSON. Long-pressing remembers the cell's Holder and shows a two-item menu: one item
 * opens a FriendAuthDialog and the other removes the friend on the server. Both menu actions end
 * with a FriendChanged broadcast and leave the local list as it is.
 */
package com.sx.temobi.video.activity.adapter;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.sx.temobi.video.R;
import com.sx.temobi.video.dialog.FriendAuthDialog;
import com.sx.temobi.video.model.Friend;
import com.sx.temobi.video.net.FriendRemove;
import com.sx.temobi.video.net.FriendRequest;
import com.sx.temobi.video.utils.PicUtils;
import com.sx.temobi.video.utils.PrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FriendAdapter extends BaseAdapter {
	final static String TAG = FriendAdapter.class.getSimpleName();
	MyFriendRequest friendRequest = null;
	private Context mContext = null;
	private RequestQueue requestQueue;
	private LayoutInflater inflater = null;
	/**
	 * Holder of the last long-pressed cell; the menu reads its position when an item is chosen,
	 * not when the press happened.
	 */
	private Holder currentSelected = null;
	private String currentSpaceId = "";
	/**
	 * Set true on the first successful sync; until then setCurrentSpaceId stores the id without
	 * redrawing.
	 */
	private boolean isOnReady = false;
	
	// 长按菜单的选项处理：第二项为取消关注
    DialogInterface.OnClickListener onSelectDialogItem = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface arg0, int which) {
			// which is the index into the menu items built in the constructor: 0 opens a
			// FriendAuthDialog, 1 removes the friend.
			switch(which){
			case 0:
				final Friend f = (Friend) getItem(currentSelected.position);
				new FriendAuthDialog(mContext, requestQueue, f.id, f.name) {
					@Override
					protected void onFinished() {
						postFriendChangeBroadcast();
					}
				};
				break;
			case 1:
				 removeFriend(currentSelected);
				break;
			}
			
		}
	};
	
    // 长按头像时记住所选项并弹出功能菜单
	View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			// Walks up from the avatar to the row view carrying the Holder tag, so the menu later
			// acts on that row's position.
			currentSelected = getHolder(v);
			dlg_functions.show();
			// Returning true consumes the long press, so the tap listener does not also fire on
			// release.
			return true;
		}
	};
	
	// 点击头像时广播所选好友
	View.OnClickListener onShowFriendClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			final Holder p = getHolder(v);
			JSONObject msg = new JSONObject();
			try {
				final Friend f = (Friend) getItem(p.position);
				msg.put("FriendId", f.id);
				msg.put("FriendName", f.name);
				msg.put("MsgId", "FriendSelected");
				Intent intent = new Intent();
				intent.putExtra("msg", msg.toString());
				// Uses the same action and msg extra as postFriendChangeBroadcast, but MsgId
				// FriendSelected plus the friend's id and name tell receivers which friend was
				// picked.
				intent.setAction("android.intent.action.NOTIFY_BROADCAST");
				mContext.sendBroadcast(intent);	
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		}
	};
	
	private AlertDialog dlg_functions;

	public FriendAdapter(Context context, RequestQueue requestQueue) {
		mContext = context;
		this.requestQueue = requestQueue;
		friendRequest = new MyFriendRequest(context, requestQueue,
				PrefUtils.getUserKey(mContext));
		inflater = LayoutInflater.from(context);

		// Field initializers run before this body, so onSelectDialogItem already exists here; the
		// one dialog is built once and reused for every long press.
		dlg_functions = new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_LIGHT).setItems(new String[]{"让他关注其它分类", "取消关注"},
				onSelectDialogItem).setCancelable(true).create();
	}

	public void setCurrentSpaceId(String currentSpaceId) {
		this.currentSpaceId = currentSpaceId;
		if (this.isOnReady) {
			notifyDataSetChanged();
		}
	}

	public void refresh() {
		friendRequest.sync();
	}

	protected void onRefreshEnd() {
	}

	@Override
	public int getCount() {
		return friendRequest.getFriends().size();
	}

	@Override
	public Object getItem(int position) {
		return friendRequest.getFriends().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Friend p = (Friend) getItem(position);
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.audience_gridview_item,
					null);

			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Recycled views keep their old Holder, so the position and both listeners are rewritten
		// on each bind; otherwise a tap would act on the previously shown friend.
		holder.position = position;
		holder.iv_friend_avatar.setOnLongClickListener(onLongClickListener);
		holder.iv_friend_avatar.setOnClickListener(onShowFriendClickListener);
		holder.tv_friend_name.setText(p.name);
		PicUtils.loadAvatar(mContext, p.id, holder.iv_friend_avatar);
		return convertView;
	}

	private class Holder {
		int position = 0;
		TextView tv_friend_name = null;
		ImageView iv_friend_avatar = null;

		public Holder(View convertView) {
			tv_friend_name = (TextView) convertView
					.findViewById(R.id.gridview_text);
			iv_friend_avatar = (ImageView) convertView
					.findViewById(R.id.gridview_img);
		}
	}

	/**
	 * Climbs the parent chain until a view tagged with a Holder is found, returning null if the
	 * root is passed without one.
	 */
	Holder getHolder(View v) {
		while (v != null) {
			if (v.getTag() instanceof Holder)
				return (Holder) v.getTag();
			v = (View) v.getParent();
		}
		return null;
	}

	class MyFriendRequest extends FriendRequest {
		public MyFriendRequest(Context c, RequestQueue requestQueue,
				String userKey) {
			super(c, requestQueue, userKey);
		}

		@Override
		protected void onReady() {
			notifyDataSetChanged();
			// onRefreshEnd runs after both success and error, so a subclass can end a refresh
			// either way; isOnReady is only set on success.
			isOnReady = true;
			onRefreshEnd();
		}

		@Override
		protected void onError(String message) {
			Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			onRefreshEnd();
		}
	}
	
	private void removeFriend(Holder holder) {
		// The friend is looked up from the holder's current position; on success the code only
		// shows a toast and broadcasts, without editing the list.
		final Friend item = (Friend) getItem(holder.position);
		new FriendRemove(mContext, requestQueue, PrefUtils.getUserKey(mContext), item.id) {
			@Override
			protected void onReady() {
				Toast.makeText(mContext, R.string.ok_del, Toast.LENGTH_LONG).show();
				postFriendChangeBroadcast();
			}

			@Override
			protected void onError(String message) {
				Toast.makeText(mContext, R.string.error_del, Toast.LENGTH_LONG).show();
			}
		}.sync();
	}

	/**
	 * Tells MainActivity to reload the audience and this grid.
	 */
	private void postFriendChangeBroadcast() {
		try {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.NOTIFY_BROADCAST");
			intent.putExtra("msg", new JSONObject().put("MsgId", "FriendChanged").toString());
			mContext.sendBroadcast(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
