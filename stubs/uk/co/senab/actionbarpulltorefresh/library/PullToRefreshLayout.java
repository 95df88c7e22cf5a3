// Stand-in for the ActionBar-PullToRefresh library's layout
// (uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout): a FrameLayout for layout XML
// around a refreshable view. A downward drag that starts while that view is at its top, pulled
// 64 dp, sets the attacher refreshing and calls onRefreshStarted(view); while refreshing a bar is
// drawn along the top, until the attacher's c() / setRefreshing(false).
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.Map;

public class PullToRefreshLayout extends FrameLayout {

	private PullToRefreshAttacher attacher;
	private j listener;
	private final int slop;
	private final float distance;
	private View target;
	private j targetListener;
	private float downX;
	private float downY;

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
		distance = 64 * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * setPullToRefreshAttacher: binds the layout to the attacher. A pull calls the listener that the
	 * pulled view was added to the attacher with, or this listener when no added view is inside.
	 */
	public void a(PullToRefreshAttacher attacher, j listener) {
		this.attacher = attacher;
		this.listener = listener;
		attacher.layouts.add(this);
	}

	public void setPullToRefreshAttacher(PullToRefreshAttacher attacher, j listener) {
		a(attacher, listener);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (attacher == null || !attacher.enabled || attacher.refreshing) {
			target = null;
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			findTarget();
			if (target != null && target.canScrollVertically(-1)) {
				target = null;
			}
			downX = event.getX();
			downY = event.getY();
			return false;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - downY;
			return target != null && dy > slop && dy > Math.abs(event.getX() - downX);
		default:
			target = null;
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (target == null) {
			return false;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			if (event.getY() - downY >= distance && attacher.enabled && !attacher.refreshing) {
				View pulled = target;
				target = null;
				attacher.setRefreshing(true);
				targetListener.onRefreshStarted(pulled);
			}
		} else if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
			target = null;
		}
		return true;
	}

	private void findTarget() {
		target = null;
		for (Map.Entry<View, j> entry : attacher.views.entrySet()) {
			for (View view = entry.getKey(); view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
				if (view == this) {
					target = entry.getKey();
					targetListener = entry.getValue();
					return;
				}
			}
		}
		if (getChildCount() > 0) {
			target = getChildAt(0);
			targetListener = listener;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The refreshing bar is drawn along the top of this layout, unlike the library, which
		// shows its progress in a header over the action bar.
		if (attacher != null && attacher.refreshing) {
			canvas.save();
			canvas.clipRect(0, 0, getWidth(), 4 * getResources().getDisplayMetrics().density);
			canvas.drawColor(Color.rgb(0x33, 0xB5, 0xE5));
			canvas.restore();
		}
	}
}
