/*
 * Adds nothing to its parent; the inherited click dismisses dialog 3.
 */
package com.galsadex.cyclosmart;

import android.app.Dialog;

/**
 * OK on dialog 3 closes it.
 */
class FailPairListener extends CannotDetectListener {
	FailPairListener(MainActivity activity, Dialog dialog) {
		super(activity, dialog);
	}
}
