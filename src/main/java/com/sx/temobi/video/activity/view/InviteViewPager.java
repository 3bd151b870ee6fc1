/*
 * A three-page swipeable invite screen: the phone's contacts, friends the server recommends, and a
 * friend search. Contacts load in the background, and recommendations are only requested once the
 * contact sync reports success. The recommendation list and its set of mobiles are shared state:
 * each successful load refills both, and both list adapters read them. Each invite ends in one of
 * two flows. One is an SMS invite: edit the text, shorten the invite URL, then send. The other is
 * an in-app invite: an auth dialog, then record the invite time, broadcast a change and push a
 * notification to the friend.
 */
package com.sx.temobi.video.activity.view;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sx.temobi.video.MyApplication;
import com.sx.temobi.video.R;
import com.sx.temobi.video.db.Const;
import com.sx.temobi.video.dialog.ConfirmDialog;
import com.sx.temobi.video.dialog.FriendAuthDialog;
import com.sx.temobi.video.dialog.SendShortMessageDialog;
import com.sx.temobi.video.dialog.SmsContentDialog;
import com.sx.temobi.video.model.ContactPhone;
import com.sx.temobi.video.model.FriendRecommend;
import com.sx.temobi.video.net.FriendRecommendRequest;
import com.sx.temobi.video.net.LogRequest;
import com.sx.temobi.video.net.NotifyRequest;
import com.sx.temobi.video.net.ShortUrlRequest;
import com.sx.temobi.video.utils.DateUtils;
import com.sx.temobi.video.utils.DisplayUtil;
import com.sx.temobi.video.utils.PicUtils;
import com.sx.temobi.video.utils.PrefUtils;
import com.sx.temobi.video.widget.LoadContacts;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class InviteViewPager extends ViewPager {
	public final static String TAG = InviteViewPager.class.getSimpleName();
	/**
	 * The order in which views are added sets the page index: 0 is contacts, 1 is recommendations,
	 * 2 is search.
	 */
	private final List<View> mViewList = new ArrayList<>();
	/**
	 * RecommendsAdapter holds this same list object, so it is changed in place with clear/addAll
	 * and never replaced; replacing it would leave the adapter showing the old list.
	 */
	final List<FriendRecommend> friendRecommendList = new ArrayList<>();
	/**
	 * Holds exactly the mobiles in friendRecommendList and is rebuilt together with it. Callers
	 * check it first and only then run the linear findRecommend search.
	 */
	final Set<String> recommendedMobiles = new TreeSet<>(); // 被推荐好友的手机号


	private ListView mRecommendsListView;
	private ContactListView mContactsListView;
	/**
	 * Stays null until the contacts loader delivers its result.
	 */
	private List<ContactPhone> allContacts; //所有的手机通信录

	public InviteViewPager(Context context) {
		super(context);
		initControls();
	}

	public InviteViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initControls();
	}

	/**
	 * The recommendations list and its adapter are built before the contacts loader starts. This
	 * matters because the loader's callbacks lead to loadRecommendFriend, which refreshes that
	 * adapter.
	 */
	private void initControls() {

		mRecommendsListView = new ListView(getContext()); //推荐好友列表
		initRecommendsListView();

		mContactsListView = new ContactListView(getContext()) { //手机通信录
			@Override
			FriendRecommend getFriendRecommend(String friendMobile) {
				// Returns null when the mobile is not among the current recommendations.
				return recommendedMobiles.contains(friendMobile) ?
					findRecommend(friendRecommendList, friendMobile)
					: null;
			}

			@Override
			void onInviteMobile(String mobile) {
				// No contact name is known here, so the mobile also serves as the display name.
				confirmSmsInvite(mobile, mobile);
			}
		};

		initContactsListView();

		mViewList.add(mContactsListView);
		mViewList.add(mRecommendsListView);
		mViewList.add(new MyFriendSearch(getContext()));
		setAdapter(new PagerAdapter() {

			@Override
			public Object instantiateItem(ViewGroup container, int position) {

				// Each page is a prebuilt view, and the view itself is returned as the page key.
				// That is why isViewFromObject can match by identity.
				container.addView(mViewList.get(position));
				return mViewList.get(position);
			}
			@Override
			public int getCount() {

				return mViewList.size();
			}
			@Override
			public boolean isViewFromObject(View view, Object object) {

				return view == object;
			}
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {

				// The view is removed from the container but stays in mViewList, so the same
				// instance is added back when the page returns.
				container.removeView((mViewList.get(position)));
			}
		});
	}

	public int getPagerCount() {
		return mViewList.size();
	}

	private void initRecommendsListView() {
		mRecommendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				BaseAdapter adp = (BaseAdapter) parent.getAdapter();
				// Clicks are handled only when the list's adapter is the RecommendsAdapter;
				// otherwise they are ignored.
				if (adp instanceof RecommendsAdapter) {
					FriendRecommend f = (FriendRecommend) adp.getItem(position);
					// A plain tap goes straight to the in-app invite; a long press offers the
					// choice between SMS and in-app.
					appInviteFriend(f.id, f.name, f.mobile);
				}
			}
		});
		mRecommendsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				BaseAdapter adp = (BaseAdapter) parent.getAdapter();
				if (adp instanceof RecommendsAdapter) {
					onRecommendFriendClick((FriendRecommend) adp.getItem(position));
				}
				// Returning true consumes the long press.
				return true;
			}
		});
		mRecommendsListView.setAdapter(new RecommendsAdapter(getContext(), friendRecommendList));
	}

	/**
	 * Reads the shared recommendation list directly, so changes show up only after
	 * notifyDataSetChanged.
	 */
	class RecommendsAdapter extends BaseAdapter {
		final Context context;
		final List<FriendRecommend> friendRecommends;
		final LayoutInflater layoutInflater;
		public RecommendsAdapter(Context context, List<FriendRecommend> friendRecommends) {
			this.context = context;
			this.friendRecommends = friendRecommends;
			this.layoutInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {

			return friendRecommends.size();
		}

		@Override
		public Object getItem(int position) {

			return friendRecommends.get(position);
		}

		@Override
		public long getItemId(int position) {

			// The position is used as the id, so ids are not stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				// The casts to LinearLayout.LayoutParams below assume the contact_item root is a
				// LinearLayout. addView gives each new child that parent's default layout params.
				convertView = layoutInflater.inflate(R.layout.contact_item, null);

				TextView inviteTime = new TextView(context);
				// The view is tagged with R.id.title so that Holder can find it through
				// findViewById.
				inviteTime.setId(R.id.title);
				inviteTime.setTextSize(9.0f);
				inviteTime.setTextColor(Color.parseColor("#aaaaaa"));
				((ViewGroup)convertView).addView(inviteTime);

				LinearLayout.LayoutParams inviteTimeParams = (LinearLayout.LayoutParams) inviteTime.getLayoutParams();
				inviteTimeParams.rightMargin = DisplayUtil.dip2px(6);
				inviteTime.setLayoutParams(inviteTimeParams);

				ImageView appIcon = new ImageView(context);
				// The drawable resource id also serves as the view id, and Holder looks the view
				// up by the same value.
				appIcon.setId(R.drawable.appicon);
				appIcon.setImageResource(R.drawable.appicon);
				((ViewGroup)convertView).addView(appIcon);

				LinearLayout.LayoutParams appIconParams = (LinearLayout.LayoutParams) appIcon.getLayoutParams();
				appIconParams.width = appIconParams.height = DisplayUtil.dip2px(16);
				appIconParams.rightMargin = DisplayUtil.dip2px(6);
				appIcon.setLayoutParams(appIconParams);

				holder = new Holder(convertView);
				convertView.setTag(holder);
			} else{
				holder = (Holder) convertView.getTag();
			}
			FriendRecommend item_data = (FriendRecommend) getItem(position);
			holder.txt_name.setText(item_data.name);
			holder.txt_phone.setText(item_data.mobile);

			// This key must match the one written in appInviteFriend. Any value of 0 or less hides
			// the "invite sent" label.
			long invite_time = PrefUtils.getLong(getContext(), "invite_last_date::recommend::" + item_data.mobile);
			if (invite_time > 0) {
				holder.invite_time.setVisibility(VISIBLE);
				holder.invite_time.setText(DateUtils.toBeauty(new Date(invite_time)) + " 发送过邀请");
			} else {
				holder.invite_time.setVisibility(GONE);
			}
			PicUtils.loadAvatar(getContext(), item_data.id, holder.img_head);
			return convertView;
		}
		class Holder {
			TextView txt_name;
			TextView txt_phone;
			ImageView img_head;
			ImageView app_icon;
			TextView invite_time;

			Holder(View convertView) {
				txt_name = (TextView) convertView.findViewById(R.id.name);
				txt_phone = (TextView) convertView.findViewById(R.id.phone);
				img_head = (ImageView) convertView.findViewById(R.id.hd_image_url);
				app_icon = (ImageView) convertView.findViewById(R.drawable.appicon);
				invite_time = (TextView) convertView.findViewById(R.id.title);
			}
		}
	}

	private void initContactsListView() {
		mContactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BaseAdapter adp = (BaseAdapter) parent.getAdapter();
				if (adp instanceof ContactListView.ContactsAdapter) {
					onContactClick((ContactPhone) adp.getItem(position));
				}
			}
		});

		// onLoaded fills the contacts page, and onContactSynced triggers the recommendation fetch.
		// As a result, recommendations are never requested before a successful sync.
		new LoadContacts(getContext()) {
			@Override
			protected void onLoaded(List<ContactPhone> result) {
				allContacts = result;
				mContactsListView.setAdapter(mContactsListView.new ContactsAdapter(InviteViewPager.this.getContext(), result));
			}
			@Override
			protected void onContactSynced() {
				loadRecommendFriend();
			}
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			protected void onContactSyncError() {
				// Choosing yes calls this loader's contactSync again. If that succeeds,
				// onContactSynced runs and recommendations load.
				new AlertDialog.Builder(InviteViewPager.this.getContext(), AlertDialog.THEME_HOLO_LIGHT)
					.setTitle("重试")
					.setMessage("网络不给力获取推荐好友失败，是否重试？")
					.setNegativeButton(R.string.no_text, null)
					.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							contactSync();
						}
					})
					.show();
			}
		}.execute();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void loadRecommendFriend() {
		// The spinner cannot be cancelled, so the screen is blocked until the request ends. Both
		// onReady and onError dismiss it.
		final ProgressDialog dlgLoading = new ProgressDialog(getContext(), AlertDialog.THEME_HOLO_LIGHT);
		dlgLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dlgLoading.setMessage("正在获取推荐好友...");
		dlgLoading.setCanceledOnTouchOutside(false);
		dlgLoading.setCancelable(false);
		dlgLoading.show();

		new FriendRecommendRequest(getContext(), MyApplication.getRequestQueue(getContext()), PrefUtils.getUserKey(getContext())) {
			@Override
			protected void onReady() {
				// Clearing before refilling keeps a retry or repeated load from piling up
				// duplicates in the list or the set.
				friendRecommendList.clear();
				friendRecommendList.addAll(getRecommendFriends());

				recommendedMobiles.clear();
				for (FriendRecommend r : friendRecommendList) {
					recommendedMobiles.add(r.mobile);
				}
				// Both pages are refreshed. The contacts page now has a new set to mark
				// recommended entries against, and the recommendations page has new rows.
				mContactsListView.getAdapter().notifyDataSetChanged();

				((BaseAdapter)mRecommendsListView.getAdapter())
					.notifyDataSetChanged();

				dlgLoading.dismiss();
			}
			@Override
			protected void onError(String message) {
				dlgLoading.dismiss();
				new AlertDialog.Builder(InviteViewPager.this.getContext(), AlertDialog.THEME_HOLO_LIGHT)
					.setTitle("重试")
					.setMessage("网络不给力获取推荐好友失败，是否重试？")
					.setNegativeButton(R.string.no_text, null)
					.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A retry runs the whole method again, including a new spinner.
							loadRecommendFriend();
						}
					})
					.show();
			}
		}.sync();

	}
	/**
	 * Returns the first element whose mobile equals the argument, or null if none does. For
	 * example, with recommendations for mobiles A then B, searching for B returns the second one.
	 */
	private static FriendRecommend findRecommend(List<FriendRecommend> list, final String mobile) {
		return CollectionUtils.find(list, new Predicate<FriendRecommend>() {
			@Override
			public boolean evaluate(FriendRecommend friendRecommend) {
				return friendRecommend.mobile.equals(mobile);
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onContactClick(final ContactPhone contact) {
		// A contact who is also recommended gets the SMS-or-app choice; any other contact goes
		// straight to the SMS text dialog.
		if (recommendedMobiles.contains(contact.phone)) {
			FriendRecommend f = findRecommend(friendRecommendList, contact.phone);
			onRecommendFriendClick(f);
		} else {
			confirmSmsInvite(contact.phone, contact.name);
		}
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onRecommendFriendClick(final FriendRecommend f) {
		new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT)
			.setTitle("邀请")
			.setItems(new String[]{"发送短信邀请", "应用通知邀请"}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The which value is the index into the items array: 0 is SMS and 1 is the app
					// notification.
					if (which == 0) {
						confirmSmsInvite(f.mobile, f.name);
					} else if (which == 1) {
						appInviteFriend(f.id, f.name, f.mobile);
					}
				}
			})
			.show();
	}
	private void smsInviteFriend(final String friendMobile, final String friendName, final String content) {
		// The invite URL is built from the current user's id and shortened before any SMS is sent.
		String longUrl = String.format(Const.URL_INVITE_USE, PrefUtils.getUserId(getContext()));
		new ShortUrlRequest(getContext(), MyApplication.getRequestQueue(getContext()), longUrl) {

			@Override
			protected void onReady() {
				List<ContactPhone> p = new ArrayList<>();
				p.add(new ContactPhone(friendName, friendMobile));

				// The short URL is appended directly after the user's text, with no separator.
				new SendShortMessageDialog(InviteViewPager.this.getContext(), content + getShortUrl(), LogRequest.TYPE_INVITE)
					.setOnSendFinishedListener(new SendShortMessageDialog.OnSendEndListener() {
						@Override
						public void onSendFinished(SendShortMessageDialog dlg,List<ContactPhone> failed_list) {
							// If any message failed, the user is offered a resend. Resending
							// repeats the whole flow, including the URL shortening. Only a fully
							// successful send shows the SMS tip.
							if (failed_list != null && failed_list.size() > 0) {
								new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
									.setTitle(R.string.tip)
									.setMessage("短信发送超时错误，是否重新发送？")
									.setNegativeButton(R.string.no_text, null)
									.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											smsInviteFriend(friendMobile, friendName, content);
										}
									})
									.show();
							} else {
								showDialog(R.string.sms_text_tip);
							}
						}
					}).execute(p);
			}
			@Override
			protected void onError(String message) {

				new ConfirmDialog(InviteViewPager.this.getContext()) {
					@Override
					protected void onYes() {
						super.onYes();
						// A retry goes back through confirmSmsInvite. That opens a new text dialog
						// with the default message instead of reusing the content the user already
						// edited.
						confirmSmsInvite(friendMobile, friendName);
					}
				}.setTitle("错误")
					.setMessage("网络不给力，创建短地址失败，是否重试？")
					.show();
			}
		}.sync();
	}
	private void showDialog(int text) {
		new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT)
			.setTitle(R.string.hd_title_tips)
			.setMessage(text)
			.setPositiveButton(R.string.sure, null)
			.show();
	}
	/**
	 * Tells the friend about the invite. The FriendId field carries the current user's id, so the
	 * recipient sees who invited them.
	 */
	private void inviteFriendNotify(String friendId) {
		String myName = PrefUtils.getUserName(getContext());
		try {
			JSONObject p = new JSONObject()
				.put("FriendId", PrefUtils.getUserId(getContext()))
				.put("FriendName", myName)
				.put("MsgId", "FriendInvite")
				.put("Message", myName + "加您成为他的好友，可以看他发的视频啦！");

			new NotifyRequest(getContext(), MyApplication.getRequestQueue(getContext()),
				PrefUtils.getUserKey(getContext()), friendId, p.toString()) {

				@Override
				protected void onReady() {
					showDialog(R.string.friend_text_tip);
				}

				@Override
				protected void onError(String message) {
					Toast.makeText(InviteViewPager.this.getContext(), R.string.network_tip1, Toast.LENGTH_SHORT).show();
				}
			}.sync();

		} catch (JSONException e) {
			// If building the JSON fails, the error is only printed and no notification request is
			// sent.
			e.printStackTrace();
		}
	}
	/**
	 * Sends a broadcast whose msg extra is a JSON object with MsgId "FriendChanged"; a JSON error
	 * just skips sending it.
	 */
	protected void postFriendChangeBroadcast() {
		try {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.NOTIFY_BROADCAST");
			intent.putExtra("msg", new JSONObject().put("MsgId", "FriendChanged").toString());
			getContext().sendBroadcast(intent);
		} catch (JSONException e) {
		}
	}
	/**
	 * Connects the search page's two invite callbacks to this pager's in-app and SMS flows.
	 */
	class MyFriendSearch extends FriendSearch {

		public MyFriendSearch(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public MyFriendSearch(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public MyFriendSearch(Context context) {
			super(context);
		}

		@Override
		protected void onInviteFriend(String friendId, String friendName) {
			appInviteFriend(friendId, friendName, friendId);
		}

		@Override
		protected void onInviteFriend(String mobile) {
			confirmSmsInvite(mobile, mobile);
		}
	}
	/**
	 * The steps in onFinished run in order. The invite time is stored first, under the key that
	 * RecommendsAdapter.getView reads, so the refresh that follows shows the new "sent" label. The
	 * change broadcast and the friend notification come after that.
	 */
	void appInviteFriend(final String friendId, final String friendName, final String friendMobile) {
		new FriendAuthDialog(getContext(), MyApplication.getRequestQueue(getContext()), friendId, friendName) {
			@Override
			protected void onFinished() {
				PrefUtils.setLong(InviteViewPager.this.getContext()
					, "invite_last_date::recommend::" + friendMobile, new Date().getTime());

				((BaseAdapter)mRecommendsListView.getAdapter()).notifyDataSetChanged();
				postFriendChangeBroadcast();
				inviteFriendNotify(friendId);
			}
			@Override
			protected void onCancel() {

			}
		};
	}
	/**
	 * The dialog opens with a default message. onSend passes on whatever text the user ends up
	 * with.
	 */
	void confirmSmsInvite(final String mobile, final String name) {
		new SmsContentDialog(getContext(), "我拍了视频，请你也下载和你分享客户端一同观看！") {
			@Override
			protected void onSend() {
				smsInviteFriend(mobile, name, getContent());
			}
		}.show();
	}
}
