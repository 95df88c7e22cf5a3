// Stand-in for the ActionBar-PullToRefresh library's attacher
// (uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher), under its plain and obfuscated
// names: it keeps the refreshable views with their listeners, the enabled flag and the refreshing
// state, which the PullToRefreshLayouts bound to it show and start.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PullToRefreshAttacher {

	/** The refresh listener under its plain name. */
	public interface OnRefreshListener extends j {
	}

	final Map<View, j> views = new LinkedHashMap<View, j>();
	final List<PullToRefreshLayout> layouts = new ArrayList<PullToRefreshLayout>();
	boolean enabled = true;
	boolean refreshing;

	/** get: an attacher for the activity. */
	public static PullToRefreshAttacher a(Activity activity) {
		// The activity is ignored and nothing is added to its window, unlike the library, which
		// puts its progress header over the action bar.
		return new PullToRefreshAttacher();
	}

	public static PullToRefreshAttacher get(Activity activity) {
		return a(activity);
	}

	/** addRefreshableView: pulling the view down calls listener.onRefreshStarted(view). */
	public void a(View view, j listener) {
		// The view is only stored and gets no touch handling of its own here; pulls are seen only
		// by a bound PullToRefreshLayout around it.
		views.put(view, listener);
	}

	public void addRefreshableView(View view, j listener) {
		a(view, listener);
	}

	/** Enables or disables pulling. */
	public void a(boolean enabled) {
		this.enabled = enabled;
	}

	/** Shows the refreshing state. */
	public void b() {
		setRefreshing(true);
	}

	/** Refresh complete: ends the refreshing state. */
	public void c() {
		setRefreshing(false);
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		for (PullToRefreshLayout layout : layouts) {
			layout.invalidate();
		}
	}
}
