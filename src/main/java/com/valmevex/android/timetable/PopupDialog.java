/*
 * Thin AlertDialog subclass whose constructor passes only the context to AlertDialog.
 */
package com.valmevex.android.timetable;

import android.app.AlertDialog;
import android.content.Context;

public class PopupDialog extends AlertDialog {

	public PopupDialog( Context context, boolean dismiss ) {
		super(context);
	}
}
