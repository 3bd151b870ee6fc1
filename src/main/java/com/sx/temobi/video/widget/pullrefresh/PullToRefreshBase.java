package com.sx.temobi.video.widget.pullrefresh;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.sx.temobi.video.widget.pullrefresh.ILoadingLayout.State;

/**
 * Vertical layout of a header, the refreshable view and a footer. The header and footer sit in
 * the negative padding and are revealed by scrolling this layout. Pulling down at the top (or up
 * at the bottom, if pull-load is enabled) past the header (footer) height and releasing starts a
 * refresh (load) and notifies the listener; the matching complete call hides it again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final float FRICTION = 2.0f;
	private static final int SCROLL_DURATION = 250;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Scroller scroller;
	private final int touchSlop;
	private final LoadingLayout header;
	private final LoadingLayout footer;
	private final T refreshableView;
	private OnRefreshListener<T> listener;
	private boolean pullRefreshEnabled = true;
	private boolean pullLoadEnabled = false;
	private boolean scrollLoadEnabled = false;
	private boolean hasMoreData = true;
	private boolean pullDownRefreshing = false;
	private boolean pullUpLoading = false;
	private boolean beingDragged = false;
	private boolean pullingDown = true;
	private float lastY;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = new LoadingLayout(context, true, false);
		footer = new LoadingLayout(context, false, false);
		refreshableView = createRefreshableView(context, attrs);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, header.getContentSize()));
		// With the negative padding below, weight 1 gives the refreshable view exactly our height.
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, footer.getContentSize()));
		setPadding(0, -header.getContentSize(), 0, -footer.getContentSize());
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		this.listener = listener;
	}

	public void setPullRefreshEnabled(boolean pullRefreshEnabled) {
		this.pullRefreshEnabled = pullRefreshEnabled;
	}

	public void setPullLoadEnabled(boolean pullLoadEnabled) {
		this.pullLoadEnabled = pullLoadEnabled;
	}

	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		this.scrollLoadEnabled = scrollLoadEnabled;
	}

	protected boolean isScrollLoadEnabled() {
		return scrollLoadEnabled;
	}

	public void setLastUpdatedLabel(CharSequence label) {
		header.setLastUpdatedLabel(label);
	}

	@Override
	public void setOverScrollMode(int mode) {
		super.setOverScrollMode(mode);
		if (refreshableView != null) {
			refreshableView.setOverScrollMode(mode);
		}
	}

	/** The layout that shows the load-more state; the list overrides it for scroll-load. */
	LoadingLayout getFooterLoadingLayout() {
		return footer;
	}

	public void setHasMoreData(boolean hasMoreData) {
		this.hasMoreData = hasMoreData;
		LoadingLayout layout = getFooterLoadingLayout();
		if (!hasMoreData) {
			layout.setState(State.NO_MORE_DATA);
		} else if (layout.getState() == State.NO_MORE_DATA) {
			layout.setState(State.RESET);
		}
	}

	public void onPullDownRefreshComplete() {
		if (pullDownRefreshing) {
			pullDownRefreshing = false;
			header.setState(State.RESET);
			if (!beingDragged && getScrollY() < 0) {
				smoothScrollTo(0);
			}
		}
	}

	public void onPullUpRefreshComplete() {
		if (pullUpLoading) {
			pullUpLoading = false;
			LoadingLayout layout = getFooterLoadingLayout();
			if (layout.getState() != State.NO_MORE_DATA) {
				layout.setState(State.RESET);
			}
			if (!beingDragged && getScrollY() > 0) {
				smoothScrollTo(0);
			}
		}
	}

	/**
	 * Shows the refreshing header and calls onPullDownToRefresh after the delay. A main-looper
	 * handler is used so that this also runs before the view is attached.
	 */
	public void doPullRefreshing(final boolean smooth, long delayMillis) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startRefreshing(smooth);
			}
		}, delayMillis);
	}

	private void startRefreshing(boolean smooth) {
		if (pullDownRefreshing) {
			return;
		}
		pullDownRefreshing = true;
		header.setState(State.REFRESHING);
		if (pullRefreshEnabled) {
			if (smooth) {
				smoothScrollTo(-header.getContentSize());
			} else {
				scroller.forceFinished(true);
				scrollTo(0, -header.getContentSize());
			}
		}
		if (listener != null) {
			listener.onPullDownToRefresh(this);
		}
	}

	/** Starts loading more (pull-up release or scroll to the end) unless busy or at the end. */
	protected void startLoading() {
		if (pullUpLoading || pullDownRefreshing || !hasMoreData) {
			return;
		}
		pullUpLoading = true;
		LoadingLayout layout = getFooterLoadingLayout();
		if (layout == footer) {
			layout.setState(State.REFRESHING);
			smoothScrollTo(footer.getContentSize());
		} else {
			layout.setState(State.LOADING);
		}
		if (listener != null) {
			listener.onPullUpToRefresh(this);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!pullRefreshEnabled && !pullLoadEnabled) {
			return false;
		}
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			beingDragged = false;
		} else if (action == MotionEvent.ACTION_DOWN) {
			lastY = ev.getY();
			beingDragged = false;
		} else if (action == MotionEvent.ACTION_MOVE && !beingDragged) {
			float dy = ev.getY() - lastY;
			if (Math.abs(dy) > touchSlop) {
				if (pullRefreshEnabled && isReadyForPullDown() && (dy > 0 || getScrollY() < 0)) {
					pullingDown = true;
					beingDragged = true;
				} else if (pullLoadEnabled && isReadyForPullUp() && (dy < 0 || getScrollY() > 0)) {
					pullingDown = false;
					beingDragged = true;
				}
				if (beingDragged) {
					lastY = ev.getY();
					scroller.forceFinished(true);
				}
			}
		}
		return beingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!beingDragged) {
			return false;
		}
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE:
			pull((ev.getY() - lastY) / FRICTION);
			lastY = ev.getY();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			beingDragged = false;
			release();
			return true;
		default:
			return true;
		}
	}

	private void pull(float dy) {
		int y = (int) (getScrollY() - dy);
		y = pullingDown ? Math.min(0, y) : Math.max(0, y);
		scrollTo(0, y);
		LoadingLayout layout = pullingDown ? header : footer;
		boolean busy = pullingDown ? pullDownRefreshing : (pullUpLoading || pullDownRefreshing || !hasMoreData);
		if (!busy) {
			int size = layout.getContentSize();
			layout.onPull(Math.abs(y) / (float) size);
			layout.setState(Math.abs(y) > size ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
		}
	}

	private void release() {
		LoadingLayout layout = pullingDown ? header : footer;
		if (layout.getState() == State.RELEASE_TO_REFRESH) {
			if (pullingDown) {
				startRefreshing(true);
			} else {
				startLoading();
			}
			return;
		}
		if (layout.getState() == State.PULL_TO_REFRESH) {
			layout.setState(State.RESET);
		}
		boolean keepShown = pullingDown ? pullDownRefreshing : pullUpLoading;
		int size = layout.getContentSize();
		smoothScrollTo(keepShown ? (pullingDown ? -size : size) : 0);
	}

	private void smoothScrollTo(int y) {
		scroller.forceFinished(true);
		scroller.startScroll(0, getScrollY(), 0, y - getScrollY(), SCROLL_DURATION);
		postInvalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(0, scroller.getCurrY());
			postInvalidate();
		}
	}

	/**
	 * Header or footer: a state line and, for the header, the last-updated label. A collapsing
	 * layout (the list's scroll-load footer) has no height while RESET.
	 */
	static class LoadingLayout extends FrameLayout implements ILoadingLayout {

		private final boolean isHeader;
		private final boolean collapsing;
		private final int size;
		private final LinearLayout content;
		private final TextView stateText;
		private final TextView labelText;
		private State state = State.NONE;

		LoadingLayout(Context context, boolean isHeader, boolean collapsing) {
			super(context);
			this.isHeader = isHeader;
			this.collapsing = collapsing;
			size = (int) ((isHeader ? 60 : 50) * getResources().getDisplayMetrics().density + 0.5f);
			content = new LinearLayout(context);
			content.setOrientation(LinearLayout.VERTICAL);
			content.setGravity(Gravity.CENTER);
			stateText = new TextView(context);
			stateText.setTextSize(14);
			stateText.setTextColor(0xFF666666);
			labelText = new TextView(context);
			labelText.setTextSize(12);
			labelText.setTextColor(0xFF999999);
			labelText.setVisibility(View.GONE);
			content.addView(stateText);
			content.addView(labelText);
			addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, size));
			setState(State.RESET);
		}

		void setLastUpdatedLabel(CharSequence label) {
			labelText.setText(TextUtils.isEmpty(label) ? "" : "最后更新: " + label);
			labelText.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
		}

		@Override
		public void setState(State state) {
			this.state = state;
			if (state != State.PULL_TO_REFRESH) {
				content.setAlpha(1f);
			}
			switch (state) {
			case RELEASE_TO_REFRESH:
				stateText.setText(isHeader ? "松开刷新" : "松开加载更多");
				break;
			case REFRESHING:
			case LOADING:
				stateText.setText(isHeader ? "正在刷新..." : "正在加载...");
				break;
			case NO_MORE_DATA:
				stateText.setText("没有更多数据了");
				break;
			default:
				stateText.setText(isHeader ? "下拉刷新" : "上拉加载更多");
				break;
			}
			if (collapsing) {
				boolean hidden = state == State.RESET || state == State.NONE;
				content.setVisibility(hidden ? View.GONE : View.VISIBLE);
			}
		}

		@Override
		public State getState() {
			return state;
		}

		@Override
		public int getContentSize() {
			return size;
		}

		@Override
		public void onPull(float scale) {
			content.setAlpha(Math.min(1f, 0.3f + scale));
		}
	}
}
