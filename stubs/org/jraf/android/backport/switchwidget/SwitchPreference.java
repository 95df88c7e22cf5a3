// Stand-in for the switch backport's SwitchPreference (org.jraf.android.backport.switchwidget,
// served only as an apklib): the platform's SwitchPreference under the backport's name.
package org.jraf.android.backport.switchwidget;

import android.content.Context;

public class SwitchPreference extends android.preference.SwitchPreference {

	/**
	 * Only this constructor exists, so preference XML cannot inflate this stub, unlike the
	 * backport's class.
	 */
	public SwitchPreference(Context context) {
		super(context);
	}
}
