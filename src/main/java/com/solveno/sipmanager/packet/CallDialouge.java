/*
 * Holds the state of one SIP call dialog, incoming or outgoing, builds the SIP request and
 * response text for it, and reacts to parsed packets. The two constructors fix the Call-ID and
 * tags and allocate an RTP AudioStream. Its local port is advertised in every SDP body built here.
 * The get_ methods assemble packets from the SIPSettings values, the per-dialog CSeq counters and
 * the stored packets. The receive_ methods record tags and the remote media endpoint, start or
 * stop audio, ringing and ringback, and report call events to CallActivity through intents. The
 * audio objects and the remote RTP endpoint live in static SIPSessionHandler fields, so each new
 * dialog replaces them and stopAudioCall clears them.
 */
package com.solveno.sipmanager.packet;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.rtp.AudioCodec;
import android.net.rtp.AudioGroup;
import android.net.rtp.AudioStream;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;

import com.solveno.boomtalk.CallActivity;
import com.solveno.sipmanager.SIPGeneralFunctions;
import com.solveno.sipmanager.SIPSessionHandler;
import com.solveno.sipmanager.services.SIPUDPSenderService;
import com.solveno.util.DB;
import com.solveno.util.Log;
import com.solveno.util.Variables;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.json.JSONException;

/**
 * One instance per call. A response builder only works after its matching request has been stored
 * in ReceivePacket, ReceiveCancelPacket or ReceiveOptionsPacket.
 */
public class CallDialouge { 

	public Context context;
	
	/**
	 * Set to INCOMMING_CALL or OUTGOING_CALL by the constructors; get_Bye_Packet picks header
	 * roles from it. IN_CALL is only ever stored in CallState, never here.
	 */
	public String CallType;
	public final String INCOMMING_CALL="INCOMMING_CALL";
	public final String OUTGOING_CALL="OUTGOING_CALL";
	public final String IN_CALL="IN_CALL";
	
	public String FromUser;
	public String ToUser;

	/**
	 * For an incoming call, the From tag is the caller's and the To tag is generated locally in
	 * the constructor. For an outgoing call, the From tag is generated locally and the To tag
	 * stays null until a 180 or 200 reply supplies it.
	 */
	public String CallDialougeCallID;
	public String CallDialougeToTag;
	public String CallDialougeFromTag;
	
	/**
	 * Each counter starts at 0 and is pre-incremented where it is written into a CSeq header, so
	 * the first INVITE carries CSeq 1 and a retry after an auth challenge carries CSeq 2.
	 */
	public int local_invite_cseq=0;
	public int local_ack_cseq=0;
	public int local_bye_cseq=0;
	public int local_cancel_cseq=0;
	
	/**
	 * The request being answered: the INVITE for an incoming call, later replaced by a BYE or
	 * re-INVITE. It stays null in an outgoing dialog until one of those arrives.
	 */
	public PacketParser ReceivePacket;
	
	/**
	 * Copied from the AudioStream's local port in createRTPsocket; it stays 0 if that socket could
	 * not be created.
	 */
	public int RTPListenerPort; 
	
	/**
	 * Either "" or IN_CALL; startAudioCall uses it to avoid joining the stream twice, and
	 * stopAudioCall resets it.
	 */
	public String CallState = "";
	private Ringtone mRingtone;
	private ToneGenerator mRingbackTone;
	/**
	 * The raw challenge header from the last 401 or 407; once set, every later INVITE carries an
	 * answer to it.
	 */
	private String ReceivewwwAuthenticate=null;
	
	public String InviteBranch;
	public String InviteAckBranch;
	public String ByeBranch;
	public PacketParser ReceiveCancelPacket;
	public PacketParser ReceiveOptionsPacket;
	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs this dialog, so
	 * construction must happen on a thread that has one.
	 */
	private Handler ringStopHandler=new Handler();
	private Runnable ringStopHandlerExecutor;
	private Handler ringbackStopHandler=new Handler();
	private Runnable ringbackStopHandlerExecutor;
	
	
	/**
	 * Builds the dialog for a received INVITE: the caller becomes FromUser, the local user becomes
	 * ToUser, and a fresh local To tag is generated for all responses. The RTP socket is created
	 * before CallActivity is opened, so RTPListenerPort is ready when the 200 OK SDP is built.
	 */
	public CallDialouge(Context context, PacketParser InviteParser)
	{
		this.context = context;
		
		CallType=INCOMMING_CALL;
		FromUser=InviteParser.packet_from_user;
		ToUser=DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_USER_ID");
		ReceivePacket=InviteParser;
		
		CallDialougeCallID=InviteParser.packet_call_id;
		CallDialougeFromTag=InviteParser.packet_from_tag;
		CallDialougeToTag=SIPGeneralFunctions.get_tag_string();
		
		// These are static fields, so any earlier dialog's remote endpoint is overwritten; an
		// unusable port keeps the previous value.
		SIPSessionHandler.RTP_RECEIVER_IP = InviteParser.packet_rtp_server;
		SIPSessionHandler.RTP_RECEIVER_PORT = parseRtpPort(InviteParser.packet_rtp_port, SIPSessionHandler.RTP_RECEIVER_PORT);
		
		Log.d(TAG,"Remote RTP Server:"+SIPSessionHandler.RTP_RECEIVER_IP+" Remote RTP Port:"+SIPSessionHandler.RTP_RECEIVER_PORT);
		createRTPsocket();
		sendActionToCallActivity("CALL_INTENT_INCOMMING",InviteParser.display_str_from);
		
	}
	
	/**
	 * Instance field initializers run before the constructor body whatever their position in the
	 * class, so TAG is already set when the constructor logs.
	 */
	private String TAG = "CallDialouge__Lg";

