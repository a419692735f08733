/*
 * Sends one SIP text as a single UDP datagram to the server address and port stored in
 * SIPSettings, through the shared SIPSessionHandler.UDP_SOCKET. sendSIPUDPPacket keeps the
 * caller's Context statically and queues an intent. The IntentService handles intents in order, so
 * packets queued one after another go out in that order. Nothing is sent while offline or while
 * the socket is null, and errors are printed and the packet dropped.
 */
package com.solveno.sipmanager.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.solveno.sipmanager.SIPSessionHandler;
import com.solveno.util.DB;
import com.solveno.util.GeneralFunctions;
import com.solveno.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class SIPUDPSenderService extends IntentService {
	private String TAG = "SIPUDPSender__Lg";
	/**
	 * Overwritten by each sendSIPUDPPacket call. It is used for the network check and the settings
	 * lookups.
	 */
	private static Context cntx ;

	private static final String PACKET_SEND = "PACKET_SEND";
	private static final String PACKET_STR = "PACKET_STR";

	public SIPUDPSenderService() {
		super("SIPUDPSenderService");
	}

	public static void sendSIPUDPPacket(Context context, String packetStr) {
		cntx = context;
		Intent intent = new Intent(context, SIPUDPSenderService.class);
		intent.setAction(PACKET_SEND);
		intent.putExtra(PACKET_STR, packetStr);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PACKET_SEND.equals(action)) {
				final String packet = intent.getStringExtra(PACKET_STR);
				sendPacket(packet);
			}
		}
	}

	private void sendPacket(String packet) {
		if (GeneralFunctions.isNetworkConnected(cntx) != true) {
			Log.d(TAG, "No internet connection");
		} else {
			Log.d(TAG, "_________Sending packet start_________\n" + packet
					+ "\n_________Sending packet end_________");
			try {
				// The server address and port are read from settings on every send, so a changed
				// setting applies to the next packet.
				String sip_server_ip = DB.retrieveKey(cntx,
						DB.Table.SIPSettings, "KEY_SIP_SERVER_IP");
				int sip_server_port = Integer.parseInt(DB.retrieveKey(cntx,
						DB.Table.SIPSettings, "KEY_SIP_SERVER_PORT"));
				InetAddress address = InetAddress.getByName(sip_server_ip);
				// The bytes and the length come from the same getBytes encoding, so the length
				// matches the payload.
				DatagramPacket sendingPacket = new DatagramPacket(
						packet.getBytes(), packet.getBytes().length, address,
						sip_server_port);
				// When the socket is not open, the packet is skipped silently.
				if(SIPSessionHandler.UDP_SOCKET != null){
					SIPSessionHandler.UDP_SOCKET.send(sendingPacket);
				}
				
				
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				// no server port stored yet
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}
}
