/*
 * Builds the text of a SIP REGISTER request for one registration dialog, and adds a digest
 * Authorization header once a 401 challenge has been stored. The constructor fixes the Call-ID,
 * rinstance and From tag for the life of the object. get_Register_packet reads the server and
 * local addresses from the settings table on every call, so a changed stored address shows up in
 * the next packet. receive_401_unauthorised_packet must run before the next get_Register_packet
 * for that packet to carry credentials, and every later packet reuses the same stored challenge.
 */
package com.solveno.sipmanager.packet;

import android.content.Context;

import com.solveno.sipmanager.SIPGeneralFunctions;
import com.solveno.sipmanager.SIPSessionHandler;
import com.solveno.util.DB;
import com.solveno.util.Log;

import java.util.HashMap;

public class RegisterDialouge {

	public String RegisterBranch;
	private String received_www_authenticate = null;
	public String RegisterCallID;
	/**
	 * This counter is static, so all instances share one CSeq. Each built packet increments it, so
	 * consecutive REGISTERs carry 1, 2, 3 and so on, even across new dialog objects.
	 */
	public static int local_register_cseq = 0;
	public String RegisterRinstance;
	public String RegisterTag;
	private Context cntx;
	
	/**
	 * Maps each challenge nonce to the last nonce-count sent for it. The count is kept as the
	 * eight-digit zero-padded string that goes into the nc parameter.
	 */
	private HashMap<String,String> noncerescount = new HashMap<>();
	
	public RegisterDialouge(Context c) {
		
		String local_userid = DB.retrieveKey(c,DB.Table.SIPSettings,"KEY_USER_ID");
		
		cntx = c;
		// The Call-ID uses the counter's value at construction time, so a dialog created before
		// any packet is sent derives its Call-ID from "0".
		RegisterCallID =  SIPGeneralFunctions.get_call_id_string(local_userid,""+local_register_cseq);
		RegisterRinstance = SIPGeneralFunctions.get_rinstance_string();
		RegisterTag = SIPGeneralFunctions.get_tag_string();
	}

	public String get_Register_packet(){
		
		String sip_server_ip = DB.retrieveKey(cntx,DB.Table.SIPSettings,"KEY_SIP_SERVER_IP");
		int sip_server_port =  Integer.parseInt(DB.retrieveKey(cntx,DB.Table.SIPSettings,"KEY_SIP_SERVER_PORT"));
		String local_server_ip = DB.retrieveKey(cntx, DB.Table.SIPSettings, "KEY_LOCAL_UDP_IP");
		int local_server_port = Integer.parseInt(DB.retrieveKey(cntx, DB.Table.SIPSettings, "KEY_LOCAL_UDP_PORT"));
		String local_userid = DB.retrieveKey(cntx,DB.Table.SIPSettings,"KEY_USER_ID");
		// Each request gets a new branch, derived from the CSeq value before this packet
		// increments it.
		RegisterBranch = SIPGeneralFunctions.get_branch_string(local_userid,""+local_register_cseq);
		
		String local_call_id = RegisterCallID;
		String local_user_agent = SIPSessionHandler.LOCAL_USER_AGENT;
		String local_branch = RegisterBranch;
		String rinstance = RegisterRinstance;
		String local_from_tag = RegisterTag;
		String packetseperator =  "\r\n";
		
		String packet = "REGISTER sip:"+sip_server_ip+":"+sip_server_port+" SIP/2.0"+packetseperator+
						"Via: SIP/2.0/UDP "+local_server_ip+":"+local_server_port+";branch="+local_branch+";rport"+packetseperator+
						"Max-Forwards: 70"+packetseperator+
						"Contact: <sip:"+local_userid+"@"+local_server_ip+":"+local_server_port+">"+packetseperator+
						"To: <sip:"+local_userid+"@"+sip_server_ip+":"+sip_server_port+">"+packetseperator+
						"From: <sip:"+local_userid+"@"+sip_server_ip+":"+sip_server_port+">;tag="+local_from_tag+packetseperator+
						"Call-ID: "+local_call_id+packetseperator+
						"CSeq: "+(++local_register_cseq)+" REGISTER"+packetseperator+
						"Allow: INVITE, ACK, CANCEL, BYE, REFER, MESSAGE, SUBSCRIBE, INFO"+packetseperator+
						"Expires: 120"+packetseperator+
						"User-Agent: "+local_user_agent+packetseperator;
		
		// A stored challenge is used only if it is longer than 25 characters; null or shorter
		// values produce a REGISTER without credentials.
		if(received_www_authenticate!=null && received_www_authenticate.length()>25){
			packet  += ""+get_www_authenticate_packet(received_www_authenticate)+packetseperator;
		}
		
		
		// Content-Length is the last header and has no trailing CRLF, so any header added later
		// must go above it.
		packet = packet	+"Allow-Events: presence, kpml, talk"+packetseperator+
						"Content-Length: 0";
		
		return packet;
		
	}

	
	/**
	 * Only the raw challenge text is kept here; the digest is computed later, inside
	 * get_Register_packet.
	 */
	public void receive_401_unauthorised_packet(PacketParser packet){
		received_www_authenticate = packet.received_www_authenticate;
	}
	
