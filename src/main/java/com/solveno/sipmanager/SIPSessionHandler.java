/*
 * Global mutable state for SIP signalling and RTP audio, kept in public static fields that any
 * class can read or replace. It holds the UDP signalling socket, the id of the running call
 * dialog, and the RTP sockets, ports and Android audio objects. It also keeps maps of register and
 * call dialogs keyed by string.
 */
package com.solveno.sipmanager;

import android.media.AudioManager;
import android.net.rtp.AudioGroup;
import android.net.rtp.AudioStream;

import com.solveno.sipmanager.packet.CallDialouge;
import com.solveno.sipmanager.packet.RegisterDialouge;

import java.net.DatagramSocket;
import java.util.HashMap;

public class SIPSessionHandler {
	// user agent
	public static String LOCAL_USER_AGENT = "Boomtalk";

	// constants keys
	public static final String KEY_SIP_SERVER_IP = "KEY_SIP_SERVER_IP";
	/**
	 * Each key's value is identical to its constant name, for string-keyed storage or lookup of
	 * SIP settings.
	 */
	public static final String KEY_SIP_SERVER_PORT = "KEY_SIP_SERVER_PORT";
	public static final String KEY_LOCAL_UDP_IP = "KEY_LOCAL_UDP_IP";
	public static final String KEY_LOCAL_UDP_PORT = "KEY_LOCAL_UDP_PORT";
	public static final String KEY_USER_ID = "KEY_USER_ID";
	public static final String KEY_USER_PASSWORD = "KEY_USER_PASSWORD";
	public static final String KEY_IM_SERVER_IP_PORT = "KEY_IM_SERVER_IP_PORT";
	public static final String KEY_UDP_SOCKET_ID = "KEY_UDP_SOCKET_ID";
	public static final String KEY_NODE_SOCKET_ID = "KEY_NODE_SOCKET_ID";

	// UDP sockets
	public static DatagramSocket UDP_SOCKET = null;
	public static String RUNNING_UDP_LISTENER = null;

	// running dialouge
	public static String RUNNING_CALL_DIALOUGE_ID = null;

	// rtp
	public static DatagramSocket RTP_LISTENER_SOCKET = null;
	public static DatagramSocket RTP_RECEIVER_SOCKET = null;
	public static AudioStream RTPAudioStream = null;
	// rtp ip and port
	public static int RTP_LISTENER_PORT = 0;
	public static int RTP_RECEIVER_PORT = 0;
	public static String RTP_RECEIVER_IP = null;

	// android rtp audio
	public static AudioGroup RTPAudioGroup = null;
	public static AudioManager RTPAudioManager = null;
	
	// register dialouge
	public static RegisterDialouge CURRENT_REGISTER_DIALOUGE=null;

	// register dialouge
	public static HashMap<String, RegisterDialouge> REGISTER_DIALOUGE_LIST = new HashMap<String, RegisterDialouge>();

	// call dialouge
	public static HashMap<String, CallDialouge> CALL_DIALOUGE_LIST = new HashMap<String, CallDialouge>();
}
