/*
 * Dialog button listener that, for whichever button is pressed, asks the held AsthmaActionPlan to
 * save and finish; the which argument is ignored.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

/**
 * Listener for processing CLICK events of buttons.
 */
final class AsthmaPlanClickListener implements DialogInterface.OnClickListener {

	final AsthmaActionPlan plan;

	AsthmaPlanClickListener(AsthmaActionPlan plan) {
		this.plan = plan;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		plan.saveAndFinish();
	}

}
