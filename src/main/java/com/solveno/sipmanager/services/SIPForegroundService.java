/*
 * Keeps the process in the foreground with an ongoing notification that opens MainActivity when
 * tapped. Each start command rebuilds the notification and promotes the service with a fixed
 * notification id. It then replaces any earlier scheduler with a new single-thread one that runs a
 * task every 30 seconds; the task only writes a log line. START_STICKY asks the system to recreate
 * the service after it is killed.
 */
package com.solveno.sipmanager.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.solveno.addabaji.MainActivity;
import com.solveno.addabaji.R;
import com.solveno.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SIPForegroundService extends Service {
	
	private ScheduledExecutorService registerThreadScheduledExecutor = null;
	private final static String TAG = "SIPFrgndService__log";
	
	public SIPForegroundService() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Log.i(TAG, "Received Start Foreground Intent ");
		
		Intent notificationIntent = new Intent(this, MainActivity.class);
		// These flags bring an existing MainActivity to the top instead of stacking a new one. The
		// extras let the activity tell that it was opened from this notification.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		String extra = "ForBackgroundService";
		
		notificationIntent.putExtra("MAIN_ACTIVITY_ACTION","MAIN_ACTIVITY_FROM_NOTIFICATION");
		notificationIntent.putExtra("MAIN_ACTIVITY_EXTRA",extra);
		
		// The request code is the current time truncated to int, so successive starts normally get
		// distinct PendingIntents.
		PendingIntent contentIntent = PendingIntent.getActivity(this,
				(int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setAutoCancel(true);
		mBuilder.setDefaults(Notification.DEFAULT_ALL);
		mBuilder.setSmallIcon(R.mipmap.ic_launcher);
		mBuilder.setContentIntent(contentIntent);
		mBuilder.setContentTitle("Keeping Alive");
		mBuilder.setContentText("Listening for others to find you");
		mBuilder.setOngoing(true);
		mBuilder.setPriority(Notification.PRIORITY_MAX);
		
		Notification notification = mBuilder.build();
		
		// Because the id is fixed, repeated starts update the same notification instead of adding
		// another.
		startForeground(1103, notification);
		
			
		// Shutting down the previous scheduler first keeps repeated start commands from stacking
		// periodic tasks.
		if(registerThreadScheduledExecutor!=null){
			registerThreadScheduledExecutor.shutdown();
		}
		
		registerThreadScheduledExecutor = Executors
				.newSingleThreadScheduledExecutor();
		
		Runnable periodicalRegisterRunnable = new Runnable() {
			
			@Override
			public void run() {
				Log.d(TAG, "Periodioc function ......");
			}
		};
		
		registerThreadScheduledExecutor.scheduleAtFixedRate(
				periodicalRegisterRunnable, 0, 30, TimeUnit.SECONDS);

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		Log.i(TAG, "In onDestroy");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Used only in case of bound services.
		return null;
	}

}
