/*
 * Abstract friend-search box: a query field with a clear button, a search button and an invite
 * button above a results area. A search clears the results, stores the query in last_query and
 * sends a FriendSearchRequest. A reply inflates one tappable row for the found friend; an error
 * shows a not-found row instead. Subclasses decide what inviting means: one onInviteFriend
 * overload takes a found friend's id and name, the other takes the last raw query.
 */
package com.sx.temobi.video.activity.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sx.temobi.video.MyApplication;
import com.sx.temobi.video.R;
import com.sx.temobi.video.model.Friend;
import com.sx.temobi.video.net.FriendSearchRequest;
import com.sx.temobi.video.utils.DisplayUtil;
import com.sx.temobi.video.utils.PicUtils;
import com.sx.temobi.video.utils.PrefUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class FriendSearch extends LinearLayout {
	View btn_clear, btn_search, btn_invite_now;
	EditText edt_query;
	ViewGroup v_results;
	/**
	 * Set only by the search button, so the invite button passes null to onInviteFriend(String)
	 * before the first search.
	 */
	String last_query = null;

	protected abstract void onInviteFriend(String friendId, String name);

	/**
	 * Receives the raw query text rather than a found friend.
	 */
	protected abstract void onInviteFriend(String query);

	public FriendSearch(Context context) {
		super(context);
		initControls();
	}

	public FriendSearch(Context context, AttributeSet attrs) {
		super(context, attrs);
		initControls();
	}

	public FriendSearch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initControls();
	}

	/**
	 * All three constructors funnel here, so the layout is inflated into this view whichever one
	 * is used.
	 */
	private void initControls() {
		setOrientation(VERTICAL);
		inflate(getContext(), R.layout.invite_friend_search, this);
		edt_query = (EditText) findViewById(R.id.edt_query);
		btn_clear = findViewById(R.id.btn_query_clear);
		btn_search = findViewById(R.id.btn_search);
		btn_invite_now = findViewById(R.id.btn_invite_now);
		v_results = (ViewGroup) findViewById(R.id.results);
		btn_clear.setVisibility(View.GONE);

		edt_query.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear button is visible only while the field holds text, matching its
				// initial GONE state.
				if (s.length() > 0) {
					btn_clear.setVisibility(View.VISIBLE);
				} else {
					btn_clear.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		btn_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				edt_query.setText("");
			}
		});
		btn_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing here and again in each callback means an old row does not stay on
				// screen during a new search.
				v_results.removeAllViews();
				last_query = edt_query.getText().toString();
				searchFriend(last_query);
			}
		});
		btn_invite_now.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onInviteFriend(last_query);
			}
		});
	}

	private void searchFriend(String q) {
		new FriendSearchRequest(getContext(), MyApplication
				.getRequestQueue(getContext()), PrefUtils
				.getUserKey(getContext()), q) {

			@Override
			protected void onReady() {
				// Shows the single Friend the request returns and hides the invite button through
				// found().
				Friend f = getResult();
				// Each reply, found or not, replaces the results, so with several searches in flight
				// the last reply to arrive wins.
				v_results.removeAllViews();
				// With a non-null root, View.inflate attaches the row and returns the root, so the
				// listener and tag go on the row itself and leave with it when results are cleared.
				View result = ((ViewGroup) View.inflate(FriendSearch.this.getContext(),
						R.layout.invite_friend_search_result, v_results)).getChildAt(0);
				result.setOnClickListener(onInviteFriendClickListener);
				result.setTag(f);
				ImageView hd_image_url = (ImageView) result
						.findViewById(R.id.hd_image_url);
				TextView tv_name = (TextView) result.findViewById(R.id.name);
				tv_name.setText(f.name);
				PicUtils.loadAvatar(FriendSearch.this.getContext(), f.id, hd_image_url);
				found();
			}

			@Override
			protected void onError(String message) {
				// A failed request is treated the same as no match: a toast plus the not-found
				// row.
				Toast.makeText(FriendSearch.this.getContext(), "没有搜索到好友，请尝试短信邀请！",
						Toast.LENGTH_SHORT).show();
				v_results.removeAllViews();
				notFound();
			}
		}.sync();
	}

	/**
	 * Reads the Friend stored as the row's tag in onReady and hands its id and name to the
	 * subclass.
	 */
	private OnClickListener onInviteFriendClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Friend f = (Friend) v.getTag();
			onInviteFriend(f.id, f.name);
		}
	};

	/**
	 * Adds a fixed-height red message row to the results.
	 */
	private void notFound() {
		TextView tv = new TextView(getContext());
		tv.setId(R.id.add_friend_btn);
		tv.setText("未找到相关好友");
		tv.setTextSize(16);
		tv.setTextColor(Color.parseColor("#c00000"));
		// Adding the view first gives it layout params from v_results. The cast below therefore
		// needs v_results to be a LinearLayout.
		v_results.addView(tv);
		LinearLayout.LayoutParams layout_p = (LayoutParams) tv
				.getLayoutParams();
		layout_p.height = DisplayUtil.dip2px(60);
		layout_p.width = LayoutParams.MATCH_PARENT;
		layout_p.gravity = Gravity.CENTER;
		tv.setLayoutParams(layout_p);
		// Invite is offered only for all-digit queries such as "12345"; any other query hides it.
		btn_invite_now.setVisibility(last_query.matches("\\d+") ? View.VISIBLE : View.GONE);
	}

	private void found() {
		btn_invite_now.setVisibility(View.GONE);
	}
}
