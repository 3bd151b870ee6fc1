package com.sx.temobi.video.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin horizontal progress bar: the filled fraction progress/max over a translucent track.
 */
public class ProgressBar extends View {

	private static final int TRACK_COLOR = 0x55000000;
	private static final int PROGRESS_COLOR = 0xFF4CAF50;
	private static final int DEFAULT_HEIGHT_PX = 5;

	private final Paint paint = new Paint();
	private int max = 100;
	private int progress;

	public ProgressBar(Context context) {
		this(context, null);
	}

	public ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public synchronized void setMax(int max) {
		this.max = Math.max(max, 1);
		this.progress = Math.min(progress, this.max);
		postInvalidate();
	}

	public synchronized void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(progress, max));
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(DEFAULT_HEIGHT_PX, heightMeasureSpec));
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		paint.setColor(TRACK_COLOR);
		canvas.drawRect(0, 0, width, height, paint);
		paint.setColor(PROGRESS_COLOR);
		canvas.drawRect(0, 0, width * (float) progress / max, height, paint);
	}
}
