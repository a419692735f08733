/*
 * Each time a broadcast arrives, starts BackgroundService under a wake lock if it is not running.
 * If it is already running, asks it to run its periodic connection to the server instead.
 */
package com.solveno.sipmanager.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.solveno.boomtalk.BackgroundService;
import com.solveno.sipmanager.SIPGeneralFunctions;
import com.solveno.util.Log;

public class BootBroadcastReceiver extends WakefulBroadcastReceiver {
	
	private String TAG = "BootBrdcstRecver__Log";
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	Log.d(TAG, "enter onReceive");
    	
    	// This instance is created only to supply the class for the running-service check.
    	BackgroundService bgservice = new BackgroundService(); 
    	
    	if(!SIPGeneralFunctions.isBackgroundServiceRunning(context, bgservice.getClass())){
    		
    		Log.d(TAG, "Service not running ! Restarting..");
    		
    		// Start the service, keeping the device awake while it is launching.
            Intent i = new Intent(context, BackgroundService.class);
            startWakefulService(context, i);
    	}else{
    		Log.d(TAG, "Service already running...");
    		BackgroundService.runPeriodicConnectionToServer();
    	}
    	
    	
        
    }
}
