package dk.torrodex.android.babymonitor.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.activities.AudioMonitor;

/**
 * Service that shows an ongoing notification while running and stops itself once mRunning turns
 * false.
 */
public class NotifyingService extends Service {
	private static final String TAG = NotifyingService.class.getSimpleName();
	private NotificationManager mNM;
	/**
	 * A layout id serves as the notification id because it is a unique number; onDestroy cancels
	 * with the same id.
	 */
	private static int MOOD_NOTIFICATIONS = R.layout.audiomonitor;
	private volatile boolean mRunning = true;

	public boolean isRunning() {
		return mRunning;
	}

	public void setRunning(boolean mRunning) {
		this.mRunning = mRunning;
	}

	private Runnable mTask = new Runnable() {
		public void run() {
			showNotification(R.drawable.icon, R.string.app_name);
			// Polls every 250 ms; mRunning is volatile, so onDestroy's write is seen at the next
			// check.
			while (mRunning) {
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					Log.e(NotifyingService.class.getSimpleName(),
							"Could not sleep", e);
				}
			}
			// Done with our work... stop the service!
			NotifyingService.this.stopSelf();
		}
	};

	@Override
	public void onCreate() {
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Reset before starting the thread so a recreated service keeps polling.
		mRunning = true;
		Thread thr = new Thread(null, mTask, "NotifyingService");
		thr.start();
		Log.e(TAG, "Start service");
	}

	@Override
	public void onDestroy() {
		// Cancel the notification.
		mNM.cancel(MOOD_NOTIFICATIONS);

		// Ends the polling loop; the thread then calls stopSelf.
		mRunning = false;
		Log.e(TAG, "Stop service");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private void showNotification(int controlID, int textID) {
		// The result is discarded, and controlID and textID do not affect the notification.
		getText(textID);
		// The PendingIntent to launch our activity if the user selects
		// this notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, AudioMonitor.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_CANCEL_CURRENT);

		// Set the info for the views that show in the notification panel.
		Notification notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setTicker(getText(R.string.notify_message_started))
				.setWhen(System.currentTimeMillis())
				.setContentTitle(getText(R.string.notify_message_running_headline))
				.setContentText(getText(R.string.notify_message_running_text))
				.setContentIntent(contentIntent).build();
		// Ongoing flag keeps the notification from being cleared by the user while monitoring
		// runs.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		// Send the notification.
		// We use a layout id because it is a unique number. We use it later to
		// cancel.
		mNM.notify(MOOD_NOTIFICATIONS, notification);
	}

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			// Passes all calls to the default Binder behaviour; no custom transactions are
			// handled.
			return super.onTransact(code, data, reply, flags);
		}
	};
}
