/*
 * ListView with a pull-down header and a pull-up footer. The constructor adds both views.
 * dispatchTouchEvent turns finger movement into header height or footer padding, and on release
 * starts a refresh or a load past their thresholds. pullRefreshing and pullLoading keep a callback
 * from firing again until the owner calls stopRefresh or stopLoadMore, which also reset the views.
 */
package com.veldelor.xview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldelor.yiquatutor.R;

/**
 * 下拉刷新、上拉加载更多的ListView（一个头部视图，一个底部视图）
 */
public class XListView extends ListView {

	/**
	 * Finger travel is divided by 1.8; a 90 px drag changes the header by 50 px.
	 */
	private static final float OFFSET_RADIO = 1.8f;		// 拖动距离与视图变化的比例
	private static final int PULL_LOAD_MORE_DELTA = 50;	// 上拉超过此距离（px）松开后加载更多

	private View headerView, headerArrow, headerProgress, footerView, footerContent, footerProgress;
	private TextView headerHint, headerTime, footerHint;
	private int headerHeight;					// 头部内容高度
	private int headerVisible;					// 头部当前可见高度
	private int footerPull;						// 底部当前上拉距离
	private boolean enablePullLoad, pullRefreshing, pullLoading;
	/**
	 * -1 means no gesture is being tracked.
	 */
	private float lastY = -1;
	private IXListViewListener listener;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerView = inflate(context, R.layout.xlistview_header, null);
		View headerContent = headerView.findViewById(R.id.xlistview_header_content);
		// Content height in px as declared in the layout; it is both the refresh threshold and the
		// header's resting height while refreshing.
		headerHeight = headerContent.getLayoutParams().height;
		headerArrow = headerView.findViewById(R.id.xlistview_header_arrow);
		headerProgress = headerView.findViewById(R.id.xlistview_header_progressbar);
		headerHint = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) headerView.findViewById(R.id.xlistview_header_time);
		// The header starts collapsed to zero height.
		setHeaderVisible(0);
		addHeaderView(headerView, null, false);

		footerView = inflate(context, R.layout.xlistview_footer, null);
		footerContent = footerView.findViewById(R.id.xlistview_footer_content);
		footerProgress = footerView.findViewById(R.id.xlistview_footer_progressbar);
		footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		footerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (enablePullLoad) {
					startLoadMore();
				}
			}
		});
		addFooterView(footerView, null, false);
	}

	/** 是否启用上拉加载更多 */
	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		// Hiding the content leaves the footer view in the list, but with nothing shown in it.
		footerContent.setVisibility(enable ? VISIBLE : GONE);
		setFooterState(false);
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	/** 停止刷新 */
	public void stopRefresh() {
		// Does nothing unless a refresh is in progress; otherwise it collapses the header.
		if (pullRefreshing) {
			pullRefreshing = false;
			setHeaderVisible(0);
		}
	}

	/** 停止加载更多 */
	public void stopLoadMore() {
		if (pullLoading) {
			pullLoading = false;
			setFooterState(false);
		}
	}

	/** 设置上次刷新时间 */
	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	private void setHeaderVisible(int height) {
		// Clamped at 0, so pulling back up past closed cannot give a negative height.
		headerVisible = Math.max(0, height);
		headerView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, headerVisible));
		headerArrow.setVisibility(pullRefreshing ? GONE : VISIBLE);
		headerProgress.setVisibility(pullRefreshing ? VISIBLE : GONE);
		// Loading text while refreshing, "ready" once past the content height (for example 75 >
		// 60), otherwise the normal text.
		headerHint.setText(pullRefreshing ? R.string.xlistview_header_hint_loading
				: headerVisible > headerHeight ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
	}

	private void setFooterPull(int pull) {
		footerPull = Math.max(0, pull);
		// The pull distance shows as bottom padding, which lifts the footer content.
		footerView.setPadding(0, 0, 0, footerPull);
		if (enablePullLoad && !pullLoading) {
			// The hint is left alone while loading; a pull of 60 > 50 shows "ready".
			footerHint.setText(footerPull > PULL_LOAD_MORE_DELTA ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
		}
	}

	private void setFooterState(boolean loading) {
		footerProgress.setVisibility(loading ? VISIBLE : GONE);
		footerHint.setVisibility(loading ? GONE : VISIBLE);
		footerHint.setText(R.string.xlistview_footer_hint_normal);
	}

	private void startLoadMore() {
		// The guard stops taps and pulls from calling onLoadMore twice before stopLoadMore.
		if (!pullLoading) {
			pullLoading = true;
			setFooterState(true);
			if (listener != null) {
				listener.onLoadMore();
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Raw screen Y, so the deltas do not depend on where the list or header has moved.
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A move without a recorded down starts tracking from this point.
			if (lastY == -1) {
				lastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// At the top, with the header open or the finger moving down, the drag resizes the
			// header (+18 px → +10 px). Otherwise, at the bottom with the footer pulled or the
			// finger moving up, it grows the footer padding.
			if (getFirstVisiblePosition() == 0 && (headerVisible > 0 || deltaY > 0)) {
				// 在顶部，下拉头部
				setHeaderVisible(headerVisible + (int) (deltaY / OFFSET_RADIO));
				// Keeps the list pinned to its first row while the header grows.
				setSelection(0);
			} else if (getLastVisiblePosition() == getCount() - 1 && (footerPull > 0 || deltaY < 0)) {
				// 在底部，上拉底部
				setFooterPull(footerPull - (int) (deltaY / OFFSET_RADIO));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			if (headerVisible > 0) {
				// Releasing past the content height starts a refresh once; a release while already
				// refreshing does not call onRefresh again.
				if (headerVisible > headerHeight && !pullRefreshing) {
					pullRefreshing = true;
					if (listener != null) {
						listener.onRefresh();
					}
				}
				// The header snaps to its full content height while refreshing, otherwise it
				// closes.
				setHeaderVisible(pullRefreshing ? headerHeight : 0);
			}
			if (footerPull > 0) {
				// A footer pull of more than 50 px starts loading, and only when load-more is
				// enabled; the padding resets either way.
				if (enablePullLoad && footerPull > PULL_LOAD_MORE_DELTA) {
					startLoadMore();
				}
				setFooterPull(0);
			}
			break;
		}
		// Every event still reaches ListView, so scrolling and item clicks keep working during
		// pulls.
		return super.dispatchTouchEvent(ev);
	}

	/** 下拉刷新、加载更多的回调 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
