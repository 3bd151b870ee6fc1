package com.sx.temobi.video.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sx.temobi.video.activity.MultiSelectContactActivity;
import com.sx.temobi.video.db.Const;
import com.sx.temobi.video.net.LogRequest;

import org.apache.commons.lang.StringUtils;

/**
 * 通过短信分享：选择联系人后发送分享文字和链接。
 */
public class SystemShareSetting {

	/**
	 * The link points to the shared message; videoUrl is not part of the text. A blank shareText
	 * is replaced by a sentence built from the user name, date and location.
	 */
	public static void shareVideoMessage(String userName, String msgId, String videoUrl, String dateText,
			String location, String shareText, Context context) {
		String url = String.format(Const.URL_SMS_SHARE, msgId);
		String text = shareText;
		if (StringUtils.isBlank(text)) {
			text = StringUtils.defaultString(userName) + "分享了" + StringUtils.defaultString(dateText)
					+ StringUtils.defaultString(location) + "的视频";
		}
		shareUrlBySMS(context, url, text, LogRequest.VIDEO_SHARE_TYPE);
	}

	/**
	 * Opens the contact picker, which sends text + " " + url to the chosen contacts and logs each
	 * sent message with logType.
	 */
	public static void shareUrlBySMS(Context context, String url, String text, int logType) {
		Intent intent = new Intent(context, MultiSelectContactActivity.class);
		intent.putExtra("message", text);
		intent.putExtra("short_url", url);
		intent.putExtra("share_type", logType);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
