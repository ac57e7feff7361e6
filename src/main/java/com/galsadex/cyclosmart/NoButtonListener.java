/*
 * Dismisses through the parent, then finishes MainActivity.
 */
package com.galsadex.cyclosmart;

import android.app.Dialog;
import android.view.View;

/**
 * No on dialog 1 closes the dialog and the app.
 */
class NoButtonListener extends CannotDetectListener {
	NoButtonListener(MainActivity activity, Dialog dialog) {
		super(activity, dialog);
	}
	
	@Override
	public void onClick(View v) {
		// Dismissed before finish so the dialog does not outlive the activity.
		super.onClick(v);
		activity.finish();
	}
}
