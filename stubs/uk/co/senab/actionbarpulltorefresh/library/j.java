// Stand-in for the obfuscated refresh listener of the ActionBar-PullToRefresh library
// (uk.co.senab.actionbarpulltorefresh.library.j): called when a list is pulled down.
package uk.co.senab.actionbarpulltorefresh.library;

import android.view.View;

public interface j {

	void onRefreshStarted(View view);
}
