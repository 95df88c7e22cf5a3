/*
 * Its only action is plan.finish(), so the activity leaves through its normal finish path, with
 * the dialog and button index unused.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

/**
 * The "No" button of the action plan's save prompt: closes the plan without saving the zone texts.
 */
final class SaveDiscardListener implements DialogInterface.OnClickListener {

	final AsthmaActionPlan plan;

	SaveDiscardListener(AsthmaActionPlan plan) {
		this.plan = plan;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		plan.finish();
	}

}
