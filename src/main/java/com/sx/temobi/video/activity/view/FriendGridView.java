/*
 * Shows the user's friends in a non-scrolling grid backed by FriendAdapter, with a button that
 * invites friends by SMS. The adapter's refresh-end callback is forwarded to onRefreshEnd, which
 * is empty here so that subclasses can react. Inviting first requests an invite code of type "1"
 * with a fixed message. It then builds a link from Const.URL_YAOQING_EMAIL and the code, and hands
 * it to the SMS share. Until the user picks "继续，不再提示", a dialog explaining contact reading is
 * shown before each share.
 */
package com.sx.temobi.video.activity.view;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.sx.temobi.video.MyApplication;
import com.sx.temobi.video.R;
import com.sx.temobi.video.activity.adapter.FriendAdapter;
import com.sx.temobi.video.db.Const;
import com.sx.temobi.video.net.InviteCodeRequest;
import com.sx.temobi.video.net.LogRequest;
import com.sx.temobi.video.utils.PrefUtils;
import com.sx.temobi.video.widget.DisableScrollGridView;
import com.sx.temobi.video.widget.SystemShareSetting;

/**
 * 我的好友视图
 * 
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FriendGridView extends RelativeLayout {
	private DisableScrollGridView gridView;

	private FriendAdapter adapter;

	private String spaceId = null;

	public FriendGridView(Context context, RequestQueue requestQueue) {
		super(context);
		// The adapter is built before the layout is inflated, and it is attached to the grid only
		// once the grid has been found.
		adapter = new FriendAdapter(getContext(), requestQueue) {
			@Override
			protected void onRefreshEnd() {
				super.onRefreshEnd();
				FriendGridView.this.onRefreshEnd();
			}
		};
		LayoutInflater.from(getContext()).inflate(R.layout.myfriend_gridview, this);
		gridView = (DisableScrollGridView) findViewById(R.id.my_friend_gridview);
		findViewById(R.id.add_friend_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				inviteFriend();
			}
		});
		gridView.setAdapter(adapter);
	}

	public void refresh() {
		adapter.refresh();
	}

	/**
	 * Called after every adapter refresh ends; it does nothing here and is left for subclasses to
	 * override.
	 */
	protected void onRefreshEnd() {

	}

	void inviteFriend() {
		new InviteCodeRequest(getContext(), MyApplication.getRequestQueue(getContext()),
				PrefUtils.getUserKey(getContext()), "1", spaceId, "我拍了视频，请你也下载和你分享客户端一同观看！", "") {
			@Override
			protected void onReady() {
				final String url = Const.URL_YAOQING_EMAIL + "&code=" + getInviteCode();
				// Choosing "continue, don't prompt again" saves the flag and shares, so later
				// invites skip the dialog. "确定" shares without saving the flag, and "取消" neither
				// shares nor saves it.
				if (!PrefUtils.getAlertReadContact(FriendGridView.this.getContext())) {
					DialogInterface.OnClickListener onDialogButtonClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								PrefUtils.setAlertReadContact(FriendGridView.this.getContext(), true);
								SystemShareSetting.shareUrlBySMS(FriendGridView.this.getContext(), url,
										"我拍了视频，请你也下载和你分享客户端一同观看！", LogRequest.FENSI_SHARE_TYPE);
								break;
							case DialogInterface.BUTTON_NEUTRAL:
								SystemShareSetting.shareUrlBySMS(FriendGridView.this.getContext(), url,
										"我拍了视频，请你也下载和你分享客户端一同观看！", LogRequest.FENSI_SHARE_TYPE);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// nothing to do
								break;
							}
						}
					};
					new AlertDialog.Builder(FriendGridView.this.getContext(), AlertDialog.THEME_HOLO_LIGHT)
							.setTitle("邀请好友")
							.setMessage("通过读取手机通讯录，快速看看谁开通了【和你分享】！").setNeutralButton("确定", onDialogButtonClickListener)
							.setPositiveButton("继续，不再提示", onDialogButtonClickListener)
							.setNegativeButton("取消", onDialogButtonClickListener).show();
				} else {
					SystemShareSetting.shareUrlBySMS(FriendGridView.this.getContext(), url,
							"我拍了视频，请你也下载和你分享客户端一同观看！", LogRequest.FENSI_SHARE_TYPE);
				}

			}

			@Override
			protected void onError(String message) {
				// Any failure of the invite-code request only shows a short network toast, and
				// nothing is shared.
				Toast.makeText(mContext, R.string.network_tip1, Toast.LENGTH_SHORT).show();
			}
		}.sync();
	}
}
