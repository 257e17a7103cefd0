/*
 * Cancels the notification with id UTILS.WARNING_NOTIFICATION_ID after showing a short "Done"
 * toast. It also sets up a LocalBroadcastManager that sendResult uses to post a local update
 * broadcast.
 */
package com.zenlemex.app2;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.zenlemex.app.constances.UTILS;

/**
 * Dismisses the notification when its yes button is tapped.
 */
public class NotificationYesButtonListener extends BroadcastReceiver {

	private LocalBroadcastManager broadcaster;

	@Override
	public void onReceive(Context context, Intent intent) {
		Toast.makeText(context, "Done", Toast.LENGTH_SHORT).show();

		broadcaster = LocalBroadcastManager.getInstance(context);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(UTILS.WARNING_NOTIFICATION_ID);

	}

	/**
	 * broadcaster is set in onReceive, so this works only after onReceive has run on the same
	 * instance. A null message sends the intent without the extra.
	 */
	private void sendResult(String message) {
		Intent intent = new Intent("com.zenlemex.app.ui.update");

		if (message != null)
			intent.putExtra("com.zenlemex.app.ui.message", message);

		broadcaster.sendBroadcast(intent);
	}

}
