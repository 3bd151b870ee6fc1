/*
 * Plays one video full screen, in a layout built entirely in code, with a close button and, when
 * the launching intent asks for it, a share button. onCreate hides the title and status bar before
 * initPlayer adds any views. The player reports the end of playback back to this activity, which
 * then closes. onResume and onPause pair up to hold a screen-bright wake lock only while the
 * screen is in front. The player is released on back press and again on destroy.
 */
package com.sx.temobi.video.activity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sx.temobi.video.R;
import com.sx.temobi.video.widget.VideoPlayer;

import org.apache.commons.lang.StringUtils;

public class PlayerActivity extends BaseActivity implements MediaPlayer.OnCompletionListener,View.OnClickListener {
	VideoPlayer videoPlayer;
	ImageView btnClose;
	ImageView btnShare;
	PowerManager.WakeLock mWakeLock;
	String isShare;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		initPlayer();	
	}
	
	private void initPlayer() {	
		RelativeLayout mainLayout = new RelativeLayout(this);
		setContentView(mainLayout);
		Intent intent = getIntent();
		String videoUrl = intent.getStringExtra("url");
		if(StringUtils.isNotEmpty(videoUrl)&&StringUtils.startsWith(videoUrl,"http://"))
			videoUrl = videoUrl +"?preview";

		videoPlayer = new VideoPlayer(this,videoUrl,true);
		videoPlayer.setOnCompletionListener(this);
		mainLayout.addView(videoPlayer , new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );
		
		btnClose = new ImageView(this);
		mainLayout.addView(btnClose , new RelativeLayout.LayoutParams(100,100) );
		
		btnClose.setImageResource(R.drawable.close);
		btnClose.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		btnClose.setOnClickListener(this);
		// These are the same params object given to addView, so rules and margins set here still
		// take effect on the first layout pass; sizes and margins are raw pixels.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)btnClose.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.rightMargin = 30;
		params.topMargin = 30;
		
		isShare = intent.getStringExtra("isShare");
		// The share button is created only when the extra is exactly "1"; otherwise btnShare stays
		// null, and onClick checks the same flag before comparing against it.
		if("1".equals(isShare)){
			btnShare = new ImageView(this);
			mainLayout.addView(btnShare , new RelativeLayout.LayoutParams(100,100) );
			
			btnShare.setImageResource(R.drawable.share);
			btnShare.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			btnShare .setOnClickListener(this);
			RelativeLayout.LayoutParams params_share = (RelativeLayout.LayoutParams)btnShare.getLayoutParams();
			params_share.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params_share.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params_share.bottomMargin = 50;
		}
		
	}
	
//  播放过程，锁屏处理  
    @Override  
    protected void onPause() {   
        super.onPause();
        // Playback stops whenever the screen leaves the foreground; the wake lock is released and
        // nulled so onResume can take a fresh one without holding the old one.
        videoPlayer.pause();
        if (mWakeLock != null) {  
            mWakeLock.release();  
            mWakeLock = null;  
        } 
    }  
      
    @Override  
    protected void onResume() {  
        super.onResume();  
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);  
        mWakeLock = pm  
                .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,  
                        PlayerActivity.class.getSimpleName());  
        mWakeLock.acquire();  
    } 
	 @Override
	 public void onBackPressed () {
		 videoPlayer.release();	
		 this.exitActivity();
	 }	
	 @Override
	protected void onDestroy() {
		videoPlayer.release();
		super.onDestroy();
	}
	
	private void share() {
		 Intent intent = getIntent();
		 String localId = intent.getStringExtra("LocalId");
		 if(StringUtils.isNotEmpty(localId)){
			        String remoteUrl = intent.getStringExtra("remoteUrl");
			        String date = intent.getStringExtra("date");
			        String address = intent.getStringExtra("address");
			        String name = intent.getStringExtra("name");
			        
			        
			        
		 } else {
			 // Without a LocalId the video is treated as not uploaded, and the user is told so.
			 Toast.makeText(this, R.string.error_share_noupload, Toast.LENGTH_LONG).show();
		 }
	 }
	@Override
	public void onCompletion(MediaPlayer mp) {
		 // Reaching the end of the video closes the screen.
		 exitActivity();
	}
	@Override
	public void onClick(View v) {
		if(v==btnClose){
			
			exitActivity();	
		} else if("1".equals(isShare))
              {
			if(v==btnShare){
				this.share();
			}
		}
		
	}
		 
}
