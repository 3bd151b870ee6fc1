/*
 * A comment bar made of a text field and a send button. Sending trims the text, strips line breaks
 * and posts it as a comment on refId and parentId. On success it notifies either the video owner
 * (friendId) or the user being replied to (refUserId), broadcasts a RefreshComments message and
 * clears the field. Callers set refId, parentId and refUserId before the user sends; when the
 * field loses focus, refUserId is cleared.
 */
package com.sx.temobi.video.activity.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.sx.temobi.video.R;
import com.sx.temobi.video.net.CommentPostRequest;
import com.sx.temobi.video.net.NotifyRequest;
import com.sx.temobi.video.utils.PrefUtils;
import com.sx.temobi.video.utils.RegexUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCommentEnterView extends RelativeLayout implements
		View.OnFocusChangeListener, View.OnClickListener {
	private Context context;
	private LayoutInflater inflater;
	private final RequestQueue requestQueue;
	private EditText textField;
	private Button reviewBtn;
	
	private InputMethodManager imm;
	/**
	 * Receives the new-comment notification, which is skipped when this is null or is the current
	 * user's own id.
	 */
	private String friendId;
	private String refId;
	private String parentId;
	/**
	 * When non-null, a send counts as a reply to this user; it is cleared on focus loss and after
	 * every send.
	 */
	private String refUserId;
	
	public ActivityCommentEnterView(Context context, RequestQueue requestQueue,
			String friendId) {
		super(context);
		this.context = context;
		this.requestQueue = requestQueue;
		this.friendId = friendId;
		inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.comment_enter, null);
		addView(view);
		textField = (EditText) view.findViewById(R.id.reviewField);
		textField.setHint("发表评论");
		reviewBtn = (Button) view.findViewById(R.id.reviewBtn);
		textField.setOnFocusChangeListener(this);
		reviewBtn.setOnClickListener(this);
		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public View getTextField() {
		return textField;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(v == textField) {
			// Leaving the field ends reply mode and hides the keyboard.
			if(!hasFocus) {
				setRefUserId(null);
				imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.reviewBtn:
			String txt = RegexUtils.deleteCRLF(textField.getText().toString()
					.trim());
			// Empty or whitespace-only input sends nothing and leaves the keyboard open.
			if (txt == null || "".equals(txt))
				break;
			sendReviewAndNotify(txt);
			imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
			break;
		default:
			break;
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

	/**
	 * The field is cleared only in sendReplyNotify after a successful post, so when the post fails
	 * the typed text stays in the field.
	 */
	private void sendReviewAndNotify(String content) {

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

	void sendReplyNotify() {
		JSONObject self_param;

		try {
			self_param = new JSONObject();

			// Without a reply target, the video owner gets a "HaveComment" notification; with one,
			// that user gets a "HaveReview" notification.
			if (getRefUserId() == null) {
				self_param.put("VideoId", getRefId());
				self_param.put("MsgId", "HaveComment");
				self_param.put("Message", PrefUtils.getUserName(context) + "评论了您的视频");

				// The owner is not notified of their own comments.
				if (friendId != null && !friendId.equals(PrefUtils.getUserId(context))) {
					new NotifyRequest(getContext(), requestQueue,
							PrefUtils.getUserKey(getContext()), friendId,
							self_param.toString()).sync();
				}
			} else {
				self_param.put("VideoId", getRefId());
				self_param.put("MsgId", "HaveReview");
				self_param.put("Message", "您有" + PrefUtils.getUserName(context)
						+ "的新回复");
				new NotifyRequest(getContext(), requestQueue,
						PrefUtils.getUserKey(getContext()), getRefUserId(),
						self_param.toString()).sync();
			}
			imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
			sendRefreshCommentsBroadcast();
			
			setRefUserId(null);
			textField.setText(null);
			textField.setHint(null);
		} catch (Exception e) {			
			setRefUserId(null);
			textField.setText(null);
			textField.setHint(null);
			
			sendRefreshCommentsBroadcast();
			e.printStackTrace();
		}
	}
	
	/**
	 * Sent with the same action that ActivityVideoListView registers for; that receiver reacts
	 * only to RefreshActivityVideo, so it ignores this message.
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
