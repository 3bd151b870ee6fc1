/*
 * Provides an abstract vertical panel with a search box above a list of phone contacts. Subclasses
 * supply how a mobile number is invited and how a friend recommendation is looked up by phone.
 * Typing shows the clear and invite buttons and, once input pauses for 600 ms, filters the adapter
 * in the background through FilterContacts; blank text restores the full list. Each row shows the
 * name, a grouped phone number, an app icon when a recommendation exists, the last invite time and
 * a photo with fallbacks. An adapter must be set before the user types, because the delayed filter
 * calls getAdapter().
 */
package com.sx.temobi.video.activity.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sx.temobi.video.R;
import com.sx.temobi.video.model.ContactPhone;
import com.sx.temobi.video.model.FriendRecommend;
import com.sx.temobi.video.utils.DateUtils;
import com.sx.temobi.video.utils.DisplayUtil;
import com.sx.temobi.video.utils.PicUtils;
import com.sx.temobi.video.utils.PrefUtils;
import com.sx.temobi.video.widget.FilterContacts;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class ContactListView extends LinearLayout {

	TextView smsAddBtn;

	ListView mContactsListView = null;

	View btn_input_empty;

	EditText mInput;

	public ContactListView(Context context) {
		super(context);
		initControls();
	}

	public ContactListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initControls();
	}

	public ContactListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initControls();
	}

	/**
	 * The search header is inflated into this layout first, and the list is added after it so that
	 * it fills the space below the header.
	 */
	private void initControls() {
		setOrientation(LinearLayout.VERTICAL);
		inflate(getContext(), R.layout.contact_input, this);

		mContactsListView = new ListView(getContext());
		addView(mContactsListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mInput = (EditText) findViewById(R.id.search_text);
		mInput.addTextChangedListener(searchTextWatcher);

		smsAddBtn = (TextView) findViewById(R.id.add_friend_btn);
		smsAddBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The invite button sends the raw search text as the mobile number, then empties
				// the box.
				onInviteMobile(mInput.getText().toString());
				clearText();
			}

		});
		btn_input_empty = (View) findViewById(R.id.del_btn);
		btn_input_empty.setOnClickListener(onClearTextListener);
	}// end init

	/**
	 * Setting empty text fires onTextChanged, which only shows the buttons and never hides them,
	 * so they are hidden here. It also schedules a filter with empty text, which restores the full
	 * list.
	 */
	private void clearText() {
		mInput.setText("");
		btn_input_empty.setVisibility(View.GONE);
		smsAddBtn.setVisibility(View.GONE);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		mContactsListView.setOnItemClickListener(onItemClickListener);
	}

	public ContactsAdapter getAdapter() {
		return (ContactsAdapter) mContactsListView.getAdapter();
	}

	public void setAdapter(ContactsAdapter contactsAdapter) {
		mContactsListView.setAdapter(contactsAdapter);
	}

	abstract void onInviteMobile(String mobile);

	abstract FriendRecommend getFriendRecommend(String phone);

	/**
	 * all_contacts keeps the unfiltered source list, and contacts is what the list currently
	 * shows: either the same list or the latest filter result.
	 */
	class ContactsAdapter extends BaseAdapter {
		final List<ContactPhone> all_contacts;
		List<ContactPhone> contacts;
		final Context context;
		final LayoutInflater layoutInflater;

		public ContactsAdapter(Context c, List<ContactPhone> contacts) {
			this.context = c;
			this.all_contacts = contacts;
			this.contacts = contacts;
			layoutInflater = LayoutInflater.from(c);
		}

		FilterContacts filterTask = null;

		/**
		 * The previous filter task is cancelled without interrupting it before a new one starts.
		 * Null, empty or whitespace-only text resets to the full list at once and drops the task
		 * reference.
		 */
		public void filter(String text) {
			if (filterTask != null)
				filterTask.cancel(false);
			if (StringUtils.isNotBlank(text)) {
				filterTask = new FilterContacts(context, text) {
					@Override
					protected void onFinished(List<ContactPhone> result) {
						contacts = result;
						notifyDataSetChanged();
					}
				};
				filterTask.execute(all_contacts);
			} else {
				contacts = all_contacts;
				notifyDataSetChanged();
				filterTask = null;
			}
		}

		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Holder holder;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.contact_item, null);

				// Two extra views are added to each new row in code: a small grey invite-time
				// label and a 16 dp app icon, each with a 10 dp right margin. The casts use
				// LinearLayout.LayoutParams, so the root of contact_item must be a LinearLayout.
				TextView inviteTime = new TextView(context);
				inviteTime.setId(R.id.title);
				inviteTime.setTextSize(9);
				inviteTime.setTextColor(Color.parseColor("#aaaaaa"));
				((ViewGroup) convertView).addView(inviteTime);
				LayoutParams layout_p = (LayoutParams) inviteTime.getLayoutParams();
				layout_p.rightMargin = DisplayUtil.dip2px(10);
				inviteTime.setLayoutParams(layout_p);

				ImageView appIcon = new ImageView(context);
				// A drawable id is reused as the view id, so Holder can find the icon with the
				// same value.
				appIcon.setId(R.drawable.appicon);
				appIcon.setImageResource(R.drawable.appicon);
				((ViewGroup) convertView).addView(appIcon);
				layout_p = (LayoutParams) appIcon.getLayoutParams();
				layout_p.width = layout_p.height = DisplayUtil.dip2px(16);
				layout_p.rightMargin = DisplayUtil.dip2px(10);
				appIcon.setLayoutParams(layout_p);
				holder = new Holder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			ContactPhone item_data = (ContactPhone) getItem(position);
			holder.txt_name.setText(item_data.name);
			holder.txt_phone.setText(item_data.phone);

			// Numbers starting with "1" are grouped in fours from the right by reversing,
			// inserting a space every five characters and reversing back. For example,
			// "13812345678" reversed is "87654321831", spaces go in at index 4 and then 9 giving
			// "8765 4321 831", and reversing back gives "138 1234 5678".
			if (item_data.phone.startsWith("1")) {
				StringBuffer sb = new StringBuffer(StringUtils.reverse(item_data.phone));
				for (int i = 4; i < sb.length(); i = i + 5) {
					sb.insert(i, ' ');
				}
				holder.txt_phone.setText(sb.reverse().toString());

			}

			FriendRecommend f = getFriendRecommend(item_data.phone);
			if (f != null) {
				holder.app_icon.setVisibility(View.VISIBLE);
			} else {
				holder.app_icon.setVisibility(View.GONE);
			}
			// The last invite time is kept per phone under a prefixed preference key; a value of
			// zero or less hides the label.
			long invite_time = PrefUtils.getLong(getContext(), "invite_last_date::recommend::" + item_data.phone);
			if (invite_time > 0) {
				holder.invite_time.setVisibility(View.VISIBLE);
				holder.invite_time.setText(DateUtils.toBeauty(new Date(invite_time)) + " 发送过邀请");
			} else {
				holder.invite_time.setVisibility(View.GONE);
			}
			// If loading the contact photo fails for any reason, including a null or unreadable
			// URI, the row falls back to the recommended friend's avatar, or else to the default
			// head image.
			try {
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(),
						Uri.parse(item_data.image_uri));
				holder.img_head.setImageBitmap(bitmap);
			} catch (Exception e) {
				if (f != null) {
					PicUtils.loadAvatar(getContext(), f.id, holder.img_head);
				} else {
					holder.img_head.setImageResource(R.drawable.default_head);
				}
			}
			return convertView;
		}

		class Holder {
			TextView txt_name, txt_phone;
			ImageView img_head, app_icon;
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

	/**
	 * The handler is created on the thread that builds the view, so the filter runnable runs on
	 * that thread.
	 */
	private Handler handler = new Handler();

	TextWatcher searchTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// This branch only shows the buttons; they are hidden in clearText.
			if (s.length() > 0) {
				btn_input_empty.setVisibility(View.VISIBLE);
				smsAddBtn.setVisibility(View.VISIBLE);
			}

			// Every change replaces the pending filter with a new one 600 ms later, so typing
			// "abc" quickly filters only once, with "abc".
			search = s.toString();
			// 输入停顿后再过滤联系人
			handler.removeCallbacks(filterRunnable);
			handler.postDelayed(filterRunnable, 600);

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	private String search;
	private Runnable filterRunnable = new Runnable() {
		@Override
		public void run() {
			getAdapter().filter(search);
		}
	};

	OnClickListener onClearTextListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			clearText();
		}
	};

}
