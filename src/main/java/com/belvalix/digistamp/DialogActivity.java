/*
 * Displays a server-sent notice: the activity sets no layout of its own, so the dialog built from
 * its intent extras is all the user sees.
 */
package com.belvalix.digistamp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows a push message (extras title and message) as a dialog; OK closes it.
 */
public class DialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final DialogActivity activity = this;
		new AlertDialog.Builder(this)
			.setTitle(getIntent().getStringExtra("title"))
			.setMessage(getIntent().getStringExtra("message"))
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Finishing here removes the otherwise empty activity along with the dialog.
					activity.finish();
				}
			})
			.show();
	}
}
