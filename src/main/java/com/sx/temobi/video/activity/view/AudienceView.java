/*
 * Shows a grid of friends backed by an AudienceAdapter, which starts loading friend authorizations
 * as soon as the view is built. The adapter reports the end of each refresh and taps on its "add
 * new" cell back to this view. Adding a friend opens the invite screen. Until the user accepts the
 * positive choice of a contacts prompt, that prompt is shown first each time.
 */
package com.sx.temobi.video.activity.view;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.android.volley.RequestQueue;
import com.sx.temobi.video.R;
import com.sx.temobi.video.activity.InviteFriendActivity;
import com.sx.temobi.video.activity.adapter.AudienceAdapter;
import com.sx.temobi.video.utils.PrefUtils;
import com.sx.temobi.video.widget.DisableScrollGridView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AudienceView extends RelativeLayout {

	private final static String TAG = AudienceView.class.getSimpleName();
	private DisableScrollGridView gridView;
	private AudienceAdapter adapter;
	
	public AudienceView(Context context, RequestQueue requestQueue)
	{
		super(context);
		
		LayoutInflater.from(getContext()).inflate(R.layout.audience_gridview, this);
		
		adapter = new AudienceAdapter(getContext(), requestQueue){
			@Override
			protected void onRefreshEnd(){
				AudienceView.this.onRefreshEnd();
			}
			
			@Override
			protected void onAddNew() {
				addFriend();
			}
		};
		
		gridView = (DisableScrollGridView) findViewById(R.id.grid_view);		
		gridView.setAdapter(adapter);
		
	    adapter.loadFriendAuthorize();
	}
	
	public void setCurrentSpace(String spaceId, String spaceName)
	{
		adapter.setCurrentSpaceId(spaceId);
	}
	
	public void refresh() {		   
	    adapter.refresh();
	}
	
	/**
	 * Called when the adapter finishes a refresh; empty here so a subclass can react.
	 */
	protected void onRefreshEnd() {}
			
	private void startInviteFriendActivity() {
		getContext().startActivity(new Intent(getContext(), InviteFriendActivity.class));
	}
	
	public void addFriend() {
		
		
		// The contacts prompt appears until the stored flag is set.
		if(!PrefUtils.getAlertReadContact(getContext()))
		{
			 new AlertDialog.Builder(getContext(),AlertDialog.THEME_HOLO_LIGHT)
             .setTitle("邀请好友")
             .setMessage("通过读取手机通讯录，快速看看谁开通了【和你分享】！")
             .setNeutralButton("以后再说", onDialogButtonClickListener)
             .setPositiveButton("继续，不再提示", onDialogButtonClickListener)
             .setCancelable(true)
             .show();
		}
		else
		{
			startInviteFriendActivity();	
		}
		
	}
	
	DialogInterface.OnClickListener onDialogButtonClickListener = new  DialogInterface.OnClickListener()
	 {
		@Override
		public void onClick(DialogInterface arg0, int which) {
			switch(which)
			{
				// The positive case falls through into the neutral case, so both open the invite
				// screen and only the positive one stores the flag. Cancelling the dialog opens
				// nothing.
				case AlertDialog.BUTTON_POSITIVE: // 继续，不再提示
					PrefUtils.setAlertReadContact(getContext(), true);
				case AlertDialog.BUTTON_NEUTRAL: // 以后再说
					startInviteFriendActivity();
					break;
			}	
		}
	 };
}
