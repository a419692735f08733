/*
 * Runs SIP signalling over UDP. It opens a socket, stores its local address and port in the
 * settings table, sends a REGISTER at once and then every 60 seconds, and blocks receiving
 * datagrams that it passes to SIPUDPReceiverService. Each start writes a new id to the settings
 * table and passes it in the intent. The receive loop compares its own id with the stored one and
 * stops once a newer start has replaced it. The socket and the current register dialog live in
 * SIPSessionHandler, where the sending side reaches them.
 */
package com.solveno.sipmanager.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.solveno.boomtalk.BackgroundService;
import com.solveno.sipmanager.SIPGeneralFunctions;
import com.solveno.sipmanager.SIPSessionHandler;
import com.solveno.sipmanager.packet.RegisterDialouge;
import com.solveno.util.DB;
import com.solveno.util.Log;
import com.solveno.util.SimpleObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SIPService extends IntentService {
	
	private static final String SOCKET_ID = "SOCKET_ID";

	/**
	 * This field is set only by startUDPSIPService and is read by the worker and the periodic
	 * task, so the service must be started through that method.
	 */
	private static Context cntx;

	private String TAG = "SIPservice__Lg";

	private ScheduledExecutorService registerThreadScheduledExecutor = null;
	
	public SIPService() {
		super("SIPService");
	}

	public static void startUDPSIPService(Context context) {

		cntx = context;

		Intent intent = new Intent(context,SIPService.class);

		// The current time in milliseconds serves as a listener id for this start.
		String id = ""+System.currentTimeMillis();
		DB.insertOrUpdate(cntx,DB.Table.SIPSettings,new SimpleObject("KEY_UDP_SOCKET_ID",id));
		
		intent.putExtra(SOCKET_ID, id);
		context.startService(intent);
	}
	
	@Override
	public void onDestroy() {
		
		Log.d(TAG, "SIPService onDestroy()");

		
		if(registerThreadScheduledExecutor!=null){
			registerThreadScheduledExecutor.shutdown();
		}
		
		
		super.onDestroy();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.d(TAG, "enter onTaskRemoved()");
		super.onTaskRemoved(rootIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String id =  intent.getStringExtra(SOCKET_ID);
			handleActionSIPUDP(id);
		}
	}

	
	private void handleActionSIPUDP(final String listenerid) {
		
		if (createLocalUDPSocket()) {

			Runnable periodicalRegisterRunnable = new Runnable() {

				@Override
				public void run() {
					
					/*Periodically check whether ip changes*/
					String newIp = SIPGeneralFunctions.getLocalIpAddress(cntx);
					String localip = DB.retrieveKey(cntx, DB.Table.SIPSettings,
							"KEY_LOCAL_UDP_IP");
					// When the device address differs from the stored one, BackgroundService is
					// started, or stopped and restarted if it is already running. This tick still
					// sends its REGISTER using the address already stored.
					if (newIp != null && localip != null && !newIp.equals(localip)) {
						
				   	   	BackgroundService bgservice = new BackgroundService(); 
				        	
				   	   		if(!SIPGeneralFunctions.isBackgroundServiceRunning(cntx, bgservice.getClass())){
				   	   			
				   	   			Log.d(TAG, "Starting service");
				   	   			Intent startIntent = new Intent(cntx, BackgroundService.class);
				   	   			startService(startIntent);
				   	   			
				   	   		}else{
				   	   			Log.d(TAG, "Background service is already running.......");
				   	   			Log.d(TAG, "Stoping service");
				   	   			
				   	   			Intent stopIntent = new Intent(cntx, BackgroundService.class);
				   	   			stopService(stopIntent);
				   	   			
				   	   			Log.d(TAG, "Starting service");
				   	   			Intent restartIntent = new Intent(cntx, BackgroundService.class);
				   	   			startService(restartIntent);
				   	   			
				   	   		}
				   	   		
									
					}
		
					
				   
					Log.d(TAG, "Sending Periodic Register_________");
					
					// createLocalUDPSocket creates the register dialog before this task is
					// scheduled, so the dialog exists on the first run.
					String registerpacket = SIPSessionHandler.CURRENT_REGISTER_DIALOUGE.get_Register_packet();
					SIPUDPSenderService.sendSIPUDPPacket(cntx, registerpacket);
				
				}//end function:-------------> run
			
			};//end Runnable:-------> periodicalRegisterRunnable 

			if(registerThreadScheduledExecutor!=null){
				registerThreadScheduledExecutor.shutdown();
			}
			
			registerThreadScheduledExecutor = Executors
					.newSingleThreadScheduledExecutor();
			// The initial delay is zero, so the first REGISTER goes out immediately and then every
			// 60 seconds.
			registerThreadScheduledExecutor.scheduleAtFixedRate(
					periodicalRegisterRunnable, 0, 60, TimeUnit.SECONDS);

			//Register Thread Defined

			byte[] buffer = new byte[2*1024];
	        // Datagrams longer than the 2048-byte buffer are truncated.
	        DatagramPacket receive_packet = new DatagramPacket(buffer, buffer.length);

	        
	        while(true){
	        	
	        	String id = DB.retrieveKey(cntx,DB.Table.SIPSettings,"KEY_UDP_SOCKET_ID");
	        	
	        	Log.d(TAG, "Running :"+listenerid+"|DB id :"+id);
	        	
	        	// The id is checked once per iteration, before each blocking receive. A replaced
	        	// listener therefore notices only after its next packet arrives or the socket
	        	// fails.
	        	if(!listenerid.equals(id)){
	        		Log.d(TAG, "Stopping listening : "+listenerid);
	        		break;
	        	}
	        	
        		try {
        			
        			SIPSessionHandler.UDP_SOCKET.receive(receive_packet);
        			
        			// The bytes are decoded with the platform default charset.
        			String msg = new String( buffer, 0, receive_packet.getLength() );
        			// receive shrinks the packet length to the size of the last datagram.
        			// Resetting it lets later, larger datagrams use the whole buffer.
        			receive_packet.setLength(buffer.length);
        			
        			//handle received SIP data
        			SIPUDPReceiverService.startReceivedPacketAction(cntx, msg);
     			
        			
        		} catch (IOException e) {
        			e.printStackTrace();
        			// Any socket error ends the loop, including a closed socket, and the handler
        			// then returns.
        			break;
        		}	        		
	        	
	        }//end infinite while loop: Listen forever
	        
                
		}
	}

	private boolean createLocalUDPSocket(){
		
		boolean created = true;
		
		try {
			
			// The no-argument constructor binds to a free port on the wildcard address.
			SIPSessionHandler.UDP_SOCKET = new DatagramSocket();

			String localip = SIPGeneralFunctions.getLocalIpAddress(cntx);
			int localport = SIPSessionHandler.UDP_SOCKET.getLocalPort();

			Log.d(TAG, "LocalIP : " + localip + " LocalPort:" + localport);

			// REGISTER packets build their Via and Contact lines from these stored values, so
			// those lines point at this socket.
			DB.insertOrUpdate(cntx,DB.Table.SIPSettings, new SimpleObject("KEY_LOCAL_UDP_IP",localip));
			DB.insertOrUpdate(cntx,DB.Table.SIPSettings, new SimpleObject("KEY_LOCAL_UDP_PORT",""+localport));

			// A new dialog gets a fresh Call-ID and tag, while the static CSeq keeps counting.
			SIPSessionHandler.CURRENT_REGISTER_DIALOUGE = new RegisterDialouge(
					cntx);

		} catch (SocketException e) {
			e.printStackTrace();
			// On failure no dialog is created, and handleActionSIPUDP schedules nothing and
			// listens to nothing.
			created = false;
		}
		
		return created;
		
	}
	

}
