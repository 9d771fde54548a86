/*
 * Opens the system package installer on the file path given as the task's only parameter, and does
 * nothing when that file is absent.
 */
package com.pridebex.phoneandroid;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;

/**
 * Async task to hand the uploaded firmware file (params[0]) to the package installer
 */
public class UpdateAsyncTask extends AsyncTask<String, Void, Void> {

	private Context context;

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(String... params) {
		File file = new File(params[0]);
		if (file.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// context stays null until setContext is called, so that call must come before
			// execute; NEW_TASK lets a non-activity context start the installer.
			context.startActivity(intent);
		}
		return null;
	}
}
