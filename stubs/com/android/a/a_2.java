// Stand-in for the obfuscated message bar of an undo/message bar library (com.android.a.a_2):
// a bar at the bottom of the activity's content view that shows a text and a button; the button
// hides the bar and calls the listener's onUndo. The com.android.undobar, com.android.undo and
// com.android.ui stand-ins are aliases onto this one bar, and a.a.a.f shows its undo bar with it.
package com.android.a;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class a_2 implements View.OnClickListener {

	/** The bar's style: the text of its button. */
	public static final String b = "Retry";

	private static final String TAG = "com.android.a.a_2";

	private final LinearLayout bar;
	private final d listener;

	private a_2(Activity activity, CharSequence message, CharSequence button, d listener) {
		this.listener = listener;
		bar = new LinearLayout(activity);
		bar.setTag(TAG);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(0xE0303030);
		int padding = (int) (8 * activity.getResources().getDisplayMetrics().density);
		bar.setPadding(2 * padding, padding, padding, padding);
		TextView text = new TextView(activity);
		text.setTextColor(Color.WHITE);
		text.setText(message);
		bar.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		Button action = new Button(activity);
		action.setText(button);
		action.setOnClickListener(this);
		bar.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/** Shows the message with a button of the given style; the button calls listener.onUndo(null). */
	public static a_2 a(Activity activity, CharSequence message, d listener, String style) {
		return show(activity, message, style, listener);
	}

	/** Shows a bar in place of any bar already shown in the activity. */
	public static a_2 show(Activity activity, CharSequence message, CharSequence button, d listener) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		View old = content.findViewWithTag(TAG);
		if (old != null) {
			content.removeView(old);
		}
		a_2 shown = new a_2(activity, message, button, listener);
		content.addView(shown.bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		return shown;
	}

	public void hide() {
		ViewGroup parent = (ViewGroup) bar.getParent();
		if (parent != null) {
			parent.removeView(bar);
		}
	}

	@Override
	public void onClick(View view) {
		hide();
		listener.onUndo(null);
	}
}