	private String get_www_authenticate_packet(String authstr){
		
		Log.d("__Lg:", "Getting auth packet......");
		
		String sip_server_ip = DB.retrieveKey(cntx,DB.Table.SIPSettings,"KEY_SIP_SERVER_IP");
		int sip_server_port =  Integer.parseInt(DB.retrieveKey(cntx,DB.Table.SIPSettings,"KEY_SIP_SERVER_PORT"));
		String local_server_ip = DB.retrieveKey(cntx, DB.Table.SIPSettings, "KEY_LOCAL_UDP_IP");
		int local_server_port = Integer.parseInt(DB.retrieveKey(cntx, DB.Table.SIPSettings, "KEY_LOCAL_UDP_PORT"));
		String local_userid = DB.retrieveKey(cntx,DB.Table.SIPSettings,"KEY_USER_ID");
		String local_userpass = DB.retrieveKey(cntx,DB.Table.SIPSettings,"KEY_USER_PASSWORD");
				
		String authpacket;
			
		String realm = "";
		String nonce = "";
		String opaque = "";
		String qop = "";
		// MD5 unless the challenge names another (RFC 2617 3.2.1); it is written as MD5 either way.
		String algorithm = "MD5";
		
		//type of authorization.. can be digest, basic, negotiate
		String[] split = authstr.split(" ");
		// The second space-separated token is written after "Authorization:" as the scheme name. A
		// challenge with no space leaves it empty.
		String name = split.length > 1 ? split[1] : "";
		
		// Each token is tested in the order realm, nonce, algorithm, qop, opaque, and the first
		// name it contains wins. A quoted value that contains a space is cut there, and its pieces
		// are parsed as separate tokens.
		for(String splitelm : split){
			if(splitelm.contains("realm")){
				realm = get_quoted_value(splitelm);
			}else if(splitelm.contains("nonce")){
				nonce = get_quoted_value(splitelm);
			}else if(splitelm.contains("algorithm")){
				algorithm = "MD5";
			}else if(splitelm.contains("qop")){
				qop = get_quoted_value(splitelm);
			}else if(splitelm.contains("opaque")){
				opaque = get_quoted_value(splitelm);
			} 
		}//end for:----->each split elements
		
			String response,uri = "sip:"+sip_server_ip+":"+sip_server_port+"";
			//Now Lets make digest
			Log.d("__Lg:", "MD5one:"+local_userid+":"+realm);
			// MD5one hashes user:realm:password. MD5two hashes REGISTER:uri, where uri is the
			// server address with no user part.
			String MD5one = SIPGeneralFunctions.get_md5_string(local_userid+":"+realm+":"+local_userpass);
			String MD5two = SIPGeneralFunctions.get_md5_string("REGISTER:"+uri);
			
			// With qop "auth", the response also mixes in the nonce-count, client nonce and qop.
			// Any other qop, including none, hashes only MD5one:nonce:MD5two.
			if(qop.equals("auth")){
				//quality of protection 
				
				String nc;
				// The count rises each time the same nonce is reused: the first use gives
				// "00000001" and the next "00000002". A new nonce starts again at one.
				if(noncerescount.containsKey(nonce)){
					int ncc = Integer.parseInt(noncerescount.get(nonce));
					nc 	= String.format("%08d", ncc+1);
					noncerescount.put(nonce, nc);
				}else{
					nc 	= String.format("%08d", 1);
					noncerescount.put(nonce, nc);
				}
				
				// The client nonce is an MD5 of the current time in milliseconds joined with the
				// user id, so it changes between packets.
				String cnonce = SIPGeneralFunctions.get_md5_string(System.currentTimeMillis()+local_userid); 
				
				Log.d("__Lg:", "____"+realm+"__"+uri+"____"+nonce+":"+nc+":"+cnonce+":"+qop+":"+MD5two);
				response = SIPGeneralFunctions.get_md5_string(MD5one+":"+nonce+":"+nc+":"+cnonce+":"+qop+":"+MD5two);
				
				authpacket = "Authorization: "+name+" username=\""+local_userid+"\",realm=\""+realm+"\",nonce=\""+nonce+"\",uri=\""+uri+"\",response=\""+response+"\",algorithm="+algorithm+",cnonce=\""+cnonce+"\",nc="+nc+",qop="+qop;
			
				// opaque is echoed back only when the challenge supplied one.
				if(!opaque.equals("")){
					authpacket = authpacket+",opaque=\""+opaque+"\"";
				}//end if:---->opaque included
			
			}else{
				
				response = SIPGeneralFunctions.get_md5_string(MD5one+":"+nonce+":"+MD5two);
				
				authpacket = "Authorization: "+name+" username=\""+local_userid+"\",realm=\""+realm+"\",nonce=\""+nonce+"\",uri=\""+uri+"\",response=\""+response+"\",algorithm="+algorithm;
			}
			
		
		
		Log.d("__Lg:", "Auth packet : "+authpacket);
		
		return authpacket;
		
	}
	
	/**
	 * Returns the text between the first and the last double quote, so the token realm="asterisk",
	 * gives asterisk. A token without two quotes gives "".
	 */
	private static String get_quoted_value(String elm){
		int start = elm.indexOf('"');
		int end = elm.lastIndexOf('"');
		if(start < 0 || end <= start){
			return "";
		}
		return elm.substring(start+1, end);
	}
	
	
}
