/*
 * Sends local broadcasts that carry scan status or log lines to receivers inside the same app
 * process. Both methods build an Intent with the same action and the default category.
 * broadcastIntentWithState carries the caller's integer state. notifyProgress fixes the status
 * extra to -1 and adds the log line, so receivers can tell the two kinds apart unless a caller
 * also passes -1 as a state. The nested Constants class holds the action and extra keys that
 * receivers must match.
 */
package de.lorbelio.nfobrowser.smb;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class ReadSmbBroadcastNotifier {

	private LocalBroadcastManager mBroadcaster;

	public ReadSmbBroadcastNotifier(Context context) {
		// LocalBroadcastManager delivers only to receivers registered in this process, and only
		// through the same manager instance.
		mBroadcaster = LocalBroadcastManager.getInstance(context);
	}

	public void broadcastIntentWithState(int state) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Constants.BROADCAST_ACTION);
		broadcastIntent.putExtra(Constants.EXTENDED_DATA_STATUS, state);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mBroadcaster.sendBroadcast(broadcastIntent);
	}

	public void notifyProgress(String logLine) {
		Intent localIntent = new Intent();
		localIntent.setAction(Constants.BROADCAST_ACTION);
		// -1 marks a log-only broadcast; the actual text travels under EXTENDED_STATUS_LOG.
		localIntent.putExtra(Constants.EXTENDED_DATA_STATUS, -1);
		localIntent.putExtra(Constants.EXTENDED_STATUS_LOG, logLine);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mBroadcaster.sendBroadcast(localIntent);
	}

	final public class Constants {
		// Defines a custom Intent action
		public static final String BROADCAST_ACTION = "de.lorbelio.nfobrowser.smb.BROADCAST";

		// Defines the key for the status "extra" in an Intent
		public static final String EXTENDED_DATA_STATUS = "de.lorbelio.nfobrowser.smb.STATUS";
		public static final String EXTENDED_STATUS_LOG = "de.lorbelio.nfobrowser.smb.LOG";
	}
}
