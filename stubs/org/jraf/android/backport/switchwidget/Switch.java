// Stand-in for the switch backport's Switch (org.jraf.android.backport.switchwidget, served only as
// an apklib): the platform's Switch under the backport's name, for layouts that name it.
package org.jraf.android.backport.switchwidget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * This extends the platform Switch, so it needs API level 14, unlike the backport, which also runs
 * on older Android.
 */
public class Switch extends android.widget.Switch {

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
