/*
 * Shows a like toggle, a like count and a grid of liker avatars for one item, and lets the current
 * user add or remove their like. initControls builds three request objects once: one fetches the
 * list, one adds a like and one removes it. Each overrides onReady and onError to call back into
 * this view. Every action first calls onLoading, which hides the content and clears isReady, then
 * cancels any pending call of the same request and syncs it again. Clicks on the button or count
 * act only while isReady is true, and pick unloved or loved from the isMyLoved state the last
 * response set.
 */
package com.sx.temobi.video.activity.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.sx.temobi.video.MyApplication;
import com.sx.temobi.video.R;
import com.sx.temobi.video.model.Loved;
import com.sx.temobi.video.net.LovedListRequest;
import com.sx.temobi.video.net.LovedRemoveRequest;
import com.sx.temobi.video.net.LovedRequest;
import com.sx.temobi.video.utils.DisplayUtil;
import com.sx.temobi.video.utils.PicUtils;
import com.sx.temobi.video.utils.PrefUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LovedView extends RelativeLayout
{
	RequestQueue requestQueue = null;
	/**
	 * Set false by onLoading and true by onReady, so a click while a request is pending, or after
	 * an error, does nothing.
	 */
	boolean isReady=false;
	boolean isMyLoved = false;
	LovedListRequest lovedListRequest = null;
	LovedRequest lovedRequest = null;
	LovedRemoveRequest lovedRemoveRequest = null;
	/**
	 * Set by the public load overloads; loved and unloved do nothing while lovedId is null or
	 * empty.
	 */
	String lovedId=null;
	String lovedUserId=null;
	/**
	 * Stored by the three-argument load and handed back unchanged by getExtObject.
	 */
	Object extObj=null;
	
	public Object getExtObject()
	{
		return extObj;
	}
	
	/**
	 * Cancels all three requests so their callbacks stop updating this view after it is detached;
	 * this relies on the constructor having built them in initControls.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		lovedListRequest.cancelRequest();
		lovedRequest.cancelRequest();
		lovedRemoveRequest.cancelRequest();
		super.onDetachedFromWindow();
	}
	
	/**
	 * Empty hooks for subclasses, run right after onReady once an add or remove succeeds, with the
	 * same total and list.
	 */
	protected void onLoved(int total,List<Loved> loved_list_data)
	{
	}
	
	protected void onUnloved(int total,List<Loved> loved_list_data)
	{
	}
	
	View load_error,vw_loading;
	View loved_button;
	
	TextView loved_total;
	
	ViewGroup loved_list;
	
	/**
	 * Must run before any other method, since every view reference and request object used
	 * elsewhere is created here.
	 */
	private void initControls()
	{
        inflate(getContext(), R.layout.loved, this);
        
        load_error = findViewById(R.id.load_error);
        vw_loading = findViewById(R.id.loading);
        
        loved_button = findViewById(R.id.loved_button);
        loved_total = (TextView)findViewById(R.id.loved_total);
        
        loved_list = (ViewGroup)findViewById(R.id.loved_list);
        
        load_error.setOnClickListener(onClickReloadListener);
        
        loved_button.setOnClickListener(onClickLovedListener);
        loved_total.setOnClickListener(onClickLovedListener);
        
        avatar_size = DisplayUtil.dip2px(32);
        avatar_margin = DisplayUtil.dip2px(2);
        
       Context c = getContext();
       
       lovedListRequest = new LovedListRequest(c,MyApplication.getRequestQueue(c),PrefUtils.getUserKey(c), null,null)
       {
			@Override
			protected void onReady()
			{
				// The list response supplies isMyLoved itself, while the add and remove responses
				// below pass true and false outright.
				LovedView.this.onReady(isMyLoved(),getTotal(),getLovedList());
			}
			
			@Override
			protected void onError(String message)
			{
				LovedView.this.onError();
			}
       };
       
       lovedRequest = new LovedRequest(c,MyApplication.getRequestQueue(c),PrefUtils.getUserKey(c), null,null)
       {
			@Override
			protected void onReady()
			{
				LovedView.this.onReady(true,getTotal(),getLovedList());
				LovedView.this.onLoved(getTotal(), getLovedList());
			}
			
			@Override
			protected void onError(String message)
			{
				LovedView.this.onError();
			}
       };
       
       lovedRemoveRequest = new LovedRemoveRequest(c,MyApplication.getRequestQueue(c),PrefUtils.getUserKey(c),null)
       {
			@Override
			protected void onReady()
			{
				LovedView.this.onReady(false,getTotal(),getLovedList());
				LovedView.this.onUnloved(getTotal(), getLovedList());
			}
			
			@Override
			protected void onError(String message)
			{
				LovedView.this.onError();
			}
       };
	}
	
	public LovedView(Context context,RequestQueue requestQueue)
	{
		super(context);
		initControls();
		
		this.requestQueue = requestQueue;
	}
	
	public void load(String lovedId,String lovedUserId)
	{
		this.lovedId=lovedId;
		this.lovedUserId=lovedUserId;
		load();
	}
	
	public void load(String lovedId,String lovedUserId,Object obj)
	{
		this.lovedId=lovedId;
		this.lovedUserId=lovedUserId;
		extObj = obj;
		load();
	}
	/**
	 * Cancelling before setting the new ids keeps an earlier in-flight fetch from reporting after
	 * them.
	 */
	private void load()
	{
		onLoading();
		lovedListRequest.cancelRequest();
		lovedListRequest.setLoved(lovedId, lovedUserId);
		lovedListRequest.sync();
	}
	
	public void loved()
	{
		if( !StringUtils.isEmpty(lovedId))
		{
			onLoading();
			lovedRequest.cancelRequest();
			lovedRequest.setLovedId(lovedId, lovedUserId);
			lovedRequest.sync();
		}
	}
	
	public void unloved()
	{
		if( !StringUtils.isEmpty(lovedId))
		{
			onLoading();
			lovedRemoveRequest.cancelRequest();
			lovedRemoveRequest.setLovedId(lovedId);
			lovedRemoveRequest.sync();
		}
	}
	
	/**
	 * Sizes in pixels; field initializers run before the constructor body, so the 32dp and 2dp
	 * values set in initControls replace these zeros.
	 */
	int avatar_size = 0;
	int avatar_margin = 0;
	protected void onLoading() 
    {
		isReady = false;
		vw_loading.setVisibility(View.VISIBLE);
		load_error.setVisibility(View.GONE);
		loved_button.setVisibility(View.GONE);
		loved_total.setVisibility(View.GONE);
		loved_list.setVisibility(View.GONE);
	}
	
	public void setAvatarSize(int size)
	{
		avatar_size = size;
	}
	
	/**
	 * The count reads "+3" for a total of 3; a total of zero or less shows the fixed label
	 * instead. A liked state turns the count red.
	 */
	protected void onReady(boolean isMyLoved,int total,List<Loved> loved_list_data)
	{
		isReady = true;
		this.isMyLoved = isMyLoved;
		
		loved_total.setText(total>0?String.format("+%d",total):"+赞");
		loved_total.setTextColor( isMyLoved?Color.parseColor("#b10000"):Color.BLACK);
		loved_button.setSelected(isMyLoved);
		
		// The grid is cleared and rebuilt, so repeated responses never stack avatars; each avatar
		// is an avatar_size square with margins only on its right and bottom.
		loved_list.removeAllViews();
		for(Loved loved : loved_list_data)
		{
			ImageView avatar = new ImageView(getContext());
			PicUtils.loadAvatar(getContext(), loved.getUserId(), avatar);
			GridLayout.LayoutParams p = new GridLayout.LayoutParams();
			p.rightMargin = avatar_margin; p.bottomMargin = avatar_margin; 
			p.width = p.height=avatar_size;
			loved_list.addView(avatar,p);
		}
		
		load_error.setVisibility(View.GONE);
		vw_loading.setVisibility(View.GONE);
		loved_button.setVisibility(View.VISIBLE);
		loved_total.setVisibility(View.VISIBLE);
		loved_list.setVisibility(View.VISIBLE);
	}
	
	/**
	 * isReady is left false, so only the error view, whose click runs load again, responds until a
	 * reload succeeds.
	 */
	protected void onError() 
	{
		load_error.setVisibility(View.VISIBLE);
		vw_loading.setVisibility(View.GONE);
		loved_button.setVisibility(View.GONE);
		loved_total.setVisibility(View.GONE);
		loved_list.setVisibility(View.GONE);
	}
	
	View.OnClickListener onClickLovedListener = new View.OnClickListener() 
    {
		@Override
		public void onClick(View arg0) 
		{
			// isMyLoved reflects the last onReady, so one click removes an existing like and the
			// next adds it back.
			if( isReady)
			{
				if( isMyLoved)
				{
					unloved();
				}else
				{
					loved();
				}
			}
			
		}
	};
	
	View.OnClickListener onClickReloadListener = new View.OnClickListener() 
    {
		@Override
		public void onClick(View arg0) 
		{
			load();
		}
	};	
	
}
