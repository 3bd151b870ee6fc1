/*
 * Builds the parameters for the server method that creates a message from an existing video, and
 * keeps the message id from the reply. The user key and VID are always sent, and the expiry date
 * only when it lies in the future. parseResponse stores MSGID, which getNewMessageId then returns.
 * Subclasses supply onReady and onError.
 */
package com.sx.temobi.video.net;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.sx.temobi.video.utils.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a message from an already created video, identified by VID, instead of from an upload
 * id.
 */
abstract public class VideoMessageFromVideoRequest extends BaseRequest {

	private static final String TAG = VideoMessageFromVideoRequest.class
			.getSimpleName();

	private String userKey;
	private String videoId;
	private Date validDate;

	/**
	 * Set only by parseResponse, so it is null before a reply has been parsed.
	 */
	private String newMessageId;

	public VideoMessageFromVideoRequest(Context context, RequestQueue queue,
			String userKey, String videoId, Date validDate) {
		super(context, queue);

		this.userKey = userKey;
		this.videoId = videoId;
		this.validDate = validDate;
	}

	public String getNewMessageId() {
		return this.newMessageId;
	}

	@Override
	protected abstract void onReady();

	@Override
	protected abstract void onError(String errorMessage);

	@Override
	protected boolean isSupportCache() {
		return false;
	}

	@Override
	protected String getMethod() {
		return "video_message_create2";
	}

	@Override
	protected JSONObject getParams() {
		JSONObject params = new JSONObject();
		try {
			params.put("UserKey", userKey).put("VID", videoId);
			// The date is sent only when it lies strictly after now. A date at or before now, or no
			// date (permanent), leaves the key out.
			if (validDate != null && validDate.getTime() > new Date().getTime()) {
				params.put("ValidDate", DateUtils.toJSONDate(validDate));
			}
		} catch (JSONException e) {
			// On a JSONException the error is only logged, and the params built up to that point
			// are still returned.
			Log.e(TAG, e.getMessage());
		}
		return params;
	}

	@Override
	protected void parseResponse(JSONObject content) throws JSONException {
		// Stays null until a reply arrives. A missing MSGID throws JSONException.
		this.newMessageId = content.getString("MSGID");
	}
}
