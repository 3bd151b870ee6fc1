/*
 * Shows a list of Topic items as rows with a title and a poster image, and turns taps into
 * launches of two activities. getView binds each row and stores the row's current position in a
 * Holder kept as the row's tag. The two click listeners are shared by all rows, and each walks up
 * from the tapped view to that Holder to find which Topic was tapped. The poster and the detail
 * area both open ThridActivity with a command pointing back to HdDetailActivity, while the
 * participate area opens HdDetailActivity directly with the topic's fields as extras.
 */
package com.sx.temobi.video.activity.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.sx.temobi.video.R;
import com.sx.temobi.video.activity.HdDetailActivity;
import com.sx.temobi.video.activity.ThridActivity;
import com.sx.temobi.video.model.Topic;
import com.sx.temobi.video.utils.PicUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TopicAdapter extends BaseAdapter {

	private Context context;
	private List<Topic> topicList;
	protected static final String TAG = TopicAdapter.class.getSimpleName();
	private final RequestQueue requestQueue;

	public TopicAdapter(Context context,
			RequestQueue requestQueue, List<Topic> list) {
		this.context = context;
		this.topicList = list;
		this.requestQueue = requestQueue;
	}

	@Override
	public int getCount() {
		return topicList.size();
	}

	@Override
	public Object getItem(int position) {
		return topicList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches a row's child views so a recycled row skips the lookups; position is rewritten on
	 * every bind, so it always names the Topic the row currently shows.
	 */
	public class Holder {
		/** 封面 */
		private ImageView iv_poster;
		/** 参与 */
		private View hd_canyulayout;
		/** 详情 */
		private View hd_detaillayout;
		/** 标题 */
		private TextView tv_hd_title;
		private int position = 0;

		Holder(View convertView) {
			iv_poster = (ImageView) convertView.findViewById(R.id.hd_image_url);
			hd_canyulayout = convertView.findViewById(R.id.hd_canyulayout);
			hd_detaillayout = convertView.findViewById(R.id.hd_detaillayout);
			tv_hd_title = (TextView) convertView.findViewById(R.id.hd_title);
		}
	}

	/**
	 * Climbs from the clicked child through its parents until it finds a view tagged with a
	 * Holder, which getView sets on each row root; returns null if the chain ends without one.
	 */
	Holder getHolder(View view) {
		View v = view;
		Holder h = null;
		while (v != null) {
			if (v.getTag() instanceof Holder) {
				h = (Holder) v.getTag();
				break;
			}
			v = (View) v.getParent();
		}
		return h;
	}

	/**
	 * Maps a tapped view to its Topic through the holder's position, returning null when no
	 * ancestor carries a Holder.
	 */
	Topic getItem(View view) {
		Holder h = getHolder(view);
		Topic item = null;
		if (h != null) {
			item = (Topic) getItem(h.position);
		}
		return item;
	}

	View.OnClickListener onCanyuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Topic item = getItem(v);
			Intent hd_intent = new Intent(context, HdDetailActivity.class);
			// Each field travels as its own extra; PostDisabled is sent as the string "true" or
			// "false", not as a boolean.
			hd_intent.putExtra("ActivityId", item.Id);
			hd_intent.putExtra("Title", item.Title);
			hd_intent.putExtra("Content", item.Content);
			hd_intent.putExtra("Image", item.Image);
			hd_intent.putExtra("Participation", item.Participation);
			hd_intent.putExtra("PostDisabled", Boolean.toString(item.PostDisabled));
			context.startActivity(hd_intent);
		}

	};

	View.OnClickListener onDetailClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Topic item = getItem(v);
			Intent hd_intent = new Intent(context, ThridActivity.class);
			// Content is passed as the url extra here, and again inside the command's query below.
			hd_intent.putExtra("title", item.Title);
			hd_intent.putExtra("url", item.Content);

			try {
				Uri.Builder b = new Uri.Builder();
				b.appendQueryParameter("ActivityId", item.Id);
				b.appendQueryParameter("Title", item.Title);
				b.appendQueryParameter("Image", item.Image);
				b.appendQueryParameter("Content", item.Content);
				b.appendQueryParameter("PostDisabled",
						Boolean.toString(item.PostDisabled));
				String url = "activity://com.sx.temobi.video.activity.HdDetailActivity"
						+ b.toString();
				Log.i(TAG, "Command: " + url);
				// The extra is a JSON array holding one object that pairs a button title with that
				// command string.
				hd_intent.putExtra(
						"commands",
						new JSONArray().put(
								new JSONObject().put("title", "我要吐槽")
										.put("command", url)).toString());
			} catch (JSONException e) {

			}

			// Reached even when building the JSON fails, in which case the activity starts without
			// the commands extra.
			context.startActivity(hd_intent);
		}

	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Topic hd = (Topic) getItem(position);

		Holder holder = null;

		// A new row is inflated only when there is nothing to recycle; a recycled row already
		// carries its Holder as its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.hd_item, null); 
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// The listeners are shared by all rows, so this position is the only way a click finds its
		// item.
		holder.position = position;
		holder.tv_hd_title.setText(hd.Title);
		PicUtils.loadPoster(context, hd.Image, holder.iv_poster);
		holder.iv_poster.setOnClickListener(onDetailClickListener);
		holder.hd_canyulayout.setOnClickListener(onCanyuClickListener);
		holder.hd_detaillayout.setOnClickListener(onDetailClickListener);
		return convertView;
	}
}
