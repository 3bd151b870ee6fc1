/*
 * Lays out a video's comments by hand as rows of TextViews inside one vertical LinearLayout, with
 * each top-level comment followed by its indented replies. load stores the video id and the shared
 * CommentEnterView, and creates a CommentRequest whose onReady rebuilds every row. refreshComment
 * and removeComment re-sync that same request, so load must run before either of them. Tapping a
 * comment's text aims the enter view at that comment, and a long-press by the video's owner opens
 * a delete menu.
 */
package com.sx.temobi.video.activity.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.sx.temobi.video.R;
import com.sx.temobi.video.model.Comment;
import com.sx.temobi.video.net.CommentRemoveRequest;
import com.sx.temobi.video.net.CommentRequest;
import com.sx.temobi.video.utils.DisplayUtil;
import com.sx.temobi.video.utils.PrefUtils;
import com.sx.temobi.video.utils.RegexUtils;

import java.util.List;

public class CommentListView extends LinearLayout implements View.OnClickListener,
		View.OnLongClickListener {
	public LinearLayout view;
	public String videoId;
	public CommentEnterView commentEnterView;
	public List<Comment> dataList;
	/**
	 * These three keys choose the style in generateTextView: the user-name colour, the content
	 * colour, or multi-line content with line breaks stripped.
	 */
	public final String TYPE_USER = "USER";
	public final String TYPE_CONTENT = "CONTENT";
	public final String TYPE_CONTENT_LINE = "CONTENT_LINE";
	public Context context;
	public final String logTag = "CommentListView";
	public float scale;
	public Dialog select_dialog;
	public boolean isMySelf;
	private RequestQueue requestQueue;
	/**
	 * Stays null until load runs; refreshComment and removeComment dereference it.
	 */
	private CommentRequest commentRequest = null;

	/**
	 * This constructor only passes to the superclass, so context, requestQueue and the inner
	 * container stay unset and load cannot work on such an instance.
	 */
	public CommentListView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public CommentListView(Context context, RequestQueue requestQueue,
			boolean isMySelf) {
		super(context);
		this.context = context;

		this.isMySelf = isMySelf;
		this.requestQueue = requestQueue;

		scale = context.getResources().getDisplayMetrics().density;
		// generateContainer builds a horizontal row, so the orientation is switched to vertical
		// afterwards to stack the comment rows.
		view = generateContainer(123456);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setBackgroundColor(Color.WHITE);
		this.addView(view, 0);
	}

	public void load(String vId, CommentEnterView commentEnterView) {

		this.videoId = vId;
		this.commentEnterView = commentEnterView;

		// The request is only created here, not synced; the first fetch happens when
		// refreshComment or removeComment calls sync.
		commentRequest = new CommentRequest(context, requestQueue,
				PrefUtils.getUserKey(context), vId) {
			@Override
			protected void onReady() {
				generateCommentItemView(this.getComments(), view);
			}

			@Override
			protected void onError(String message) {

			}
		};
	}

	/**
	 * 构造评论视图
	 */
	public void generateCommentItemView(List<Comment> list, ViewGroup view) {
		// Every load result rebuilds the rows from scratch, so removed comments disappear and
		// nothing is shown twice.
		view.removeAllViews();
		view.setBackgroundColor(this.getResources().getColor(
				R.color.transparent));
		// Top-level comments have a null or empty ParentId, and each one is followed by a scan of
		// the whole list for replies whose ParentId equals its Id. Example: [A top, B with
		// ParentId = A.Id, C top] gives rows A, B (indented), C. A reply whose parent is not a
		// top-level comment in the list is never shown.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).ParentId == null
					|| "".equals(list.get(i).ParentId)) {
				LinearLayout layout = generateContainer(i);
				layout.addView(generateTextView(list.get(i).UserName + ":",
						TYPE_USER), 0);

				TextView t = generateTextView(list.get(i).Content,
						TYPE_CONTENT_LINE);
				// The Comment goes in the tag so that onClick and onLongClick can read it from the
				// tapped view.
				t.setTag(list.get(i));
				t.setOnClickListener(this);
				t.setOnLongClickListener(this);
				layout.addView(t, 1);
				layout.setTag(list.get(i));
				view.addView(layout);

				for (int k = 0; k < list.size(); k++) {
					if (list.get(k).ParentId != null
							&& list.get(k).ParentId
									.equals(list.get(i).Id)) {
						LinearLayout l = generateContainer(k);
						// The cast holds because generateContainer always sets
						// LinearLayout.LayoutParams; the 24 is in raw pixels, not dp.
						LayoutParams lp = (LayoutParams) l.getLayoutParams();
						lp.leftMargin = 24;
						l.setLayoutParams(lp);
						l.addView(
								generateTextView(list.get(k).UserName, TYPE_USER),
								0);
						l.addView(generateTextView("回复:", TYPE_CONTENT), 1);
						TextView replyText = generateTextView(list.get(k).Content,
								TYPE_CONTENT_LINE);
						replyText.setTag(list.get(k));
						replyText.setOnClickListener(this);
						replyText.setOnLongClickListener(this);
						l.setTag(list.get(k));
						l.addView(replyText, 2);
						view.addView(l);
					}
				}
			}
		}
	}

	public LinearLayout generateContainer(int id) {
		LinearLayout item = new LinearLayout(context);
		LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		item.setLayoutParams(itemParams);
		item.setOrientation(LinearLayout.HORIZONTAL);
		item.setId(id);
		item.setBackgroundColor(this.getResources().getColor(
				R.color.transparent));
		return item;
	}

	/**
	 * A type other than the three keys leaves the TextView with no text.
	 */
	public TextView generateTextView(String textVal, String type) {
		TextView tv = new TextView(context);
		tv.setLayoutParams(new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		tv.setTextSize(12);
		tv.setBackgroundColor(this.getResources()
				.getColor(R.color.transparent));
		if (TYPE_USER.equals(type)) {
			tv.setTextColor(this.getResources().getColor(
					R.color.comment_user_color));

			tv.setText(textVal);
		} else if (TYPE_CONTENT.equals(type)) {
			tv.setTextColor(this.getResources().getColor(
					R.color.comment_content_color));

			tv.setText(textVal);
		} else if (TYPE_CONTENT_LINE.equals(type)) {
			tv.setTextColor(this.getResources().getColor(
					R.color.comment_content_color));

			tv.setText(RegexUtils.deleteCRLF(textVal));
			tv.setSingleLine(false);
			// Content may wrap over up to 50 lines instead of being cut to one.
			tv.setMaxLines(50);
		}
		return tv;
	}

	/**
	 * On success the same CommentRequest is synced again, and its onReady rebuilds the rows
	 * without the deleted comment; a failure only shows a toast.
	 */
	public void removeComment(String commentId) {
		new CommentRemoveRequest(getContext(), requestQueue,
				PrefUtils.getUserKey(getContext()), commentId) {
			@Override
			protected void onReady() {
				// 重新加载评论
				commentRequest.sync();
			}

			@Override
			protected void onError(String message) {
				Toast.makeText(context, R.string.error_del, Toast.LENGTH_SHORT).show();
			}
		}.sync();
	}

	public void refreshComment() {
		commentRequest.sync();
	}

	@Override
	public void onClick(View v) {

		// Only the content TextViews get this listener, so they arrive as case 0; a LinearLayout
		// row maps to 1, which has no case and does nothing.
		boolean isRowLayout = v instanceof LinearLayout;
		final Comment comment = (Comment) v.getTag();

		switch (isRowLayout ? 1 : 0) {
		case 0:
			// Targets the reply at the clicked comment: its RefId, its thread's top-level comment as
			// parent (the list shows replies only under those), and its author as the user to notify.
			EditText t = (EditText) commentEnterView.getTextField();
			t.requestFocus();
			t.setText(null);
			t.setHint("回复" + comment.UserName);

			// 会话
			commentEnterView.setRefId(comment.RefId);
			// Example: tapping reply B (ParentId = A.Id) sets the parent to A.Id, and tapping A
			// itself also sets A.Id.
			commentEnterView.setParentId(comment.ParentId == null || "".equals(comment.ParentId)
					? comment.Id : comment.ParentId);
			commentEnterView.setRefUserId(comment.UserId);
			commentEnterView.show();
			break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Only the video's owner gets a dialog holding one "删除" (delete) entry bound to the
		// pressed comment.
		if (isMySelf) {
			final Comment comment = (Comment) v.getTag();

			select_dialog = new Dialog(context, R.style.MyDialog);

			select_dialog.setContentView(R.layout.select_dialog);

			select_dialog.setCanceledOnTouchOutside(true);

			select_dialog.show();
			((TextView) select_dialog.findViewById(R.id.select_title))
					.setVisibility(View.GONE);
			// The entry is 48dp tall, converted to pixels for the layout params.
			int height_48 = DisplayUtil.dip2px(48);
			LinearLayout btnList = (LinearLayout) select_dialog
					.findViewById(R.id.select_BtnList);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
					height_48);
			TextView remove = new TextView(context);
			remove.setText("删除");
			remove.setBackgroundResource(R.drawable.noborder_bg);
			remove.setGravity(Gravity.CENTER_VERTICAL);
			remove.setPadding(30, 0, 0, 0);
			remove.setTextColor(Color.BLACK);
			remove.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			remove.setTag(comment);
			remove.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The comment is read back from the entry's own tag, so it is the one captured
					// when the menu was opened.
					Comment mComment = (Comment) v.getTag();
					removeComment(mComment.Id);
					select_dialog.dismiss();
				}
			});
			btnList.addView(remove, lp);

		}
		// The owner's long-press is consumed, so no reply click follows the delete menu.
		return isMySelf;
	}
}
