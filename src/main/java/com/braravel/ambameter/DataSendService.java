/*
 * Runs as an unbound background service that holds a partial wake lock and a TcpConnection. A
 * PeriodicDataSendTask is posted on a Handler and drives syncData, which either pushes pending
 * records from DatabaseHelper over the socket or rebuilds the connection. The service also builds
 * driver alert notifications that open NotifyDialogActivity with the message, and writes status
 * strings into static fields of HomeActivity and UserLocationActivity. onDestroy cancels the
 * pending poll, disconnects, releases the wake lock and then starts the service again.
 */
package com.braravel.ambameter;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.braravel.ambameter.dialog.NotifyDialogActivity;
import com.braravel.ambameter.support.DatabaseHelper;
import com.braravel.ambameter.support.TcpConnection;

import java.util.Calendar;

/**
 * A Service that polls data from the Databases and sends it over to the server.
 */
public class DataSendService extends Service {

	private DatabaseHelper deviceSender;
	private TcpConnection dbSync;

	/**
	 * Every notification is posted under this one id, so each new alert replaces the one before
	 * it.
	 */
	private int notificationId = 1;

	Handler handler;
	private Runnable pollRunnable;
	/**
	 * The first poll waits this 15000 ms; syncData then rewrites it to 2000 or 5000.
	 */
	long pollDelay = 15000;
	long retryDelay = 15000;
	private AlertDialog.Builder dialogBuilder;

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means the service can only be started, never bound.
		return null;
	}

	PowerManager.WakeLock wakeLock;

	@Override
	public void onCreate() {
		super.onCreate();

		PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
	    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My wakelook");
		// Held while the service lives, so the CPU keeps polling with the screen off; onDestroy
		// releases it.
		wakeLock.acquire();
		Log.d("Wake Lock ON","success");
		
		
		dbSync = new TcpConnection(getApplicationContext(),this);
		dbSync.connect();
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setCancelable(false);
		deviceSender=new DatabaseHelper(getApplicationContext());
		
		handler=new Handler();
		pollRunnable=new PeriodicDataSendTask(this);
		// Nothing is sent until this first delayed run of pollRunnable.
		handler.postDelayed(pollRunnable,pollDelay);

	}

	
	/**
	 * Synchronized, so two calls on this service never overlap. With a network and an open socket
	 * it sends the four record kinds and sets pollDelay to 2000 ms. With a closed socket it
	 * replaces dbSync with a fresh connection and sets 5000 ms. With no network it disconnects and
	 * leaves pollDelay unchanged.
	 */
	public synchronized void syncData(){
		ConnectivityManager cm =
		        (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Any non-null active network counts as connected; NetworkInfo.isConnected() is not
		// consulted.
		boolean isConnected = activeNetwork != null;
		
		
		if(isConnected){
			if(!dbSync.socket.isClosed()){
					// Records go out in a fixed order: panic, error log, trip, then status.
					deviceSender.sendPanicAlert(dbSync);
		    		deviceSender.sendErrorLog(dbSync);
		    		deviceSender.sendTaxiData(dbSync);
		    		deviceSender.sendVehicleStatus(dbSync);
		    		pollDelay=2000;
			} else {
    			
    			pollDelay=5000;
    			// The closed connection object is dropped, and connect() is called on its
    			// replacement.
    			dbSync= new TcpConnection(getApplicationContext(),this);
    			dbSync.connect();
    		}	
		}else{
			dbSync.disconnect();
		}
		
	}
	
	public void postNotification(Notification notification){
		NotificationManager notificationManager = 
		  (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, notification);
	}
	
	public void alertDriver(String msg){
		Notification notice= buildNotification(createAlertIntent(msg),msg);
		postNotification(notice);
	}
	
	/**
	 * Only the static field is written; no view is refreshed here.
	 */
	public void setHomeMessage(String msg){
		HomeActivity.announcementText = msg;
	}
	
	public void setUserLocationMessage(String msg){
		UserLocationActivity.statusText = msg;
	}
	
	public PendingIntent createAlertIntent(String alertMessage) {
		 
		  //Create a bundle to pass the Alert Message.
		  Bundle b = new Bundle();
		  b.putString("NotifyMsg", alertMessage);
		  //Create an intent to show an notifyDialog
		  Intent mIntent = new Intent(DataSendService.this.getApplicationContext(), NotifyDialogActivity.class);
		  //Pass the bundled message to the notifyDialog
		  mIntent.putExtras(b);
		  // NEW_TASK is required because the activity is started from a non-activity context. With
		  // request code 0 and FLAG_UPDATE_CURRENT, each alert rewrites the extras of the shared
		  // pending intent. An older notification therefore opens with the newest message.
		  mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 
		  //Return a pending intent to respond when a notification is picked
		  return PendingIntent.getActivity(DataSendService.this.getApplicationContext(), 
		    0, mIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		}
	
	public Notification buildNotification(PendingIntent intent,String alertMessage) {
		  //Build a new notification
		  NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());
		  // Android vibration pattern in ms: no initial delay, vibrate 200, pause 800, vibrate
		  // 200.
		  long[] vibratePattern = {0, 200, 800, 200};
		  //Configure the notification attributes	  
		  NotificationCompat.BigTextStyle notificationStyle = createBigTextStyle(alertMessage);
		  // The shown timestamp is now plus 60060 ms, and auto-cancel removes the notification
		  // once it is tapped.
		  return mBuilder
		      .setSmallIcon(R.drawable.logo)
		      .setContentTitle("Hi")
		      .setAutoCancel(true)
		      .setContentIntent(intent)
		      .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
		        R.drawable.logo))
		      .setWhen(Calendar.getInstance().getTimeInMillis()+60000+60)
		      .setVibrate(vibratePattern)
		      .setStyle(notificationStyle)
		      .build();
		}
	
	public NotificationCompat.BigTextStyle createBigTextStyle(String msg){
			  
	  NotificationCompat.BigTextStyle style= new NotificationCompat.BigTextStyle();
	  style.setBigContentTitle("Driver Alert");
	  style.bigText(msg);
	  return style;

	}
	
	
	@Override
	public void onDestroy() {
		// Only a still-pending run of pollRunnable is cancelled.
		handler.removeCallbacks(pollRunnable);
		dbSync.disconnect();
		if (wakeLock != null) {
		    wakeLock.release();
		    Log.d("Wake Lock OFF","success");
		}
		Intent restartService = new Intent(getApplicationContext(),
				DataSendService.class);
		// Starting itself again means a stop request ends in a new onCreate, with a new connection
		// and a new wake lock.
		startService(restartService);
	}
}
