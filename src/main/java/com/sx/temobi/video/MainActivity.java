package com.sx.temobi.video;

import android.os.Bundle;

import com.sx.temobi.video.activity.BaseActivity;

/**
 * The main screen, where every login leads.
 */
public class MainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
