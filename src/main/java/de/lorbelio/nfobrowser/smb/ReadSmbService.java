/*
 * Runs a NAS scan on the IntentService worker thread and reports it through one shared
 * notification. setVars has to be called before the service starts: it stores the activity, the
 * clean flag and the pending intent that onHandleIntent uses for toasts and for the notification
 * tap. onHandleIntent gives up when a scan is flagged as running or there is no WLAN. Otherwise it
 * builds the notification manager, channel and builder once, then runs ReadSmb.start while mRuning
 * is set. notify and beenden both lock on the class; beenden cancels everything and clears the
 * static state, so the next run rebuilds it.
 */
package de.lorbelio.nfobrowser.smb;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import de.lorbelio.nfobrowser.MainActivity;
import de.lorbelio.nfobrowser.ParentActivity;
import de.lorbelio.nfobrowser.R;
import de.lorbelio.nfobrowser.util.Util;

public class ReadSmbService extends IntentService {
	/**
	 * Static so isRuning can be asked without a service instance; it is true only while
	 * ReadSmb.start is executing.
	 */
	private static boolean mRuning;
	private static NotificationManager mNotificationManager;
	private static Activity mMeineActivity;
	private static NotificationCompat.Builder mNotifyBuilder;
	/**
	 * Every update uses this same id, so each call replaces the visible notification instead of
	 * adding a new one.
	 */
	static final int NotifyID = 1;
	private static PendingIntent pendingIntent;
	private static boolean mClean;
	private static String CHANNEL_ID = "nfoChannelIdX"; // The id of the channel.

	public ReadSmbService() {
		super("ReadSmbService");
	}
	public static boolean isRuning() {
		return mRuning;
	}

	/**
	 * The pending intent created here is attached to the builder only when the builder is first
	 * created, so this must run before the first onHandleIntent.
	 */
	public static void setVars(Activity meineAct, boolean clean) {
		mMeineActivity = meineAct;
		mClean = clean;
		pendingIntent = PendingIntent.getActivity(mMeineActivity, 0, new Intent(
				mMeineActivity, MainActivity.class), 0);
	}

	/**
	 * Does nothing while no builder exists, i.e. before the first run or after beenden. Example:
	 * notify("Filme", 12, true) shows "12 Filme" with an indeterminate bar and badge number 12.
	 * notify("fertig", 5, false) shows "fertig" with no bar, number 5, and the notification is
	 * dismissed when tapped. A count of 0 or less leaves the number unchanged.
	 */
	public static synchronized void notify(String was, int count, boolean withprogress) {
		if (mNotifyBuilder == null) {
			return;
		}
		if (!withprogress) {
			mNotifyBuilder.setAutoCancel(true);
		}
		if (count > 0) {
			// With max 0, passing true shows an indeterminate bar and passing false removes the
			// bar.
			mNotifyBuilder.setProgress(0, 0, withprogress);
			if (withprogress) {
				mNotifyBuilder.setContentText(count + " " + was);
			} else {
				mNotifyBuilder.setContentText(was);
			}
			mNotifyBuilder.setNumber(count);
		} else {
			mNotifyBuilder.setProgress(0, 0, withprogress);
			mNotifyBuilder.setContentText(was);
		}
		Notification mNotification = mNotifyBuilder.build();
		mNotificationManager.notify(NotifyID, mNotification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A flag left set by another run aborts this intent with a toast on the stored activity.
		if (mRuning) {
			Util.toastErrorLong(mMeineActivity, "Service already runs...Canceled!");
			return;
		}
		// Without WLAN the method returns before any notification is built or shown.
		if (!Util.hasWlan(this, true)) {
			System.out.println("No WLAN, No ScanService!");
			return;
		}
		// The channel and builder are created only while the manager is null, which holds on the
		// first run and again after beenden resets it.
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Notification channels exist only from API 26 on; on older versions the builder
			// ignores the channel id.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				CharSequence name = "nfochannelName";
				String Description = "nfoChannelDescription";
				int importance = NotificationManager.IMPORTANCE_LOW;
				NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
				mChannel.setDescription(Description);
				mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				mChannel.enableLights(true);
				mChannel.setLightColor(0xffcccccc);
				mChannel.enableVibration(false);
					mNotificationManager.createNotificationChannel(mChannel);
			}

			mNotifyBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
					.setContentTitle("Scan NAS").setContentText("Scan in Progress...")
					.setSmallIcon(R.drawable.ic_launcher_small);
			mNotifyBuilder.setContentIntent(pendingIntent);
		}
		// Count 0 with progress shows the "gestartet" text together with an indeterminate bar.
		notify("gestartet", 0, true);
		try {
			// The flag is set inside the try and cleared on both the normal path and the exception
			// path.
			mRuning = true;
			ReadSmb rs = new ReadSmb(this, mMeineActivity);
			rs.start(mMeineActivity, mClean, true);
			mRuning = false;
		} catch (Exception e) {
			mRuning = false;
			e.printStackTrace();
			// The failure notification has no bar and is set to auto-cancel; the toast sits in its
			// own try so an error while showing it cannot escape the handler.
			notify("Err in Scan Service: " + e, 0, false);
			try {
				Util.toastErrorLong(mMeineActivity, "Err in Scan Service: " + e);
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Only acts when a manager exists. Nulling the builder turns later notify calls into no-ops
	 * until onHandleIntent builds a new one.
	 */
	public static synchronized void beenden() {
		if (null != mNotificationManager) {
			mNotificationManager.cancelAll();
			mRuning = false;
			mNotificationManager = null;
			mNotifyBuilder = null;
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("ReadSmbService Destroyed.");
		// Clears the shared intent reference in ParentActivity once the service instance ends.
		ParentActivity.mServiceIntent=null;
	}
	@Override
	public boolean onUnbind(Intent intent) {
		System.out.println("ReadSmbService unbind.");
		return super.onUnbind(intent);
	}
}
