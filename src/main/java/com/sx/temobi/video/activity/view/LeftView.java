/*
 * Builds a side panel that shows the user's avatar, name and contact line, a grid of spaces and
 * links to other screens, and keeps the space list in step with the server. The constructor
 * inflates the layout first, then either reuses cached user and space data or starts a sync whose
 * onReady callback fills the views. Creating, renaming, removing and selecting a space go through
 * server requests, and the results are announced as JSON strings in a broadcast limited to this
 * app's package. That broadcast uses the same action the panel listens on while attached to a
 * window.
 */
package com.sx.temobi.video.activity.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.sx.temobi.video.R;
import com.sx.temobi.video.activity.BaseActivity;
import com.sx.temobi.video.activity.HdActivity;
import com.sx.temobi.video.activity.SettingActivity;
import com.sx.temobi.video.activity.SmsActivity;
import com.sx.temobi.video.activity.adapter.SpaceAdapter;
import com.sx.temobi.video.dialog.InputDialog;
import com.sx.temobi.video.model.Space;
import com.sx.temobi.video.net.SpaceCreateRequest;
import com.sx.temobi.video.net.SpaceRemoveRequest;
import com.sx.temobi.video.net.SpaceRenameRequest;
import com.sx.temobi.video.net.SpaceRequest;
import com.sx.temobi.video.net.UserInfoQuery;
import com.sx.temobi.video.utils.PicUtils;
import com.sx.temobi.video.utils.PrefUtils;
import com.sx.temobi.video.widget.DisableScrollGridView;
import com.sx.temobi.video.widget.HeadImageSetting;
import com.sx.temobi.video.widget.pullrefresh.PullToRefreshScrollView;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Panel view that owns its requests and listeners, so it needs a Context that can start activities
 * and register receivers.
 */
public class LeftView extends RelativeLayout {
	private static final String TAG = LeftView.class.getSimpleName();

	/**
	 * needSendDefaultSpace decides whether the first ready space list also posts a selection of
	 * its first space. init runs before any data is loaded because the cached branches below fill
	 * views that init looks up.
	 */
	public LeftView(Context context,SlidingMenu menu,boolean needSendDefaultSpace) {
		super(context);
		this.needSendDefaultSpace = needSendDefaultSpace;
		userId = PrefUtils.getUserId(getContext());
		inflater = LayoutInflater.from(context);
		// requestQueue stays null unless the context is a BaseActivity, and that null is handed to
		// every request built here.
		if (context instanceof BaseActivity) {
			requestQueue = ((BaseActivity) context).getRequestQueue();
		}
		init();
		spaceRequest = new SpaceRequest(getContext(), requestQueue,
				PrefUtils.getUserKey(getContext())) {
			@Override
			protected void onReady() {
				initGridViewAdapter();
				postDefaultSpace();
			}

			@Override
			protected void onError(String message) {
				Toast.makeText(LeftView.this.getContext(), R.string.network_tip1,Toast.LENGTH_SHORT).show();
				// After the toast, errors fall through to onReady, so whatever list the request
				// already holds is shown and the default-space post still gets its one chance.
				onReady();
			}
		};

		userInfoQuery = new UserInfoQuery(getContext(), requestQueue,
				PrefUtils.getUserKey(getContext())) {
			@Override
			protected void onReady() {
				loadUserInfo();
			}

			@Override
			protected void onError(String message) {
				Toast.makeText(LeftView.this.getContext(), R.string.network_tip1,Toast.LENGTH_SHORT).show();
				// As with spaces, a failed user query still shows whatever user data the query
				// already holds.
				onReady();
			}
		};
		// cached data is reused for one day, otherwise it is synced again
		if (userInfoQuery.isReady() && 86400000L + userInfoQuery.getLastUpdateTime().getTime() > new Date().getTime()) {
			loadUserInfo();
		} else {
			userInfoQuery.sync();
		}
		// Same freshness rule as above: data last synced at 10:00 counts as fresh until 10:00 the
		// next day, and until then no request is sent and the default space is posted straight
		// away.
		if (spaceRequest.isReady() && 86400000L + spaceRequest.getLastUpdateTime().getTime() > new Date().getTime()) {
			initGridViewAdapter();
			postDefaultSpace();
		} else {
			spaceRequest.sync();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	    registerNotifyReceiver();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		unRegisterNotifyReceiver();
	}

	/**
	 * The panel also receives its own postMessage broadcasts, because they use this same action;
	 * the receiver ignores every MsgId except one.
	 */
	public void registerNotifyReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.NOTIFY_BROADCAST");
		getContext().registerReceiver(mBroadcastReceiver, filter);
	}