	/**
	 * Returns the port only if it parses and lies in 1..65535. For example "4000" gives 4000,
	 * while "0", "70000", "abc" and null (parseInt throws NumberFormatException for null) all give
	 * the fallback.
	 */
	private static int parseRtpPort(String port, int fallback)
	{
		try {
			int value = Integer.parseInt(port);
			if (value > 0 && value <= 65535) {
				return value;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return fallback;
	}

	/**
	 * Builds the dialog for a call placed to Touser. The Call-ID is derived from the local user
	 * and the still-zero INVITE counter, and a fresh From tag is generated. No activity is started
	 * here, and the RTP socket exists before the first INVITE advertises its port.
	 */
	public CallDialouge(Context context,String Touser)
	{
		this.context = context;
		
		CallType = OUTGOING_CALL;
		FromUser = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_USER_ID");
		ToUser = Touser;
		
		CallDialougeCallID = SIPGeneralFunctions.get_call_id_string(FromUser,local_invite_cseq+"");
		CallDialougeFromTag = SIPGeneralFunctions.get_tag_string();
		
		createRTPsocket();
	}
	
	
	/**
	 * Each call generates a new Via branch and a higher CSeq, so it can be called again to resend
	 * the INVITE after a 401 or 407. The branch is seeded with the counter value before the
	 * increment. Integer.parseInt throws if a stored port is missing or not numeric.
	 */
	public String get_Invite_packet()
	{
		String packetseperator="\r\n";
		
		String sip_server_ip = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_IP");
		int sip_server_port = Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_PORT"));
		
		String local_server_ip = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_IP");
		int local_server_port = Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_PORT"));
		
		String local_userid = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_USER_ID");
		
		// The From display name becomes name|msisdn|image_name|gender. Because the string is only
		// assigned after all four reads succeed, any missing key leaves it empty.
		String fromuserinfo="" ;
		try {
			String name=Variables.USER_INFO_JSON.getString("name");
			String msisdn=Variables.USER_INFO_JSON.getString("msisdn");
			String imglink=Variables.USER_INFO_JSON.getString("image_name");
			String gender=Variables.USER_INFO_JSON.getString("gender");
			fromuserinfo=name+"|"+msisdn+"|"+imglink+"|"+gender;
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		String local_call_id,local_branch,local_from_tag,local_user_agent;
		String to_userid;
	
		InviteBranch = SIPGeneralFunctions.get_branch_string(local_userid,local_invite_cseq+"");
		
		local_call_id=CallDialougeCallID;
		local_user_agent=SIPSessionHandler.LOCAL_USER_AGENT;
		local_branch=InviteBranch;
		local_from_tag=CallDialougeFromTag;
		to_userid=ToUser;
		int rtp_server_port=RTPListenerPort;
			
		//##############prepare sdp section.
		
		String sdpstr="";
		
		// The SDP offer uses the local UDP IP for both origin and connection, and RTPListenerPort
		// in the m=audio line.
		sdpstr=sdpstr+"v=0"+packetseperator;
		sdpstr=sdpstr+"o="+local_user_agent+" 0 1 IN IP4 "+ local_server_ip +packetseperator;	
		sdpstr=sdpstr+"s="+local_user_agent+packetseperator;
		sdpstr=sdpstr+"c=IN IP4 "+local_server_ip +packetseperator;
		sdpstr=sdpstr+"t=0 0"+packetseperator;
		sdpstr=sdpstr+"m=audio "+ rtp_server_port +" RTP/AVP 97 98 0 3 8 101"+packetseperator; // AMR, AMR-WB, PCMU, GSM, PCMA, telephone-event
		sdpstr=sdpstr+"a=rtpmap:97 AMR/8000"+packetseperator;					
		sdpstr=sdpstr+"a=rtpmap:98 AMR-WB/16000"+packetseperator;
		sdpstr=sdpstr+"a=rtpmap:0 PCMU/8000"+packetseperator;
		sdpstr=sdpstr+"a=rtpmap:3 GSM/8000"+packetseperator;
		sdpstr=sdpstr+"a=rtpmap:8 PCMA/8000"+packetseperator;
		sdpstr=sdpstr+"a=rtpmap:96 GSM-EFR/8000"+packetseperator;
		sdpstr=sdpstr+"a=rtpmap:101 telephone-event/8000"+packetseperator;
		sdpstr=sdpstr+"a=fmtp:101 0-16"+packetseperator;
		sdpstr=sdpstr+"a=sendrecv"+packetseperator;
			
		String packet="";
		packet=packet+"INVITE sip:"+to_userid+"@"+sip_server_ip+":"+ sip_server_port +" SIP/2.0"+packetseperator;
		packet=packet+"Via: SIP/2.0/UDP "+local_server_ip+":"+ local_server_port +";branch="+local_branch+";rport"+packetseperator;
		packet=packet+"Max-Forwards: 70"+packetseperator;
		packet=packet+"Contact: <sip:"+local_userid+"@"+local_server_ip+":"+local_server_port+">"+packetseperator;
		packet=packet+"To: \""+to_userid+"\"<sip:"+to_userid+"@"+sip_server_ip+":"+sip_server_port+">"+packetseperator;
		packet=packet+"From: \""+fromuserinfo+"\"<sip:"+local_userid+"@"+sip_server_ip+":"+sip_server_port+">;tag="+local_from_tag+packetseperator;
		packet=packet+"Call-ID: "+local_call_id+packetseperator;
		packet=packet+"CSeq: "+ (++local_invite_cseq) +" INVITE"+packetseperator;
		packet=packet+"Allow: INVITE, ACK, CANCEL, BYE"+packetseperator;
		packet=packet+"Content-Type: application/sdp"+packetseperator;
		packet=packet+"Content-Disposition: session; handling=required"+packetseperator;
		packet=packet+"Min-SE: 60"+packetseperator;
		packet=packet+"User-Agent: "+ local_user_agent +packetseperator;
		// The stored challenge is only answered when it is longer than 25 characters; a shorter or
		// null value sends the INVITE without credentials.
		if(ReceivewwwAuthenticate!=null && ReceivewwwAuthenticate.length()>25)
		{
			// A proxy's challenge (407) is answered in Proxy-Authorization, a server's (401) in Authorization.
			packet=packet+(ReceivewwwAuthenticate.startsWith("Proxy-")?"Proxy-":"")+get_www_authenticate_packet(ReceivewwwAuthenticate)+packetseperator;
		}
		// length() counts UTF-16 characters, which equals the body's byte count only while the SDP
		// text stays ASCII; the user agent string and IP both feed into it.
		packet=packet+"Content-Length: "+ sdpstr.length() +packetseperator;
		packet=packet+packetseperator;
		packet=packet+ sdpstr;
		
		return packet;	
	}

	/**
	 * Answers the INVITE held in ReceivePacket, echoing its headers, adding the local Contact and
	 * the same SDP body offered in outgoing INVITEs.
	 */
	public String get_Invite_200_Ok_Packet()
	{
		String packetseperator="\r\n";
		
		int sip_server_port = Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_PORT"));
		
		String local_server_ip, local_userid;
		int local_server_port;
		
		DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_IP");
		
		local_server_ip = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_IP");
		local_server_port = Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_PORT"));
		
		local_userid = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_USER_ID");

		
		String local_user_agent;
	
		local_user_agent=SIPSessionHandler.LOCAL_USER_AGENT;
		int rtp_server_port=RTPListenerPort;
			
		//##############prepare sdp section.
		
		String sdpstr="";
		
		sdpstr=sdpstr+"v=0"+packetseperator;
		sdpstr=sdpstr+"o="+local_user_agent+" 0 1 IN IP4 "+ local_server_ip +packetseperator;
		sdpstr=sdpstr+"s="+local_user_agent+packetseperator;
		sdpstr=sdpstr+"c=IN IP4 "+local_server_ip +packetseperator;
		sdpstr=sdpstr+"t=0 0"+packetseperator;
		sdpstr=sdpstr+"m=audio "+ rtp_server_port +" RTP/AVP 97 98 0 3 8 101"+packetseperator; // AMR, AMR-WB, PCMU, GSM, PCMA, telephone-event
		sdpstr=sdpstr+"a=rtpmap:97 AMR/8000"+packetseperator;
		sdpstr=sdpstr+"a=rtpmap:98 AMR-WB/16000"+packetseperator;
		sdpstr=sdpstr+"a=rtpmap:0 PCMU/8000"+packetseperator;
		sdpstr=sdpstr+"a=rtpmap:3 GSM/8000"+packetseperator;
		sdpstr=sdpstr+"a=rtpmap:8 PCMA/8000"+packetseperator;
		sdpstr=sdpstr+"a=rtpmap:96 GSM-EFR/8000"+packetseperator;
		sdpstr=sdpstr+"a=rtpmap:101 telephone-event/8000"+packetseperator;
		sdpstr=sdpstr+"a=fmtp:101 0-16"+packetseperator;
		sdpstr=sdpstr+"a=sendrecv"+packetseperator;
		
		String packet="";
		
		String packet_via="";
		
		// A Via that already has "rport=" is echoed unchanged; otherwise a bare ";rport" is filled
		// with the configured server port, e.g. "…;branch=b1;rport" becomes
		// "…;branch=b1;rport=5060". A Via without rport passes through unchanged.
		if(ReceivePacket.received_via.contains("rport="))
		{
			packet_via=ReceivePacket.received_via;
		}
		else
		{
			packet_via=ReceivePacket.received_via.replace(";rport", ";rport="+sip_server_port);
		}

		String packet_to="";
		
		// Adds the local To tag only when the request's To has none, so the 100, 180, 200, 480 and
		// 487 replies all carry the same tag.
		if(ReceivePacket.received_to.contains("tag="))
		{
			packet_to=ReceivePacket.received_to;
		}
		else
		{
			packet_to=ReceivePacket.received_to+";tag="+CallDialougeToTag;
		}
		
		// The echoed received_ values are appended as complete lines, header names included, and
		// the status line reuses the request's SIP version.
		packet=packet+ReceivePacket.received_sip_version+" 200 OK"+packetseperator;
		packet=packet+packet_via+packetseperator;
		packet=packet+"Contact: <sip:"+local_userid+"@"+local_server_ip+":"+local_server_port+">"+packetseperator;
		packet=packet+packet_to+packetseperator;
		packet=packet+ReceivePacket.received_from+packetseperator;
		packet=packet+ReceivePacket.received_callid+packetseperator;
		packet=packet+ReceivePacket.received_cseq+packetseperator;
		packet=packet+"User-Agent: "+local_user_agent+packetseperator;
		packet=packet+"Allow-Events: presence, kpml, talk"+packetseperator;
		packet=packet+"Content-Type: application/sdp"+packetseperator;
		packet=packet+"Content-Length: "+sdpstr.length()+packetseperator;
		packet=packet+packetseperator;
		packet=packet+sdpstr;
		
		return packet;	
	}

	/**
	 * The ACK gets its own branch and its own CSeq counter, so the first ACK from this dialog
	 * carries "CSeq: 1 ACK". The To tag is added only once a 180 or 200 has supplied one.
	 */
	public String get_InviteACK_Packet()
	{
		String packetseperator="\r\n";
		
		String sip_server_ip = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_IP");
		int sip_server_port = Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_PORT"));
		
		String local_server_ip = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_IP");
		int local_server_port = Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_PORT"));
		
		String local_userid = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_USER_ID");
		
		String local_call_id,local_branch,local_from_tag,local_user_agent;
		String to_userid;
	
		InviteAckBranch = SIPGeneralFunctions.get_branch_string(local_userid,local_ack_cseq+"");
		
		local_call_id=CallDialougeCallID;
		local_user_agent=SIPSessionHandler.LOCAL_USER_AGENT;
		local_branch=InviteAckBranch;
		local_from_tag=CallDialougeFromTag;
		to_userid=ToUser;
			
		String packet="";
		packet=packet+"ACK sip:"+to_userid+"@"+sip_server_ip+":"+sip_server_port+" SIP/2.0"+packetseperator;
		packet=packet+"Via: SIP/2.0/UDP "+local_server_ip+":"+local_server_port+";branch="+local_branch+";rport"+packetseperator;
		packet=packet+"Max-Forwards: 70"+packetseperator;
		packet=packet+"Contact: <sip:"+local_userid+"@"+local_server_ip+":"+local_server_port+">"+packetseperator;
		packet=packet+"To: \""+to_userid+"\"<sip:"+to_userid+"@"+sip_server_ip+":"+sip_server_port+">"+(CallDialougeToTag!=null?";tag="+CallDialougeToTag:"")+packetseperator;
		packet=packet+"From: \""+local_userid+"\"<sip:"+local_userid+"@"+sip_server_ip+":"+sip_server_port+">;tag="+local_from_tag+packetseperator;
		packet=packet+"Call-ID: "+local_call_id+packetseperator;
		packet=packet+"CSeq: "+ (++local_ack_cseq) +" ACK"+packetseperator;
		packet=packet+"User-Agent: "+local_user_agent+packetseperator;
		packet=packet+"Content-Length: 0"+packetseperator;
		
		return packet;	
	}

	/**
	 * Minimal provisional reply echoing ReceivePacket, with the same Via and To-tag handling as
	 * the other responses but no Contact.
	 */
	public String get_100_Trying_Packet()
	{
		String packetseperator="\r\n";
		
		int sip_server_port = Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_PORT"));
		
		DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_IP");
		
		DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_IP");
		Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_PORT"));
		
		DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_USER_ID");

			
		String packet="";
		
		String packet_via="";
		
		if(ReceivePacket.received_via.contains("rport="))
		{
			packet_via=ReceivePacket.received_via;
		}
		else
		{
			packet_via=ReceivePacket.received_via.replace(";rport", ";rport="+sip_server_port);
		}

		String packet_to="";
		
		if(ReceivePacket.received_to.contains("tag="))
		{
			packet_to=ReceivePacket.received_to;
		}
		else
		{
			packet_to=ReceivePacket.received_to+";tag="+CallDialougeToTag;
		}
		
		packet=packet+ReceivePacket.received_sip_version+" 100 Trying"+packetseperator;
		packet=packet+packet_via+packetseperator;
		packet=packet+packet_to+packetseperator;
		packet=packet+ReceivePacket.received_from+packetseperator;
		packet=packet+ReceivePacket.received_callid+packetseperator;
		packet=packet+ReceivePacket.received_cseq+packetseperator;
		packet=packet+"Content-Length: 0"+packetseperator;
		
		return packet;	
	}
	
	/**
	 * Provisional reply for ReceivePacket; it carries the local Contact and the dialog's To tag so
	 * the caller can match the later 200 OK to the same dialog.
	 */
	public String get_180_Ringing_Packet()
	{
		String packetseperator="\r\n";
		
		int sip_server_port = Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_PORT"));
		
		String local_server_ip, local_userid;
		int local_server_port;
		
		DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_IP");
		
		local_server_ip = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_IP");
		local_server_port = Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_PORT"));
		
		local_userid = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_USER_ID");

		String local_user_agent;
	
		local_user_agent=SIPSessionHandler.LOCAL_USER_AGENT;
			
		String packet="";
		
		String packet_via="";
		
		if(ReceivePacket.received_via.contains("rport="))
		{
			packet_via=ReceivePacket.received_via;
		}
		else
		{
			packet_via=ReceivePacket.received_via.replace(";rport", ";rport="+sip_server_port);
		}

		String packet_to="";
		
		if(ReceivePacket.received_to.contains("tag="))
		{
			packet_to=ReceivePacket.received_to;
		}
		else
		{
			packet_to=ReceivePacket.received_to+";tag="+CallDialougeToTag;
		}
				
		packet=packet+ReceivePacket.received_sip_version+" 180 Ringing"+packetseperator;
		packet=packet+packet_via+packetseperator;
		packet=packet+"Contact: <sip:"+local_userid+"@"+local_server_ip+":"+local_server_port+">"+packetseperator;
		packet=packet+packet_to+packetseperator;
		packet=packet+ReceivePacket.received_from+packetseperator;
		packet=packet+ReceivePacket.received_callid+packetseperator;
		packet=packet+ReceivePacket.received_cseq+packetseperator;
		packet=packet+"User-Agent: "+local_user_agent+packetseperator;
		packet=packet+"Allow-Events: presence, kpml, talk"+packetseperator;
		packet=packet+"Content-Length: 0"+packetseperator;
		
		return packet;	
	}
	
	/**
	 * Answers the BYE that receive_Bye_packet stored in ReceivePacket, so it must be called after
	 * that method. The BYE's To header is echoed as-is, and the Via rule from the INVITE responses
	 * applies here too.
	 */
	public String get_Bye_200_Ok_Packet()
	{
		String packetseperator="\r\n";
		
		int sip_server_port = Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_PORT"));
		
		String local_server_ip, local_userid;
		int local_server_port;
		
		DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_IP");
		
		local_server_ip = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_IP");
		local_server_port = Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_PORT"));
		
		local_userid = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_USER_ID");
		
		ByeBranch = SIPGeneralFunctions.get_branch_string(local_userid,local_bye_cseq+"");

		String local_user_agent;
	
		local_user_agent=SIPSessionHandler.LOCAL_USER_AGENT;
			
		String packet="";
		
		String packet_via="";
		
		if(ReceivePacket.received_via.contains("rport="))
		{
			packet_via=ReceivePacket.received_via;
		}
		else
		{
			packet_via=ReceivePacket.received_via.replace(";rport", ";rport="+sip_server_port);
		}
		
		packet=packet+ReceivePacket.received_sip_version+" 200 OK"+packetseperator;
		packet=packet+packet_via+packetseperator;
		packet=packet+"Contact: <sip:"+local_userid+"@"+local_server_ip+":"+local_server_port+">"+packetseperator;
		packet=packet+ReceivePacket.received_to+packetseperator;
		packet=packet+ReceivePacket.received_from+packetseperator;
		packet=packet+ReceivePacket.received_callid+packetseperator;
		packet=packet+ReceivePacket.received_cseq+packetseperator;
		packet=packet+"User-Agent: "+local_user_agent+packetseperator;
		packet=packet+"Content-Length: 0"+packetseperator;	
		
		return packet;	
	}

	/**
	 * Builds the BYE from this side of the dialog, swapping roles by CallType. For an outgoing
	 * call, the From tag is ours and the To tag is the callee's learned tag. For an incoming call,
	 * our tag is CallDialougeToTag and the remote party is FromUser with the caller's tag. With
	 * any other CallType, the user and tags stay empty.
	 */
	public String get_Bye_Packet()
	{
		String packetseperator="\r\n";
		
		String sip_server_ip = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_IP");
		int sip_server_port = Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_PORT"));
		
		String local_server_ip = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_IP");
		int local_server_port = Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_PORT"));
		
		String local_userid = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_USER_ID");
		
		String local_call_id,local_branch,local_from_tag,local_user_agent;
		String to_userid,to_tag;
	
		ByeBranch = SIPGeneralFunctions.get_branch_string(local_userid,local_ack_cseq+"");
		
		local_call_id=CallDialougeCallID;
		local_user_agent=SIPSessionHandler.LOCAL_USER_AGENT;
		local_branch=ByeBranch;
		local_from_tag="";
		to_userid="";
		to_tag="";
		
		if(CallType.equals(OUTGOING_CALL))
		{
			local_from_tag=CallDialougeFromTag;
			to_userid=ToUser;
			if(CallDialougeToTag!=null)
			{
				to_tag=";tag="+CallDialougeToTag;
			}
			else
			{
				to_tag="";
			}
		}
		else if(CallType.equals(INCOMMING_CALL))
		{
			local_from_tag=CallDialougeToTag;
			to_userid=FromUser;
			if(CallDialougeFromTag!=null)
			{
				to_tag=";tag="+CallDialougeFromTag;
			}
			else
			{
				to_tag="";
			}
		}
				
		String packet="";
		packet=packet+"BYE sip:"+to_userid+"@"+sip_server_ip+":"+ sip_server_port +" SIP/2.0"+packetseperator;
		packet=packet+"Via: SIP/2.0/UDP "+local_server_ip+":"+ local_server_port +";branch="+local_branch+";rport"+packetseperator;
		packet=packet+"Max-Forwards: 70"+packetseperator;
		packet=packet+"Contact: <sip:"+local_userid+"@"+local_server_ip+":"+local_server_port+">"+packetseperator;
		packet=packet+"To: \""+to_userid+"\"<sip:"+to_userid+"@"+sip_server_ip+":"+sip_server_port+">"+to_tag+packetseperator;
		packet=packet+"From: \""+local_userid+"\"<sip:"+local_userid+"@"+sip_server_ip+":"+sip_server_port+">;tag="+local_from_tag+packetseperator;
		packet=packet+"Call-ID: "+local_call_id+packetseperator;
		// Pre-increment, so the first BYE carries "CSeq: 1 BYE".
		packet=packet+"CSeq: "+ (++local_bye_cseq) +" BYE"+packetseperator;
		packet=packet+"User-Agent: "+ local_user_agent +packetseperator;
		packet=packet+"Reason: SIP;description=\"User Hung Up\""+packetseperator;
		packet=packet+"Content-Length: 0"+packetseperator;
		
		return packet;	
	}

	
	/**
	 * Targets the last INVITE sent: it reuses InviteBranch and the current INVITE CSeq number
	 * without incrementing. For example, after an auth retry it sends "CSeq: 2 CANCEL".
	 * get_Invite_packet must have run first, or the branch is null.
	 */
	public String get_Cancel_packet()
	{
		String packetseperator="\r\n";
		
		String sip_server_ip = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_IP");
		int sip_server_port = Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_PORT"));
		
		String local_server_ip = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_IP");
		int local_server_port = Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_PORT"));
		
		String local_userid = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_USER_ID");		
		
		String local_call_id,local_branch,local_from_tag,local_user_agent;
		String to_userid;
	
		local_call_id=CallDialougeCallID;
		local_user_agent=SIPSessionHandler.LOCAL_USER_AGENT;
		local_branch=InviteBranch;
		local_from_tag=CallDialougeFromTag;
		to_userid=ToUser;
			
		String packet="";
		packet=packet+"CANCEL sip:"+to_userid+"@"+sip_server_ip+":"+sip_server_port+" SIP/2.0"+packetseperator;
		packet=packet+"Via: SIP/2.0/UDP "+local_server_ip+":"+local_server_port+";branch="+local_branch+";rport"+packetseperator;
		packet=packet+"To: \""+to_userid+"\"<sip:"+to_userid+"@"+sip_server_ip+":"+sip_server_port+">"+packetseperator;
		packet=packet+"From: \""+local_userid+"\"<sip:"+local_userid+"@"+sip_server_ip+":"+sip_server_port+">;tag="+local_from_tag+packetseperator;
		packet=packet+"Call-ID: "+local_call_id+packetseperator;
		packet=packet+"CSeq: "+ local_invite_cseq +" CANCEL"+packetseperator;
		packet=packet+"User-Agent: "+local_user_agent+packetseperator;
		packet=packet+"Content-Length: 0"+packetseperator;
		
		return packet;	
	}

	
	/**
	 * Answers the CANCEL stored by receive_Cancel_packet, using the same Via and To-tag handling
	 * as the INVITE responses.
	 */
	public String get_Cancel_200_OK_packet()
	{
		String packetseperator="\r\n";
		
		int sip_server_port = Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_PORT"));
		
		String local_server_ip, local_userid;
		int local_server_port;
		
		DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_IP");
		
		local_server_ip = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_IP");
		local_server_port = Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_PORT"));
		
		local_userid = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_USER_ID");

		
		String local_user_agent;
	
		local_user_agent=SIPSessionHandler.LOCAL_USER_AGENT;
			
		String packet="";
		
		String packet_via="";
		
		if(ReceiveCancelPacket.received_via.contains("rport="))
		{
			packet_via=ReceiveCancelPacket.received_via;
		}
		else
		{
			packet_via=ReceiveCancelPacket.received_via.replace(";rport", ";rport="+sip_server_port);
		}

		String packet_to="";
		
		if(ReceiveCancelPacket.received_to.contains("tag="))
		{
			packet_to=ReceiveCancelPacket.received_to;
		}
		else
		{
			packet_to=ReceiveCancelPacket.received_to+";tag="+CallDialougeToTag;
		}
		
		packet=packet+ReceiveCancelPacket.received_sip_version+" 200 OK"+packetseperator;
		packet=packet+packet_via+packetseperator;
		packet=packet+"Contact: <sip:"+local_userid+"@"+local_server_ip+":"+local_server_port+">"+packetseperator;
		packet=packet+packet_to+packetseperator;
		packet=packet+ReceiveCancelPacket.received_from+packetseperator;
		packet=packet+ReceiveCancelPacket.received_callid+packetseperator;
		packet=packet+ReceiveCancelPacket.received_cseq+packetseperator;
		packet=packet+"User-Agent: "+local_user_agent+packetseperator;
		packet=packet+"Content-Length: 0"+packetseperator;	
		
		return packet;	
	}

	
	/**
	 * Answers the OPTIONS stored by receive_Options_packet; its To header is echoed without adding
	 * a tag, and it lists the accepted body type and allowed methods.
	 */
	public String get_options_200_Ok_Packet()
	{
		String packetseperator="\r\n";
		
		int sip_server_port = Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_PORT"));
		
		String local_server_ip, local_userid;
		int local_server_port;
		
		DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_IP");
		
		local_server_ip = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_IP");
		local_server_port = Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_PORT"));
		
		local_userid = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_USER_ID");

		
		String local_user_agent;
	
		local_user_agent=SIPSessionHandler.LOCAL_USER_AGENT;
			
		String packet="";
		
		String packet_via="";
		
		if(ReceiveOptionsPacket.received_via.contains("rport="))
		{
			packet_via=ReceiveOptionsPacket.received_via;
		}
		else
		{
			packet_via=ReceiveOptionsPacket.received_via.replace(";rport", ";rport="+sip_server_port);
		}
		
		packet=packet+ReceiveOptionsPacket.received_sip_version+" 200 OK"+packetseperator;
		packet=packet+packet_via+packetseperator;
		packet=packet+"Contact: <sip:"+local_userid+"@"+local_server_ip+":"+local_server_port+">"+packetseperator;
		packet=packet+ReceiveOptionsPacket.received_to+packetseperator;
		packet=packet+ReceiveOptionsPacket.received_from+packetseperator;
		packet=packet+ReceiveOptionsPacket.received_callid+packetseperator;
		packet=packet+ReceiveOptionsPacket.received_cseq+packetseperator;
		packet=packet+"User-Agent: "+local_user_agent+packetseperator;
		packet=packet+"Accept: application/sdp"+packetseperator;
		packet=packet+"Accept-Language: en"+packetseperator;
		packet=packet+"Allow: INVITE, ACK, CANCEL, BYE"+packetseperator;
		packet=packet+"Content-Length: 0"+packetseperator;	
		
		return packet;	
	}

	
	/**
	 * Rejects the INVITE in ReceivePacket with a 480 and a Warning line, using the same tag and
	 * Via rules as the other INVITE responses.
	 */
	public String get_480_Temporarily_Unavailable_Packet()
	{
		String packetseperator="\r\n";
		
		int sip_server_port = Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_PORT"));
		
		String local_server_ip, local_userid;
		int local_server_port;
		
		DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_IP");
		
		local_server_ip = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_IP");
		local_server_port = Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_PORT"));
		
		local_userid = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_USER_ID");

		
		String local_user_agent;
	
		local_user_agent=SIPSessionHandler.LOCAL_USER_AGENT;
			
		String packet="";
		
		String packet_via="";
		
		if(ReceivePacket.received_via.contains("rport="))
		{
			packet_via=ReceivePacket.received_via;
		}
		else
		{
			packet_via=ReceivePacket.received_via.replace(";rport", ";rport="+sip_server_port);
		}

		String packet_to="";
		
		if(ReceivePacket.received_to.contains("tag="))
		{
			packet_to=ReceivePacket.received_to;
		}
		else
		{
			packet_to=ReceivePacket.received_to+";tag="+CallDialougeToTag;
		}
		
		packet=packet+ReceivePacket.received_sip_version+" 480 Temporarily Unavailable"+packetseperator;
		packet=packet+packet_via+packetseperator;
		packet=packet+"Contact: <sip:"+local_userid+"@"+local_server_ip+":"+local_server_port+">"+packetseperator;
		packet=packet+packet_to+packetseperator;
		packet=packet+ReceivePacket.received_from+packetseperator;
		packet=packet+ReceivePacket.received_callid+packetseperator;
		packet=packet+ReceivePacket.received_cseq+packetseperator;
		packet=packet+"User-Agent: "+local_user_agent+packetseperator;
		packet=packet+"Warning: 399 reason \"User reject\""+packetseperator;
		packet=packet+"Content-Length: 0"+packetseperator;	
		
		return packet;	
	}

	
	/**
	 * Final 487 reply for the INVITE in ReceivePacket, built like the 480 but without a Warning
	 * header.
	 */
	public String get_487_Request_Terminated_packet()
	{
		String packetseperator="\r\n";
		
		int sip_server_port = Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_PORT"));
		
		String local_server_ip, local_userid;
		int local_server_port;
		
		DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_IP");
		
		local_server_ip = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_IP");
		local_server_port = Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_PORT"));
		
		local_userid = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_USER_ID");

		
		String local_user_agent;
	
		local_user_agent=SIPSessionHandler.LOCAL_USER_AGENT;
			
		String packet="";
		
		String packet_via="";
		
		if(ReceivePacket.received_via.contains("rport="))
		{
			packet_via=ReceivePacket.received_via;
		}
		else
		{
			packet_via=ReceivePacket.received_via.replace(";rport", ";rport="+sip_server_port);
		}

		String packet_to="";
		
		if(ReceivePacket.received_to.contains("tag="))
		{
			packet_to=ReceivePacket.received_to;
		}
		else
		{
			packet_to=ReceivePacket.received_to+";tag="+CallDialougeToTag;
		}
		
		packet=packet+ReceivePacket.received_sip_version+" 487 Request Terminated"+packetseperator;
		packet=packet+packet_via+packetseperator;
		packet=packet+"Contact: <sip:"+local_userid+"@"+local_server_ip+":"+local_server_port+">"+packetseperator;
		packet=packet+packet_to+packetseperator;
		packet=packet+ReceivePacket.received_from+packetseperator;
		packet=packet+ReceivePacket.received_callid+packetseperator;
		packet=packet+ReceivePacket.received_cseq+packetseperator;
		packet=packet+"User-Agent: "+local_user_agent+packetseperator;
		packet=packet+"Content-Length: 0"+packetseperator;	
		
		return packet;	
	}

	
	/**
	 * Answers the re-INVITE that receive_ReInvite_packet stored in ReceivePacket; the SDP repeats
	 * the original local port, so local media stays where it was.
	 */
	public String get_ReInvite_200_OK_packet()
	{
		String packetseperator="\r\n";
		
		int sip_server_port = Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_PORT"));
		
		String local_server_ip, local_userid;
		int local_server_port;
		
		DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_IP");
		
		local_server_ip = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_IP");
		local_server_port = Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_PORT"));
		
		local_userid = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_USER_ID");

		
		String local_user_agent;
	
		local_user_agent=SIPSessionHandler.LOCAL_USER_AGENT;
		int rtp_server_port=RTPListenerPort;
			
		//##############prepare sdp section.
		
		String sdpstr="";
		
		sdpstr=sdpstr+"v=0"+packetseperator;
		sdpstr=sdpstr+"o="+local_user_agent+" 0 1 IN IP4 "+ local_server_ip +packetseperator;
		sdpstr=sdpstr+"s="+local_user_agent+packetseperator;
		sdpstr=sdpstr+"c=IN IP4 "+local_server_ip +packetseperator;
		sdpstr=sdpstr+"t=0 0"+packetseperator;
		sdpstr=sdpstr+"m=audio "+ rtp_server_port +" RTP/AVP 97 98 0 3 8 101"+packetseperator; // AMR, AMR-WB, PCMU, GSM, PCMA, telephone-event
		sdpstr=sdpstr+"a=rtpmap:97 AMR/8000"+packetseperator;
		sdpstr=sdpstr+"a=rtpmap:98 AMR-WB/16000"+packetseperator;
		sdpstr=sdpstr+"a=rtpmap:0 PCMU/8000"+packetseperator;
		sdpstr=sdpstr+"a=rtpmap:3 GSM/8000"+packetseperator;
		sdpstr=sdpstr+"a=rtpmap:8 PCMA/8000"+packetseperator;
		sdpstr=sdpstr+"a=rtpmap:96 GSM-EFR/8000"+packetseperator;
		sdpstr=sdpstr+"a=rtpmap:101 telephone-event/8000"+packetseperator;
		sdpstr=sdpstr+"a=fmtp:101 0-16"+packetseperator;
		sdpstr=sdpstr+"a=sendrecv"+packetseperator;
			
		String packet="";
		packet=packet+ReceivePacket.received_sip_version+" 200 OK"+packetseperator;
		// Unlike the other responses, every "rport" substring is replaced unconditionally, e.g.
		// ";rport" becomes ";rport=5060".
		packet=packet+ReceivePacket.received_via.replaceAll("rport", "rport="+sip_server_port)+packetseperator;
		packet=packet+"Contact: <sip:"+local_userid+"@"+local_server_ip+":"+local_server_port+">"+packetseperator;
		packet=packet+ReceivePacket.received_to+packetseperator;
		packet=packet+ReceivePacket.received_from+packetseperator;
		packet=packet+ReceivePacket.received_callid+packetseperator;
		packet=packet+ReceivePacket.received_cseq+packetseperator;
		packet=packet+"User-Agent: "+local_user_agent+packetseperator;
		packet=packet+"Allow-Events: presence, kpml, talk"+packetseperator;
		packet=packet+"Content-Type: application/sdp"+packetseperator;
		packet=packet+"Content-Length: "+sdpstr.length()+packetseperator;
		packet=packet+packetseperator;
		packet=packet+sdpstr;
		
		return packet;	
	}


	/**
	 * Stores the WWW-Authenticate challenge; the caller must then request a fresh INVITE to send
	 * credentials.
	 */
	public void receive_401_Unauthorised_packet(PacketParser parsedpacket)
	{
		ReceivewwwAuthenticate=parsedpacket.received_www_authenticate;
	}
	
	public void receive_100_Trying_packet(PacketParser parsedpacket)
	{

	}
	
	/**
	 * Learns the callee's tag, which later ACK, BYE and CANCEL headers use, and starts a ringback
	 * tone that plays until stopRingbackTone runs.
	 */
	public void receive_180_Ringing_packet(PacketParser parsedpacket)
	{
		CallDialougeToTag=parsedpacket.packet_to_tag;
		
		startRingbackTone();
		//stop this ringing tone when you receive 200OK/other events
	}
	
	/**
	 * Learns the callee's tag and media endpoint from the answer SDP, then starts audio before
	 * telling CallActivity the call connected. No ACK is sent from here.
	 */
	public void receive_Invite_200_OK_packet(PacketParser parsedpacket)
	{
		CallDialougeToTag=parsedpacket.packet_to_tag;
		
		SIPSessionHandler.RTP_RECEIVER_IP = parsedpacket.packet_rtp_server;
		SIPSessionHandler.RTP_RECEIVER_PORT = parseRtpPort(parsedpacket.packet_rtp_port, SIPSessionHandler.RTP_RECEIVER_PORT);
		
		Log.d(TAG,"Remote RTP Server:"+SIPSessionHandler.RTP_RECEIVER_IP+" Remote RTP Port:"+SIPSessionHandler.RTP_RECEIVER_PORT);
		startAudioCall();
		
		sendActionToCallActivity("CALL_INTENT_CONNECTED","");
	}
	
	/**
	 * For an incoming call, audio starts once the caller ACKs the 200 OK, using the endpoint taken
	 * from the INVITE or a later re-INVITE.
	 */
	public void receive_ACK_packet(PacketParser parsedpacket)
	{
		startAudioCall();
	}
	
	public void receive_Options_packet(PacketParser parsedpacket) { 
		ReceiveOptionsPacket=parsedpacket;
	}
		
	/**
	 * Keeps the BYE so get_Bye_200_Ok_Packet can answer it, then tears audio down and notifies
	 * CallActivity.
	 */
	public void receive_Bye_packet(PacketParser parsedpacket)
	{
		ReceivePacket=parsedpacket;
		stopAudioCall();
		sendActionToCallActivity("CALL_INTENT_BYE","");
	}
	
	public void receive_Bye_200_OK_packet(PacketParser parsedpacket)
	{

	} 
	

	public void receive_Cancel_200_OK_packet(PacketParser parsedpacket)
	{

	}
	
	/**
	 * Stores the re-INVITE for get_ReInvite_200_OK_packet and moves the audio stream to the new
	 * remote endpoint.
	 */
	public void receive_ReInvite_packet(PacketParser parsedpacket)
	{
		ReceivePacket=parsedpacket;
		
		SIPSessionHandler.RTP_RECEIVER_IP = parsedpacket.packet_rtp_server;
		SIPSessionHandler.RTP_RECEIVER_PORT = parseRtpPort(parsedpacket.packet_rtp_port, SIPSessionHandler.RTP_RECEIVER_PORT);
		
		Log.d(TAG,"New Remote RTP Server:"+SIPSessionHandler.RTP_RECEIVER_IP+"New Remote RTP Port:"+SIPSessionHandler.RTP_RECEIVER_PORT);
		
		restartAudioCall();
	}

	/**
	 * Keeps the CANCEL for get_Cancel_200_OK_packet, stops ringing and audio, and reports the
	 * cancel to CallActivity.
	 */
	public void receive_Cancel_packet(PacketParser parsedpacket) { 
		ReceiveCancelPacket=parsedpacket;
		
		stopRinging();
		stopAudioCall();
		sendActionToCallActivity("CALL_INTENT_CANCEL","");
	}
	
	/**
	 * 403, 408 and 487 are all reported to the UI as CALL_INTENT_USER_UNAVAILABLE; only 480 is
	 * mapped to busy.
	 */
	public void receive_403_forbidden_packet(PacketParser parsedpacket)
	{
		sendActionToCallActivity("CALL_INTENT_USER_UNAVAILABLE","");
	}

	
	public void receive_408_request_timeout_packet(PacketParser parsedpacket)
	{
		sendActionToCallActivity("CALL_INTENT_USER_UNAVAILABLE","");
	}

	
	/**
	 * Also silences any ringback or ringing before reporting the callee as busy.
	 */
	public void receive_480_tempory_unavailable_packet(PacketParser parsedpacket)
	{
		stopRingbackTone();
		stopRinging();
		sendActionToCallActivity("CALL_INTENT_USER_BUSY","");
	}
	
	
	public void receive_487_request_terminated(PacketParser parsedpacket)
	{
		sendActionToCallActivity("CALL_INTENT_USER_UNAVAILABLE","");
	}

	
	/**
	 * Shares the field with the 401 handler; the "Proxy-" prefix of the stored text later selects
	 * Proxy-Authorization.
	 */
	public void receive_407_Proxy_Authentication_Required(PacketParser parsedpacket)
	{
		ReceivewwwAuthenticate=parsedpacket.received_proxy_authenticate;
	}
	
	
	/**
	 * Builds a Digest answer from the challenge text. The text is split on spaces, so quoted
	 * values must not contain spaces. The first token containing realm or nonce supplies the text
	 * between its first and last quote, and an algorithm token supplies what follows its last '=',
	 * minus commas. The default algorithm is MD5.
	 */
	private String get_www_authenticate_packet(String authstr)
	{
		String authpacket="";
		
		String sip_server_ip = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_IP");
		int sip_server_port = Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_SIP_SERVER_PORT"));
		
		DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_IP");
		Integer.parseInt(DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_PORT"));
		
		String local_userid = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_USER_ID");
		
		String local_userpass = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_USER_PASSWORD");
		String realm="",nonce="",algorithm="MD5"; 
		
		String authstring_part[] = authstr.split(" ");
		
		for(String auth_string:authstring_part)
		{
			if(auth_string.contains("realm"))
			{
				realm=auth_string.substring(auth_string.indexOf('"')+1, auth_string.lastIndexOf('"'));
			}
			else if(auth_string.contains("nonce"))
			{
				nonce=auth_string.substring(auth_string.indexOf('"')+1, auth_string.lastIndexOf('"'));
			}
			else if(auth_string.contains("algorithm"))
			{
				algorithm=auth_string.substring(auth_string.lastIndexOf('=')+1).replace(",", "");
			}
		}

		// The second token is the scheme, e.g. "WWW-Authenticate: Digest realm=…" gives "Digest".
		// A challenge with fewer than two tokens throws ArrayIndexOutOfBoundsException.
		String authname=authstring_part[1];
		
		// Digest response: MD5(MD5(user:realm:pass):nonce:MD5(INVITE:uri))
		String uri="sip:"+sip_server_ip+":"+sip_server_port+"";
		String md5_1=SIPGeneralFunctions.get_md5_string(local_userid+":"+realm+":"+local_userpass);
		String md5_2=SIPGeneralFunctions.get_md5_string("INVITE:"+uri);
		String response=SIPGeneralFunctions.get_md5_string(md5_1+":"+nonce+":"+md5_2);
		
		// The result starts with "Authorization: ", and get_Invite_packet prefixes "Proxy-" when
		// answering a 407.
		authpacket=authpacket+"Authorization: "+authname+" username=\""+local_userid+"\",realm=\""+realm+"\",nonce=\""+nonce+"\",uri=\""+uri+"\",response=\""+response+"\",algorithm="+algorithm;

		return authpacket;
	}
	

// ##################################################### RTP Section #########################################
	

	public void startAudioCall()
	{
		// Startup order: tones stop and the speaker is turned off first on every call, then the
		// IN_CALL check returns early, so a repeated 200 OK or ACK never rejoins the stream.
		stopRingbackTone();
		stopRinging();
		
		speakerOff();
		if(CallState.equals(IN_CALL))
		{
			return;
		}
		CallState=IN_CALL;
		
		try {

			// Uses the static objects from createRTPsocket. If stopAudioCall has already nulled
			// them, the NullPointerException is not caught here.
			AudioManager m_AudioManager = SIPSessionHandler.RTPAudioManager;
			m_AudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			m_AudioManager.setSpeakerphoneOn(false);
			AudioGroup m_AudioGroup = SIPSessionHandler.RTPAudioGroup;
			m_AudioGroup.setMode(AudioGroup.MODE_NORMAL);
			AudioStream m_AudioStream = SIPSessionHandler.RTPAudioStream;
            // The codec is fixed to AMR, whatever the remote SDP lists.
            m_AudioStream.setCodec(AudioCodec.AMR);
			m_AudioStream.setMode(AudioStream.MODE_NORMAL);
			// The remote endpoint comes from the last INVITE, 200 OK or re-INVITE SDP; an
			// unresolvable host is only logged, and audio stays unjoined.
			m_AudioStream.associate(InetAddress.getByName(SIPSessionHandler.RTP_RECEIVER_IP), SIPSessionHandler.RTP_RECEIVER_PORT);
			m_AudioStream.join(m_AudioGroup);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * CallState is cleared first, so the dialog is no longer marked in-call even if the teardown
	 * below throws. If any static is already null, the NullPointerException skips the remaining
	 * steps, and the later fields are not nulled.
	 */
	public void stopAudioCall()
	{
		CallState="";
		try
		{
			SIPSessionHandler.RTPAudioStream.join(null);
			SIPSessionHandler.RTPAudioStream.release();
			SIPSessionHandler.RTPAudioGroup.setMode(AudioGroup.MODE_ON_HOLD);
			SIPSessionHandler.RTPAudioManager.setMode(AudioManager.MODE_NORMAL);
			
			SIPSessionHandler.RTPAudioStream=null;
			SIPSessionHandler.RTPAudioGroup=null;
			SIPSessionHandler.RTPAudioManager=null;
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Detaches the stream, points it at the new endpoint from receive_ReInvite_packet, and joins a
	 * newly created AudioGroup that also replaces the static one. A null stream throws
	 * NullPointerException, which is not caught.
	 */
	public void restartAudioCall()
	{
		try {
			AudioStream m_AudioStream = SIPSessionHandler.RTPAudioStream;
			m_AudioStream.join(null);
			m_AudioStream.associate(InetAddress.getByName(SIPSessionHandler.RTP_RECEIVER_IP), SIPSessionHandler.RTP_RECEIVER_PORT); 
			SIPSessionHandler.RTPAudioGroup = new AudioGroup();
			AudioGroup m_AudioGroup = SIPSessionHandler.RTPAudioGroup;
			m_AudioStream.join(m_AudioGroup);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Binds a new AudioStream to the stored local UDP IP on a system-chosen port. The audio
	 * manager and group statics are replaced before the stream is created, so on failure they are
	 * already new while RTPListenerPort keeps its previous value (0 for a new dialog).
	 */
	private void createRTPsocket() {
		
		String local_server_ip = DB.retrieveKey(context, DB.Table.SIPSettings, "KEY_LOCAL_UDP_IP");
		
		try {
			SIPSessionHandler.RTPAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			SIPSessionHandler.RTPAudioGroup = new AudioGroup();
			SIPSessionHandler.RTPAudioStream = new AudioStream(InetAddress.getByName(local_server_ip));
			SIPSessionHandler.RTP_LISTENER_PORT = SIPSessionHandler.RTPAudioStream.getLocalPort();
			RTPListenerPort=SIPSessionHandler.RTP_LISTENER_PORT;
			Log.d(TAG,"RTP Port:"+RTPListenerPort);
		}
		catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
	
	 public void startRingbackTone() {

        // Created lazily on the voice-call stream at 50 on ToneGenerator's 0..100 volume scale, so
        // repeated 180s reuse one generator.
        if (mRingbackTone == null) {
            // The volume relative to other sounds in the stream
            int toneVolume = 50;
            mRingbackTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, toneVolume);
        }
        mRingbackTone.startTone(ToneGenerator.TONE_CDMA_LOW_PBX_L);
    }
	 
	 /**
	  * Releases the generator and nulls it so the next start builds a fresh one. It also schedules
	  * a check 2000 ms later that stops mRingtone if one exists by then.
	  */
	 public void stopRingbackTone() {
	        if (mRingbackTone != null) {
	            mRingbackTone.stopTone();
	            mRingbackTone.release();
	            mRingbackTone = null;
            }
	        
	        ringbackStopHandlerExecutor = new Runnable() {
				@Override
				public void run() {
					if(mRingtone!=null)
					mRingtone.stop();
				} 
			};
			
	        ringbackStopHandler.postDelayed(ringbackStopHandlerExecutor, 2000);

	    }
	 
	 /**
	  * Vibrates with the pattern {off 0, on 1000, off 1000}, repeating from index 1, i.e. one
	  * second on and one second off until cancelled.
	  */
	 public void startRinging() {

		 	//Vibration
		 	Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	        long[] pattern = {0, 1000, 1000};

	        // The '1' here means to repeat, starting with index 1 of the pattern: our 1-second delay
	        v.vibrate(pattern, 1);
	        
	        // Get instance of AudioManager
	   	    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	   	    // The default ringtone only plays when the ring stream volume is above zero; otherwise
	   	    // the phone only vibrates and mRingtone keeps its previous value.
	   	    if(audioManager.getStreamVolume(AudioManager.STREAM_RING) > 0) {   
	            // Getting the user sound settings
	            String SoundURI = Settings.System.DEFAULT_RINGTONE_URI.toString();
	            mRingtone = RingtoneManager.getRingtone(context, Uri.parse(SoundURI));
	            mRingtone.play();
	   	    }//end if volume>0
		}
	    
	    /**
	     * Cancels vibration and stops the ringtone now, then schedules another stop on
	     * ringStopHandler 2000 ms later.
	     */
	    public void stopRinging() {
			Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			v.cancel();
			
			if(mRingtone!=null)
			mRingtone.stop();
			
			ringStopHandlerExecutor = new Runnable() {
				@Override
				public void run() {
					if(mRingtone!=null)
					mRingtone.stop();
				}
			};
			
			ringStopHandler.postDelayed(ringStopHandlerExecutor, 2000);

		 }
	    
		/**
		 * Both speaker toggles check for null because stopAudioCall clears the shared
		 * AudioManager.
		 */
		public void speakerOn()
		{
	      if(SIPSessionHandler.RTPAudioManager!= null)
	      {
	    	  SIPSessionHandler.RTPAudioManager.setSpeakerphoneOn(true);
	      }
		}

		public void speakerOff()
		{
		  if(SIPSessionHandler.RTPAudioManager!= null)
	      {	
	    	  SIPSessionHandler.RTPAudioManager.setSpeakerphoneOn(false);
	      }
		}

		/**
		 * Every call event goes to CallActivity as an action/extra pair. NEW_TASK is required when
		 * context is not an Activity, and CLEAR_TOP removes activities stacked above an existing
		 * CallActivity.
		 */
		private void sendActionToCallActivity(String indicator, String value)
		{
			Intent call_activity_intent = new Intent(context, CallActivity.class);
			call_activity_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			call_activity_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			call_activity_intent.putExtra("CALL_INTENT_ACTION", indicator);
			call_activity_intent.putExtra("CALL_INTENT_EXTRA", value);
			context.startActivity(call_activity_intent);
		}		

		/**
		 * Stops the ringback and sends a CANCEL for the last INVITE; it needs get_Invite_packet to
		 * have run so InviteBranch and the CSeq match that request.
		 */
		public void cancel_this_call()
		{
			stopRingbackTone();
			String cancelpacket=get_Cancel_packet();
			SIPUDPSenderService.sendSIPUDPPacket(context, cancelpacket);
		}
		

}
