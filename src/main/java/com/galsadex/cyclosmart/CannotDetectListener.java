/*
 * Base click listener for the app's dialogs: it keeps the activity and the dialog for subclasses
 * and dismisses the dialog on click.
 */
package com.galsadex.cyclosmart;

import android.app.Dialog;
import android.view.View;

/**
 * OK on dialog 2 closes it. The other dialog buttons extend this one and dismiss too.
 */
class CannotDetectListener implements View.OnClickListener {
	final MainActivity activity;
	final Dialog dialog;
	
	CannotDetectListener(MainActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
