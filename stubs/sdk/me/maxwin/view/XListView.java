/*
 * Stand-in for XListView (me.maxwin.view.XListView), a pull-to-refresh list library that no
 * registry here serves, written from the app's caller (AlarmListActivity). It is a ListView with:
 * - a header row at the top ("下拉刷新" and the last refresh time): tapping it, or pulling the list
 *   down past the header while at the top and letting go, asks the listener to refresh;
 * - a footer row ("查看更多") shown while pull-load is enabled: tapping it, or pulling the list up
 *   at its end and letting go, asks the listener to load more.
 * The header and footer are list rows, but the positions handed to an OnItemClickListener count
 * from the first data row (0 is the adapter's first item), as the caller indexes its data.
 */
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class XListView extends ListView {

	private static final String HINT_PULL = "下拉刷新";
	private static final String HINT_RELEASE = "松开刷新数据";
	private static final String HINT_REFRESHING = "正在刷新...";
	private static final String HINT_MORE = "查看更多";
	private static final String HINT_RELEASE_MORE = "松开载入更多";
	private static final String HINT_LOADING = "正在加载...";

	/** The listener a list asks to refresh and to load more. */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener listener;
	private OnItemClickListener itemClickListener;

	private LinearLayout header;
	private TextView headerHint;
	private TextView headerTime;
	private LinearLayout footer;
	private TextView footerHint;

	private boolean pullLoadEnable;
	private boolean refreshing;
	private boolean loadingMore;

	private float lastY = -1;
	private float pulledDown;
	private float pulledUp;
	private int pullThreshold;
	private int basePadding;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		pullThreshold = dp(60);
		basePadding = dp(8);

		header = new LinearLayout(context);
		header.setOrientation(LinearLayout.VERTICAL);
		header.setGravity(Gravity.CENTER);
		header.setPadding(0, basePadding, 0, basePadding);
		headerHint = text(context, HINT_PULL, 14);
		headerTime = text(context, "", 12);
		headerTime.setVisibility(View.GONE);
		header.addView(headerHint);
		header.addView(headerTime);
		addHeaderView(header, null, true);

		footer = new LinearLayout(context);
		footer.setGravity(Gravity.CENTER);
		footerHint = text(context, HINT_MORE, 14);
		footerHint.setPadding(0, basePadding, 0, basePadding);
		footerHint.setVisibility(View.GONE);
		footer.addView(footerHint);
		addFooterView(footer, null, true);

		super.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (view == header) {
					startRefresh();
				} else if (view == footer) {
					startLoadMore();
				} else if (itemClickListener != null) {
					itemClickListener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
				}
			}
		});
	}

	private TextView text(Context context, String s, int sp) {
		TextView t = new TextView(context);
		t.setText(s);
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		t.setGravity(Gravity.CENTER);
		return t;
	}

	private int dp(int v) {
		return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
	}

	// ---- what the app calls ----

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	/** Shows the "load more" footer, or hides it. */
	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		if (!enable) {
			loadingMore = false;
		}
		footerHint.setText(loadingMore ? HINT_LOADING : HINT_MORE);
		footerHint.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/** Ends a refresh: the header goes back to its resting text. */
	public void stopRefresh() {
		refreshing = false;
		headerHint.setText(HINT_PULL);
	}

	/** Ends a load: the footer goes back to its resting text. */
	public void stopLoadMore() {
		loadingMore = false;
		footerHint.setText(HINT_MORE);
	}

	/** Shows when the list was last refreshed, under the header's hint. */
	public void setRefreshTime(String time) {
		headerTime.setText("上次更新时间：" + time);
		headerTime.setVisibility(View.VISIBLE);
	}

	/** Item clicks on data rows; the position counts from the first data row. */
	@Override
	public void setOnItemClickListener(OnItemClickListener l) {
		itemClickListener = l;
	}

	// ---- refresh and load ----

	private void startRefresh() {
		if (refreshing) {
			return;
		}
		refreshing = true;
		headerHint.setText(HINT_REFRESHING);
		if (listener != null) {
			listener.onRefresh();
		}
	}

	private void startLoadMore() {
		if (!pullLoadEnable || loadingMore) {
			return;
		}
		loadingMore = true;
		footerHint.setText(HINT_LOADING);
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	private boolean atTop() {
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	private boolean atEnd() {
		return getLastVisiblePosition() >= getCount() - 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			pulledDown = 0;
			pulledUp = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastY < 0) {
				lastY = ev.getRawY();
			}
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			if (!refreshing && atTop() && (dy > 0 || pulledDown > 0)) {
				pulledDown = Math.max(0, pulledDown + dy);
				header.setPadding(0, basePadding + (int) (pulledDown / 2), 0, basePadding);
				headerHint.setText(pulledDown > pullThreshold ? HINT_RELEASE : HINT_PULL);
			} else if (pullLoadEnable && !loadingMore && atEnd() && (dy < 0 || pulledUp > 0)) {
				pulledUp = Math.max(0, pulledUp - dy);
				footerHint.setText(pulledUp > pullThreshold ? HINT_RELEASE_MORE : HINT_MORE);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			header.setPadding(0, basePadding, 0, basePadding);
			boolean release = ev.getActionMasked() == MotionEvent.ACTION_UP;
			if (pulledDown > 0) {
				headerHint.setText(refreshing ? HINT_REFRESHING : HINT_PULL);
				if (release && pulledDown > pullThreshold) {
					startRefresh();
				}
			} else if (pulledUp > 0) {
				footerHint.setText(loadingMore ? HINT_LOADING : HINT_MORE);
				if (release && pulledUp > pullThreshold) {
					startLoadMore();
				}
			}
			pulledDown = 0;
			pulledUp = 0;
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}
}
