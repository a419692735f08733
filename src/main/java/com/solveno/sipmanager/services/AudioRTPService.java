/*
 * Plays a call's audio over RTP by connecting the shared AudioStream, AudioGroup and AudioManager
 * held in SIPSessionHandler to a remote endpoint. startAudioRTPService stores the remote address
 * and port in static fields and then starts the service; the service's worker thread reads those
 * fields in startAudioTransfer. stopAudioRTPService detaches and releases that same shared stream.
 * The session handler's objects must exist before either call.
 */
package com.solveno.sipmanager.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.rtp.AudioCodec;
import android.net.rtp.AudioGroup;
import android.net.rtp.AudioStream;
import android.net.rtp.RtpStream;

import com.solveno.sipmanager.SIPSessionHandler;
import com.solveno.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AudioRTPService extends IntentService {
	
	
	private static Context cntx;
		
	private String TAG = "AudioRTPService__Lg";

	private static boolean audioRTP = true;
	
	private static final String PACKET_SEND_RECEIVE = "PACKET_SEND_RECEIVE";
	
	private static String remote_ip;
	private static int remote_port;
	
	
	private static AudioStream m_AudioStream;
	private static AudioGroup m_AudioGroup;
	private static AudioManager audio;
	
	public AudioRTPService() {
		super("SIPUDPSenderService");
	}

	/**
	 * Starts this service to stream audio to the given remote RTP endpoint.
	 * If the service is already performing a task this action will be queued.
	 * 
	 * @see IntentService
	 */
	public static void startAudioRTPService(Context context,String xremote_ip,int xremote_port) {
		
		// These statics are written before startService because the intent carries only an action.
		// A second call made before the first intent is handled overwrites them, and both intents
		// then use the newer values.
		cntx = context;
		remote_ip = xremote_ip;
		remote_port = xremote_port;
		
		Intent intent = new Intent(context, AudioRTPService.class);
		intent.setAction(PACKET_SEND_RECEIVE);
		context.startService(intent);
	}
	
	
	public static void stopAudioRTPService(){
		audioRTP = false;
		
		// The stream leaves its group before the group is cleared and the stream is released.
		SIPSessionHandler.RTPAudioStream.join(null);
		SIPSessionHandler.RTPAudioGroup.clear();
		SIPSessionHandler.RTPAudioStream.release();
		
		
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PACKET_SEND_RECEIVE.equals(action)) {
				startAudioTransfer();
			}
		}
	}

	private void startAudioTransfer(){

		
		Log.d(TAG, "_________RTP packet start_________\n");
		
		try {
			
			AudioManager audio = SIPSessionHandler.RTPAudioManager;

			// Communication mode with the speakerphone on sends the call audio to the loudspeaker.
			audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
			audio.setSpeakerphoneOn(true);
			
			AudioGroup m_AudioGroup = SIPSessionHandler.RTPAudioGroup;
			m_AudioGroup.setMode(AudioGroup.MODE_NORMAL);
			
			
			AudioStream m_AudioStream = SIPSessionHandler.RTPAudioStream;
			// PCMA is the only codec set, so the remote side must also use it.
			m_AudioStream.setCodec(AudioCodec.PCMA);
			m_AudioStream.setMode(RtpStream.MODE_NORMAL);
			// If the host cannot be resolved, the exception skips both associate and join, and the
			// stream stays unconnected.
			m_AudioStream.associate(InetAddress.getByName(remote_ip),remote_port);
			m_AudioStream.join(m_AudioGroup);					

			
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		

	}

	
}
