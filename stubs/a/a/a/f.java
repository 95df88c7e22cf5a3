// Stand-in for the obfuscated swipe-to-dismiss list of a swipe-to-dismiss list library (a.a.a.f):
// the touch listener of a list's rows (or of the list). A horizontal swipe across half a row calls
// m.a(position) and shows the message bar (com.android.a.a_2) with the message and button text;
// the button calls r.a() (undo); the next swipe, a timeout of 5 s, b(), hide() or dismiss() call
// r.b() (final). a(true) pauses swiping, a(false) resumes it.
package a.a.a;

import android.app.Activity;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

import com.android.a.a_2;
import com.android.a.d;

public class f implements View.OnTouchListener {

	private static final long TIMEOUT = 5000;

	private final AbsListView list;
	private final m callback;
	private final int slop;
	private String message = "";
	private String button = "Undo";
	private boolean paused;
	private r pending;
	private a_2 bar;

	private View row;
	private int position = AbsListView.INVALID_POSITION;
	private float downX;
	private float downY;
	private boolean swiping;

	/** The bar's button: undoes the pending removal. */
	private final d undo = new d() {
		@Override
		public void onUndo(Parcelable token) {
			list.removeCallbacks(timeout);
			bar = null;
			if (pending != null) {
				r undone = pending;
				pending = null;
				undone.a();
			}
		}
	};

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			b();
		}
	};

	/** mode: SINGLE_UNDO, the one mode there is. */
	public f(AbsListView list, m callback, q mode) {
		this.list = list;
		this.callback = callback;
		slop = ViewConfiguration.get(list.getContext()).getScaledTouchSlop();
	}

	/** Set-up call; the rows (or the list) are given this listener by the caller. */
	public void a() {
	}

	/** Sets the message shown after a swipe. */
	public void a(String message) {
		this.message = message;
	}

	/** Sets the text of the bar's undo button. */
	public void b(String button) {
		this.button = button;
	}

	/** true pauses swiping, false resumes it. */
	public void a(boolean paused) {
		this.paused = paused;
	}

	/** Makes the pending removal final and hides the bar. */
	public void b() {
		list.removeCallbacks(timeout);
		if (bar != null) {
			bar.hide();
			bar = null;
		}
		if (pending != null) {
			r done = pending;
			pending = null;
			done.b();
		}
	}

	public void hide() {
		b();
	}

	public void dismiss() {
		b();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			row = null;
			swiping = false;
			if (paused) {
				return false;
			}
			if (view == list) {
				position = list.pointToPosition((int) event.getX(), (int) event.getY());
				row = position == AbsListView.INVALID_POSITION ? null : list.getChildAt(position - list.getFirstVisiblePosition());
			} else {
				row = view;
				position = list.getPositionForView(view);
			}
			downX = event.getRawX();
			downY = event.getRawY();
			return false;
		case MotionEvent.ACTION_MOVE:
			if (row == null || position == AbsListView.INVALID_POSITION) {
				return false;
			}
			float dx = event.getRawX() - downX;
			float dy = event.getRawY() - downY;
			if (!swiping && Math.abs(dx) > slop && Math.abs(dx) > 2 * Math.abs(dy)) {
				swiping = true;
				list.requestDisallowInterceptTouchEvent(true);
				// The row stops taking the touch as a press or a click.
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				row.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (swiping) {
				row.setTranslationX(dx);
				row.setAlpha(Math.max(0f, 1f - Math.abs(dx) / Math.max(1, row.getWidth())));
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!swiping) {
				row = null;
				return false;
			}
			swiping = false;
			row.setTranslationX(0);
			row.setAlpha(1f);
			boolean across = Math.abs(event.getRawX() - downX) > row.getWidth() / 2;
			row = null;
			if (event.getActionMasked() == MotionEvent.ACTION_UP && across) {
				remove(position);
			}
			return true;
		default:
			return false;
		}
	}

	private void remove(int position) {
		// SINGLE_UNDO: the previous removal becomes final before the next one.
		b();
		pending = callback.a(position);
		bar = a_2.show((Activity) list.getContext(), message, button, undo);
		list.postDelayed(timeout, TIMEOUT);
	}
}