	/**
	 * Unregistering a receiver that is not registered throws, so the exception is caught to let a
	 * detach without a matching attach pass quietly.
	 */
	public void unRegisterNotifyReceiver() {
		try {
			getContext().unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The first call binds the adapter to the request's current list; later calls only ask the
	 * adapter to redraw.
	 */
	private void initGridViewAdapter() {
		if (space_adapter == null) {
			space_adapter = new MySpaceAdapter(getContext(), spaceRequest.getSpaces());
			space_grid_view.setAdapter(space_adapter);
		} else {
			space_adapter.notifyDataSetChanged();
		}
	}

	/**
	 * One-shot: the flag is cleared before the size check, so an empty first list means no default
	 * selection is ever sent, even after later syncs fill the list.
	 */
	void postDefaultSpace() {
		if (needSendDefaultSpace) {
			needSendDefaultSpace = false;
			if (spaceRequest.getSpaces().size() > 0) {
				Space p = spaceRequest.getSpaces().get(0);
				notifySelectedSpace(p.getId(), p.getName(), true);
			}
		}
	};

	/**
	 * Stores the id so the remove handler can tell whether the selected space was deleted. Example
	 * message: {"SpaceId":"7","SpaceName":"Work","MsgId":"SpaceSelected","Active":true}. Active is
	 * false only when a replacement is picked after a removal.
	 */
	private void notifySelectedSpace(String id, String name, boolean active) {
		currentSelectedSpaceId = id;
		Log.i(TAG, String.format("SelectedSpace: id=%s, name=%s, active=%d",
				id, name, active ? 1 : 0));
		JSONObject msg = new JSONObject();
		try {
			msg.put("SpaceId", id);
			msg.put("SpaceName", name);
			msg.put("MsgId", "SpaceSelected");
			msg.put("Active", active);
			postMessage(msg.toString());
		} catch (JSONException e) {

			e.printStackTrace();
		}

	}

	private void notifySpaceRename(String id, String name) {
		JSONObject msg = new JSONObject();
		try {
			msg.put("MsgId", "SpaceRenamed");
			msg.put("SpaceId", id);
			msg.put("SpaceName", name);
			postMessage(msg.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void notifySpaceRemoved(String id) {
		JSONObject msg = new JSONObject();
		try {
			msg.put("MsgId", "SpaceRemoved");
			msg.put("SpaceId", id);
			postMessage(msg.toString());
		} catch (JSONException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Pull-to-load and pull-to-refresh are both off, so the wrapper acts as a plain scroll view.
	 * The grid layout is inflated into its inner ScrollView before the grid is looked up.
	 */
	private void init() {
		inflater.inflate(R.layout.left_show, this);
		pull_scrollView = ((PullToRefreshScrollView) this
				.findViewById(R.id.left_scrollview));
		pull_scrollView.setPullLoadEnabled(false);
		pull_scrollView.setPullRefreshEnabled(false);
		mScrollView = pull_scrollView.getRefreshableView();
		mScrollView.setVerticalScrollBarEnabled(false);
		mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		View scrollRoot = inflater.inflate(R.layout.left_gridview, mScrollView);
		RelativeLayout zt_layout = (RelativeLayout) scrollRoot.findViewById(R.id.zt_title_layout);
		zt_layout.setOnClickListener(onActivityListClickListener);
		RelativeLayout sms_layout = (RelativeLayout) scrollRoot.findViewById(R.id.sms_title_layout);
		sms_layout.setOnClickListener(onSMSListClickListener);
		scrollRoot.findViewById(R.id.add_space).setOnClickListener(onAddSpaceClickListener);
		space_grid_view = (DisableScrollGridView) findViewById(R.id.space_grid_view);
	}

	/**
	 * Runs each time user info is ready and looks the views up again on each call. The second text
	 * line shows the mobile number only when the "isMobile" preference is exactly "true";
	 * otherwise it shows the email.
	 */
	private void loadUserInfo() {

		iv_myAvatar = (ImageView) this.findViewById(R.id.left_head);
		PicUtils.loadAvatar(getContext(), userId, iv_myAvatar);
		iv_myAvatar.setOnLongClickListener(onChangeMyAvatarListener);

		userinfo_text = (TextView) this.findViewById(R.id.userinfo_text);
		userinfo_text.setText(userInfoQuery.getUserName());

		TextView userinfo_email = (TextView) this
				.findViewById(R.id.userinfo_email);
		userinfo_email.setText("true".equals(PrefUtils.getString(
				getContext(), "isMobile")) ? userInfoQuery.getUserMobile()
				: userInfoQuery.getUserEmail());

		ImageView toSetting = (ImageView) this.findViewById(R.id.left_setting);

		this.findViewById(R.id.system_settings).setOnClickListener(onSettingClickListener);
		toSetting.setOnClickListener(onSettingClickListener);
		iv_myAvatar.setOnClickListener(onSettingClickListener);
		userinfo_text.setOnClickListener(onSettingClickListener);
	}

	/**
	 * A missing or JSON-null MsgId becomes null, which matches nothing. A msg extra that is not
	 * valid JSON ends in the caught JSONException.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String notifyMessage = intent.getStringExtra("msg");
				JSONObject obj = new JSONObject(notifyMessage);
				String msgId = obj.isNull("MsgId") ? null: obj.getString("MsgId");
				// The name shown is taken from preferences, not from userInfoQuery.
				if ("UserNameRemoved".equals(msgId)) {
					userinfo_text.setText(PrefUtils.getUserName(getContext()));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	OnClickListener onActivityListClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent hd_intent = new Intent(getContext(), HdActivity.class);
			getContext().startActivity(hd_intent);
		}
	};
	OnClickListener onSMSListClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent sms_intent = new Intent(getContext(), SmsActivity.class);
			getContext().startActivity(sms_intent);
		}
	};
	OnClickListener onSettingClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent(getContext(), SettingActivity.class);
				getContext().startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	OnClickListener onAddSpaceClickListener = new OnClickListener() {
		public void onClick(View v) {
			createSpace();
		}
	};

	

	/**
	 * At most four spaces are allowed. While the list is not ready, a toast is shown and a sync is
	 * started, and the user has to tap again. An empty name shows an alert and sends no request.
	 */
	private void createSpace() {

		if (spaceRequest.isReady()) {
			if (spaceRequest.getSpaces().size() < 4) {
				new InputDialog(getContext()) {
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					@Override
					protected void onPermission() {
						super.onPermission();
						String text = getText();
						if (!StringUtils.isEmpty(text)) {
							doCreateSpace(text);
						} else {
							new AlertDialog.Builder(LeftView.this.getContext(), AlertDialog.THEME_HOLO_LIGHT)
									.setTitle("提示").setMessage("分类名称不能为空！").show();
						}
					}
				}.setMaxEms(10).setHint("建议不超过六个汉字").setTitle("创建新分类").show();
			} else {
				// The add_space resource is formatted with the limit 4, matching the size check
				// above.
				Toast.makeText(getContext(),String.format(getResources().getString(R.string.add_space),4),Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(getContext(), "从云端同步数据,稍后再试",Toast.LENGTH_SHORT).show();
			spaceRequest.sync();
		}

	}

	/**
	 * Once the server confirms, the user is prompted to pick an icon for the new space, and the
	 * list is synced again so the grid shows it.
	 */
	private void doCreateSpace(String text) {
		SpaceCreateRequest spaceCreateRequest = new SpaceCreateRequest(
				getContext(), requestQueue,
				PrefUtils.getUserKey(getContext()), text) {

			@Override
			protected void onReady() {
				settingSpaceAvatar(getSpace());
				spaceRequest.sync();
			}

			@Override
			protected void onError(String message) {
				Toast.makeText(LeftView.this.getContext(), R.string.error_space, Toast.LENGTH_LONG).show();
			}
		};
		spaceCreateRequest.sync();
	}

	/**
	 * Opens the image picker screen for the user's own avatar; from selects gallery or camera, and
	 * the width and height give the requested image size.
	 */
	private void setMyAvatar(int from, int image_width, int image_height) {
		Intent intent = new Intent(getContext(), HeadImageSetting.class);
		intent.putExtra("TITLE", "");
		intent.putExtra("TYPE", "user_headimage");
		intent.putExtra("ID", userId);
		intent.putExtra("IMAGE_FROM", from);
		intent.putExtra("IMAGE_WIDTH", image_width);
		intent.putExtra("IMAGE_HEIGHT", image_height);
		getContext().startActivity(intent);
	}

	/**
	 * The space is saved in avatarSpace because the dialog listener only receives the index of the
	 * chosen item.
	 */
	@SuppressLint("NewApi")
	void settingSpaceAvatar(Space p) {
		avatarSpace = p;
		new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT)
				.setTitle("设置分类图标")
				.setItems(new String[] { "手机图库", "拍照" }, onSelectSpaceAvatar)
				.show();
	}

	/**
	 * Same as setMyAvatar, but tagged as a space image and keyed by the space id.
	 */
	private void setSpaceAvatar(String spaceId, int from, int image_width, int image_height) {
		Intent intent = new Intent(getContext(), HeadImageSetting.class);
		intent.putExtra("TITLE", "");
		intent.putExtra("TYPE", "user_spaceimage");
		intent.putExtra("ID", spaceId);
		intent.putExtra("IMAGE_FROM", from);
		intent.putExtra("IMAGE_WIDTH", image_width);
		intent.putExtra("IMAGE_HEIGHT", image_height);
		getContext().startActivity(intent);
	}

	/**
	 * Returning true consumes the long press, so the plain click listener for settings set on the
	 * same avatar does not also fire.
	 */
	OnLongClickListener onChangeMyAvatarListener = new OnLongClickListener() {
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public boolean onLongClick(View arg0) {
			new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT)
					.setTitle(R.string.head_image)
					.setItems(new String[] { "手机图库", "拍照" }, onSelectMyAvatar)
					.show();
			return true;
		}
	};
	/**
	 * Item 0 opens the gallery and item 1 the camera, both asking for 512 by 512; any other index
	 * does nothing.
	 */
	DialogInterface.OnClickListener onSelectMyAvatar = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface arg0, int which) {
			switch (which) {
			case 0:
				setMyAvatar(HeadImageSetting.IMAGE_FROM_GALLERY, 512, 512);
				break;
			case 1:
				setMyAvatar(HeadImageSetting.IMAGE_FROM_CAMERA, 512, 512);
				break;
			}
		}
	};
	/**
	 * Turns the adapter's user actions into server requests and broadcasts from the enclosing
	 * panel.
	 */
	class MySpaceAdapter extends SpaceAdapter {

		public MySpaceAdapter(Context context, List<Space> data) {
			super(context, data);
		}

		@Override
		protected void onRenameSpace(Space p, String newName) {
			// After a rename, the name posted is the one the request reports back, not newName.
			SpaceRenameRequest spaceRenameRequest = new SpaceRenameRequest(LeftView.this.getContext(), requestQueue,
					PrefUtils.getUserKey(LeftView.this.getContext()), p.getId(), newName) {
				@Override
				protected void onReady() {
					notifySpaceRename(getSpace().getId(), getSpace().getName());
					spaceRequest.sync();
				}
				@Override
				protected void onError(String message) {
					Toast.makeText(LeftView.this.getContext(), R.string.error_space, Toast.LENGTH_LONG).show();
				}
			};
			spaceRenameRequest.sync();
		}

		/**
		 * After removal, if the deleted space was selected, the first other space in the list is
		 * posted with Active false. The list still holds the deleted space until the sync, which
		 * is why ids are compared. Example: [A,B,C] with A selected and A removed posts B; with
		 * only A left, nothing is posted.
		 */
		@Override
		protected void onRemoveSpace(Space p) {
			SpaceRemoveRequest spaceRemoveRequest = new SpaceRemoveRequest(
					LeftView.this.getContext(), requestQueue,
					PrefUtils.getUserKey(LeftView.this.getContext()), p.getId()) {
				@Override
				protected void onReady() {
					notifySpaceRemoved(getSpaceId());
					if (getSpaceId().equals(currentSelectedSpaceId)) {
						for (Space s : spaceRequest.getSpaces()) {
							if (!s.getId().equals(currentSelectedSpaceId)) {
								notifySelectedSpace(s.getId(), s.getName(),false);
								break;
							}
						}
					}
					spaceRequest.sync();
				}
				@Override
				protected void onError(String message) {
					Toast.makeText(LeftView.this.getContext(), R.string.error_del, Toast.LENGTH_LONG).show();
				}
			};
			spaceRemoveRequest.sync();
		}

		@Override
		protected void onSelectedSpace(Space p) {
			notifySelectedSpace(p.getId(), p.getName(), true);
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		protected void onChangeSpaceAvatar(Space p) {
			settingSpaceAvatar(p);

		}

		@Override
		protected void onCreateSpace() {
			createSpace();
		}
	}

	/**
	 * Created once by initGridViewAdapter and null until the first space list is ready.
	 */
	private SpaceAdapter space_adapter = null;
	private PullToRefreshScrollView pull_scrollView;
	private ScrollView mScrollView;
	private ImageView iv_myAvatar;
	private TextView userinfo_text;
	private DisableScrollGridView space_grid_view;
	/**
	 * Null until the first selection is posted.
	 */
	private String currentSelectedSpaceId = null;
	/**
	 * Overwritten by the constructor argument.
	 */
	private boolean needSendDefaultSpace = true;
    RequestQueue requestQueue = null;
    SpaceRequest spaceRequest = null;
    UserInfoQuery userInfoQuery = null;
    private String userId;
    /**
     * Space waiting for an icon choice; set by settingSpaceAvatar and read by onSelectSpaceAvatar.
     */
    private Space avatarSpace = null;
    private LayoutInflater inflater;
	DialogInterface.OnClickListener onSelectSpaceAvatar = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface arg0, int which) {
			switch (which) {
			case 0:
				setSpaceAvatar(avatarSpace.getId(), HeadImageSetting.IMAGE_FROM_GALLERY, 512, 512);
				break;
			case 1:
				setSpaceAvatar(avatarSpace.getId(), HeadImageSetting.IMAGE_FROM_CAMERA, 512, 512);
				break;
			}
		}
	};

	/**
	 * setPackage limits delivery to receivers in this app's package, including this panel's own
	 * receiver.
	 */
	public void postMessage(String msg) {
		Intent intent = new Intent();
		intent.putExtra("msg", msg);
		intent.setAction("android.intent.action.NOTIFY_BROADCAST");
		intent.setPackage(getContext().getPackageName());
		getContext().sendBroadcast(intent);
	}

	/**
	 * Reloads the avatar into the view found by loadUserInfo, passing the extra true flag to
	 * PicUtils.
	 */
	public void updateMyAvatar() {
		PicUtils.loadAvatar(getContext(), userId, iv_myAvatar, true);
	}
	/**
	 * Delegates to the adapter created once the space list is first ready.
	 */
	public void updateSpaceImage(String spaceId) {
		space_adapter.updateSpaceImage(spaceId);
	}
}
