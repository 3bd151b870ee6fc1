/*
 * Shows a list of video messages as rows with a creation date, a poster and remove and copy
 * buttons, and turns clicks into playback, server deletion or a share flow. getView binds each
 * recycled row to a Holder stored as the row's tag and records the row's position in it. Click
 * listeners walk up from the clicked view to that Holder to find the item. Copying asks for a
 * validity period, saved as the preference "ValidDateSelectedIndex", then chains a copy request, a
 * short-URL request and a contact picker. Deletion asks for confirmation, then calls onRemove, an
 * empty hook here that a subclass can override to drop the item from its data.
 */
package com.sx.temobi.video.activity.adapter;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.sx.temobi.video.R;
import com.sx.temobi.video.activity.MultiSelectContactActivity;
import com.sx.temobi.video.activity.PlayerActivity;
import com.sx.temobi.video.db.Const;
import com.sx.temobi.video.dialog.ConfirmDialog;
import com.sx.temobi.video.model.VideoMessage;
import com.sx.temobi.video.net.LogRequest;
import com.sx.temobi.video.net.ShortUrlRequest;
import com.sx.temobi.video.net.VideoMessageCopyRequest;
import com.sx.temobi.video.net.VideoMessageRemoveRequest;
import com.sx.temobi.video.utils.DateUtils;
import com.sx.temobi.video.utils.PicUtils;
import com.sx.temobi.video.utils.PrefUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class VideoMessageListAdapter extends BaseAdapter
{
   
  private Context context; 
  private List<VideoMessage> videoMessageList;
  private final RequestQueue requestQueue;
  /**
   * Filled from the saved period index when the copy dialog opens, replaced when the user taps
   * another choice, and read when the copy request is built.
   */
  private Date validDate;

  	public VideoMessageListAdapter(Context context, 
		RequestQueue requestQueue,
      	List<VideoMessage> videoMessageList)
  	{
	    this.context = context;
	    this.videoMessageList = videoMessageList;
	    this.requestQueue = requestQueue;
  	}
	
	@Override
	public int getCount()
	{
	    return videoMessageList.size();
	}
	
	@Override
	public Object getItem(int position)
	{
	    return videoMessageList.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
	    // Ids are plain positions, so they change when an earlier item is removed.
	    return position;
	}
	
	/**
	 * A poster tap opens the player on the item's URL with isShare "0".
	 */
	View.OnClickListener onVideoPlayClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			VideoMessage item = getItem(v);
			
			Intent intent = new Intent(context, PlayerActivity.class);
			intent.putExtra("url", item.URL);
			intent.putExtra("isShare", "0");
	    	context.startActivity(intent);
		}
	};
    
	View.OnClickListener onRemoveClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			 videoMessageRemove(getHolder(v));
		}
	};

	View.OnClickListener onCopyClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{	
			 videoMessageCopy(getHolder(v));
		}
	};
	
    /**
     * Walks up the parent chain and returns the first Holder tag it meets. The buttons carry the
     * holder as their own tag and the row root carries it too, so any view inside a bound row
     * finds it; null once no ancestor has one.
     */
    Holder getHolder(View v)
    {
		while(v!=null)
		{
		    if(v.getTag() instanceof Holder)
		    return (Holder)v.getTag();
		    
		    v=(View)v.getParent();
		}
		
		return null;
    }
    
    VideoMessage getItem(View v)
    {
		Holder h = getHolder(v);
		return h!=null ? (VideoMessage)getItem(h.position): null;		   
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		VideoMessage sms = (VideoMessage) getItem(position);
		
		Holder holder;
		// A row is inflated only when no view is offered for reuse; a reused row already holds its
		// Holder as its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.sms_item, null);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		// Rewritten on every bind, because a recycled holder still holds the position of the row
		// it showed before.
		holder.position = position;
		holder.tv_create_date.setText(DateUtils.toBeauty(sms.CreateDate));
		// Cleared on each bind so a recycled row does not keep text from an earlier item.
		holder.tv_valid_date.setText("");
				
		PicUtils.loadPoster(context, sms.Poster, holder.iv_poster);
		
		holder.iv_poster.setOnClickListener(onVideoPlayClickListener);
		
		// Tagging the buttons lets getHolder stop at the clicked view itself.
		holder.btn_remove.setTag(holder);
		holder.btn_copy.setTag(holder);
		
		holder.btn_remove.setOnClickListener(onRemoveClickListener);
		holder.btn_copy.setOnClickListener(onCopyClickListener);		
		return convertView;
	}
	
	public class Holder {		
		private TextView tv_create_date;
		private TextView tv_valid_date;
		private ImageView iv_poster;
		private View btn_remove;
		private View btn_copy;
		private int position = 0;
		
		Holder(View convertView)
		{
			tv_create_date = (TextView) convertView
					.findViewById(R.id.sms_createDate);
			tv_valid_date = (TextView) convertView
					.findViewById(R.id.sms_validDate);
			iv_poster = (ImageView) convertView
					.findViewById(R.id.sms_previewImg);
			btn_remove = convertView
					.findViewById(R.id.sms_dellayout);
			btn_copy = convertView.findViewById(R.id.sms_reslayout);
		}		
	}
	
	/**
	 * Pre-setting validDate from the saved index means pressing the positive button without
	 * touching the choices uses the last choice. For example, saved index 1 gives today plus 7
	 * days. For an index outside 0 to 2, validDate keeps whatever it held before, which is null if
	 * it was never set.
	 */
	protected void videoMessageCopy(final Holder holder) {
		String[] items = {
			    context.getString(R.string.valid_1),
			    context.getString(R.string.valid_7),
			    context.getString(R.string.valid_long)};
		
		switch(PrefUtils.getInt(context, "ValidDateSelectedIndex"))
		{
		case 0:	
			validDate = getValidDate(1);
			break;
		case 1:
			validDate = getValidDate(7);
			break;
		case 2:
			// The third, long choice is stored as 7000 days ahead.
			validDate = getValidDate(7000);
			break;
		}
		
		new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
		.setTitle(R.string.valid_text)
		.setSingleChoiceItems(items, PrefUtils.getInt(context, "ValidDateSelectedIndex"), new DialogInterface.OnClickListener(){
        	@Override
			public void onClick(DialogInterface arg0, int which) {
        		switch(which)
        		{
        		case 0:	
        			validDate = getValidDate(1);
        			break;
        		case 1:
        			validDate = getValidDate(7);
        			break;
        		case 2:
        			validDate = getValidDate(7000);
        			break;
        		}
        		// The choice is saved as soon as it is tapped, even if the dialog is then
        		// cancelled.
        		PrefUtils.setInt(context, "ValidDateSelectedIndex" , which);
			}})
		.setNegativeButton(R.string.upload_cacel, null)
		.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				// The item is looked up by the holder's position as it stands when the positive
				// button is pressed.
				VideoMessage item = (VideoMessage) getItem(holder.position);
				
				new VideoMessageCopyRequest(context, requestQueue, 
					PrefUtils.getUserKey(context), item.Id, validDate)
				{
					@Override
					protected void onReady()
					{
						String longUrl;
						// The id of the newly created copy is put into the share URL pattern, and
						// that long URL is then shortened before the contact picker opens.
						longUrl =  String.format(Const.URL_SMS_SHARE, getNewMessageId());
						ShortUrlRequest shortUrlRequest = new ShortUrlRequest(context, requestQueue, longUrl){

							@Override
							protected void onReady() {
								// The contact picker gets a fixed message text, the short URL and
								// the video share type.
								Intent contact_intent = new Intent(context,MultiSelectContactActivity.class);
								contact_intent.putExtra("message", "我拍的视频，赶紧看看吧！");
								contact_intent.putExtra("short_url", getShortUrl());
								contact_intent.putExtra("share_type", LogRequest.VIDEO_SHARE_TYPE);
								context.startActivity(contact_intent);
							}

							@Override
							protected void onError(String message) {
								Toast.makeText(context, R.string.error_reset, Toast.LENGTH_SHORT).show();
							}
							
						};
						
						shortUrlRequest.sync();				
					}

					@Override
					protected void onError(String message)
					{
						Toast.makeText(context, R.string.error_reset, Toast.LENGTH_SHORT).show();
					}
				}.sync();
			}
		}).show();
	}
	
	protected void videoMessageRemove(final Holder holder) {
		// The row's position is taken now: the holder may be rebound to another row before the
		// user confirms or the server answers.
		final int position = holder.position;
		new ConfirmDialog(context){
			@Override
			protected void onYes() {
				// The item is looked up only once the user confirms, using the position taken when
				// the dialog opened.
				VideoMessage item = (VideoMessage) getItem(position);
				
				new VideoMessageRemoveRequest(context, requestQueue, 
					PrefUtils.getUserKey(context), item.Id)
				{
					@Override
					protected void onReady()
					{
						Toast.makeText(context, R.string.ok_del, Toast.LENGTH_LONG).show();
						// Runs only after the server confirms the deletion, so a failed request
						// leaves the list unchanged.
						onRemove(position);
					}

					@Override
					protected void onError(String message)
					{
						Toast.makeText(context, R.string.error_del, Toast.LENGTH_LONG).show();
					}
				}.sync();
			}
		}
		.setTitle(R.string.sure)
		.setMessage("确定要删除吗？")
		.show();
	}

	/**
	 * Adds the given number of days to the day of the month, keeping the current time of day.
	 * Calendar is lenient by default, so an overflow rolls into later months: 30 January plus 7
	 * gives 6 February.
	 */
	private Date getValidDate(int valid) {
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DATE);
		c.set(Calendar.DATE, day+valid);
		return c.getTime();
	}
		
	protected void onRemove(int position) {}
}
