/*
 * Gives users a hidden input bar for posting a comment or a reply on a video, then sends a notice
 * and asks comment lists to reload. The send button's click trims the text and passes it to
 * sendReviewAndNotify, which posts it with the stored refId and parentId. Only after the post
 * succeeds does sendReplyNotify pick the recipient from isSelfView, refUserId and friendId. It
 * then clears the field and broadcasts the NOTIFY_BROADCAST action, which CommentsView listens
 * for. List views must set the reply target through the setters before the button is pressed.
 */
package com.sx.temobi.video.activity.view;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.sx.temobi.video.MainActivity;
import com.sx.temobi.video.R;
import com.sx.temobi.video.net.CommentPostRequest;
import com.sx.temobi.video.net.NotifyRequest;
import com.sx.temobi.video.utils.PrefUtils;
import com.sx.temobi.video.utils.RegexUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Input bar for a comment or a reply. It starts INVISIBLE and appears through show() or showWithoutKeyboard().
 * Set the reply target with setRefId, setParentId and setRefUserId before sending.
 */
public class CommentEnterView extends RelativeLayout implements
		View.OnFocusChangeListener, View.OnClickListener {

	private final static String TAG = CommentEnterView.class.getSimpleName();
	private EditText textField;
	private Button reviewBtn;
	private LayoutInflater inflater;
	private Context context;
	private RequestQueue requestQueue;
	/**
	 * Together with refUserId, this selects who receives the notice in sendReplyNotify.
	 */
	private boolean isSelfView;
	private InputMethodManager imm;
	private String refId;
	private String parentId;
	private String refUserId;
	/**
	 * Recipient of the notice for a top-level comment, used only when isSelfView is false.
	 */
	private String friendId;

	public CommentEnterView(Context context, RequestQueue requestQueue,
			boolean isSelfView, String friendId) {
		super(context);
		this.context = context;
		this.requestQueue = requestQueue;
		this.isSelfView = isSelfView;
		this.friendId = friendId;
		inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.comment_enter, null);
		addView(view);

		textField = (EditText) view.findViewById(R.id.reviewField);
		textField.setHint("发表评论");
		reviewBtn = (Button) view.findViewById(R.id.reviewBtn);

		textField.setOnFocusChangeListener(this);
		textField.setFocusable(true);
		textField.setFocusableInTouchMode(true);

		reviewBtn.setOnClickListener(this);
		this.setVisibility(View.INVISIBLE);

		// Shared by show, showWithoutKeyboard and hide to open or close the soft keyboard for
		// textField.
		imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public View getTextField() {
		return textField;
	}

	public void showWithoutKeyboard() {
		this.setVisibility(View.VISIBLE);
		imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
	}

	public void show() {
		this.setVisibility(View.VISIBLE);
		imm.showSoftInput(textField, 0);
		// The add button of MainActivity is hidden only when the context really is MainActivity;
		// any other context just logs and keeps the bar shown.
		if (context instanceof MainActivity) {
			((MainActivity) context).setAddButtonVisibility(View.INVISIBLE);
		} else {
			Log.e(TAG, "cast Context to MainActivity error!!!");
		}
	}

	/**
	 * Only the keyboard is dismissed; the bar keeps its visibility.
	 */
	public void hide() {
		imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Losing focus on the text field closes the keyboard, so it does not stay up after the
		// user taps elsewhere.
		if (v == textField) {
			if (hasFocus == false) {
				hide();
			}
		}
	}

	@Override
	public void onClick(View v) {
		final int viewId = v.getId();
		switch (viewId) {
		case R.id.reviewBtn: {
			String txt = RegexUtils
					.deleteCRLF(textField.getText().toString().trim());
			// Input that is only whitespace becomes empty after trim and is never posted, so
			// nothing is sent and the keyboard stays open.
			if (txt != null && !"".equals(txt)) {
				sendReviewAndNotify(txt);
				// The keyboard closes as soon as the post starts, before the server answers.
				hide();
			}
		}
		}
	}

	public String getRefId() {
		return refId;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	
	public String getRefUserId() {
		return refUserId;
	}

	public void setRefUserId(String refUserId) {
		this.refUserId = refUserId;
	}

	private void sendReviewAndNotify(String content) {
		// Notifications are chained from onReady, so a failed post sends none and is shown in a
		// toast. The typed text is kept, because it is cleared only in sendReplyNotify.
		new CommentPostRequest(getContext(), requestQueue,
				PrefUtils.getUserKey(getContext()), getRefId(), getParentId(),
				content) {
			@Override
			protected void onReady() {
				sendReplyNotify();
			}

			@Override
			protected void onError(String message) {
				Toast.makeText(context, R.string.network_tip1, Toast.LENGTH_SHORT).show();
			}
		}.sync();
	}

	// 发送回复通知
	void sendReplyNotify() {
		try {
			JSONObject self_param = new JSONObject();
			// Recipient choice: on the user's own video only replies notify (the replied-to user),
			// so a top-level comment sends nothing. On another user's video, a null refUserId
			// means a top-level comment and friendId gets "HaveComment"; otherwise refUserId gets
			// "HaveReview".
			if (isSelfView) {
				if (getRefUserId() != null) {
					self_param.put("VideoId", getRefId());
					self_param.put("MsgId", "HaveReview");
					self_param.put("Message", "您有" + PrefUtils.getUserName(context)
							+ "的新回复");
					new NotifyRequest(getContext(), requestQueue,
							PrefUtils.getUserKey(getContext()), getRefUserId(),
							self_param.toString()).sync();
				}
			} else {
				if (getRefUserId() == null) {
					self_param.put("VideoId", getRefId());
					self_param.put("MsgId", "HaveComment");
					self_param.put("Message", PrefUtils.getUserName(context)
							+ "评论了您的视频");
					new NotifyRequest(getContext(), requestQueue,
							PrefUtils.getUserKey(getContext()), friendId,
							self_param.toString()).sync();
				} else {
					self_param.put("VideoId", getRefId());
					self_param.put("MsgId", "HaveReview");
					self_param.put("Message", "您有" + PrefUtils.getUserName(context)
							+ "的新回复");
					new NotifyRequest(getContext(), requestQueue,
							PrefUtils.getUserKey(getContext()), getRefUserId(),
							self_param.toString()).sync();
				}
			}
			// Reset after the notices: the field is emptied and the default hint returns,
			// replacing a "reply to" hint set by a list click. refId, parentId and refUserId are
			// not cleared here, so a later send reuses them unless a click sets new ones.
			this.hide();
			textField.setText(null);
			textField.setHint("发表评论");
			this.sendRefreshCommentsBroadcast();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * CommentsView registers for this action and calls refresh when the message's MsgId is
	 * "RefreshComments", so a new comment shows up in any attached list.
	 */
	private void sendRefreshCommentsBroadcast() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("MsgId", "RefreshComments");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent();
		intent.putExtra("msg", obj.toString());
		intent.setAction("android.intent.action.NOTIFY_BROADCAST");
		context.sendBroadcast(intent);
	}
}
