/*
 * Parses one SIP message text into stored header lines and a few extracted values. The constructor
 * runs parsePacket, which splits the start line into method or status, URI and version. It then
 * feeds each remaining line to parsePacketLine, which picks the header by the text before the
 * first colon. That method keeps the whole trimmed line and pulls out the branch, tags, users,
 * call id and display name. Once a Content-Length other than 0 is seen, later x=value lines are
 * collected as SDP and scanned for the RTP host and audio port. The three start-line fields are
 * static, so every instance shares them, and a response leaves an earlier request's URI in place.
 */
package com.solveno.sipmanager.packet;

import com.solveno.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class PacketParser {

	// received_packet string
	public static String received_packet_name = null;
	public static String received_uri = null;
	public static String received_sip_version = null;
	public String received_header = null;

	public String received_via = null;
	public String received_max_forword = null;
	public String received_from = null;
	public String received_to = null;
	public String received_contact = null;
	public String received_callid = null;
	public String received_cseq = null;
	public String received_useragent = null;
	public String received_date = null;
	public String received_server = null;
	public String received_allow = null;
	public String received_supported = null; 
	public String received_content_type = null; 
	public String received_content_length = null; 
	public String received_www_authenticate =null;//for uat validation
	public String received_proxy_authenticate =null;
	
	// received packet filtered data
	public String packet_branch = null;
	public String packet_call_id = null;
	public String packet_rtp_server = null;
	public String packet_rtp_port = null;
	public String packet_from_tag=null;
	public String packet_from_user=null;
	public String packet_to_tag=null;
	public String packet_to_user = null;
	public String display_str_from ="";
	// received packet sdp data
	public String received_sdp = "";
	//check is there any sdp in packet
	public boolean received_is_sdp = false;
	
	
	/**
	 * Parsing happens at construction. Calling parsePacket again on the same instance keeps
	 * earlier values for headers the new text lacks and appends to received_sdp.
	 */
	public PacketParser(String packet) {
		parsePacket(packet);
	}

	public void parsePacket(String packetstr) {
		try {
			BufferedReader bufReader = new BufferedReader(new StringReader(
					packetstr));
			String line = bufReader.readLine();
			if (line != null) {
				line = line.trim();
				int firstSpace = line.indexOf(' ');
				if (firstSpace != -1) {
					// A start line beginning with SIP is a status line; for example, 'SIP/2.0 180
					// Ringing' gives version 'SIP/2.0' and name '180 Ringing'. The firstSpace >= 3
					// check keeps substring(0, 3) in range.
					if (firstSpace >= 3 && line.substring(0, 3).toUpperCase().equals("SIP")) {
						// response send by uas agent
						// "180 Ringing","200 OK"
						received_packet_name = line.substring(firstSpace + 1, line.length());
						received_sip_version = line.substring(0, firstSpace);
					} else {
						// response send by uac agent
						// INVITE sip:1000001@203.0.113.10:5064
						// SIP/2.0
						int lastSpace = line.lastIndexOf(' ');
						received_packet_name = line.substring(0, firstSpace);
						if (lastSpace > firstSpace) {
							received_uri = line.substring(firstSpace + 1, lastSpace);
							received_sip_version = line.substring(lastSpace + 1, line.length());
						}
					}
				}

			}
			// Header and body lines go through the same method; the blank separator line matches
			// no branch and is dropped.
			while ((line = bufReader.readLine()) != null) {
				parsePacketLine(line);
			}

		} catch (IOException e) {
		}
	}

	private void parsePacketLine(String packetLine) {
		String tempstr =packetLine.trim();
		String key_str;
		// The key is the text before the first colon, or the whole line if there is none. Matching
		// is exact and case-sensitive, so a 'via:' line is ignored.
		if(tempstr.indexOf(':')!=-1)
			key_str = tempstr.substring(0,tempstr.indexOf(':'));
		else
			key_str = tempstr;
		
		if(key_str.equals(PacketConstant.PACKET_KEY_VIA)){
				received_via = tempstr;
				int branchIndex = tempstr.indexOf("branch=");
				if (branchIndex != -1) {
					// The branch starts after the 7 characters of 'branch=' and runs to a later
					// ';rport', or else to the end of the line. For example,
					// '...;branch=z9hG4bKab;rport' gives 'z9hG4bKab'. Any other parameter after
					// the branch stays in the value.
					int branchStart = branchIndex + 7;
					int rportIndex = tempstr.indexOf(";rport", branchStart);
					if (tempstr.contains("rport") && rportIndex != -1)
						packet_branch = tempstr.substring(branchStart, rportIndex);
					else
						packet_branch = tempstr.substring(branchStart, tempstr.length());
				}
		}
		else if(key_str.equals(PacketConstant.PACKET_KEY_MAX_FORWARDS)){
			received_max_forword = tempstr;
		}
		else if(key_str.equals(PacketConstant.PACKET_KEY_FROM)){
			received_from = tempstr;
			// For 'From: "Desk" <sip:42@h>;tag=7', the tag is everything after 'tag=' ('7'). The
			// user lies between the first 'sip:' and the first '@' ('42'). The display name lies
			// between 'From:' and '<sip:', with quotes removed ('Desk').
			if(tempstr.contains("tag="))
				packet_from_tag = tempstr.substring(tempstr.indexOf("tag=") + 4,tempstr.length());
			int fromSipIndex = tempstr.indexOf("sip:");
			int fromAtIndex = tempstr.indexOf("@");
			if (fromSipIndex != -1 && fromAtIndex >= fromSipIndex + 4)
				packet_from_user = tempstr.substring(fromSipIndex + 4, fromAtIndex);
			int fromKeyIndex = tempstr.indexOf("From:");
			int displayEnd = tempstr.indexOf("<sip:");
			if (fromKeyIndex != -1 && displayEnd >= fromKeyIndex + 5) {
				String displaystr = tempstr.substring(fromKeyIndex + 5, displayEnd);
				display_str_from = displaystr.trim().replaceAll("\"","");
			}
		}
		else if(key_str.equals(PacketConstant.PACKET_KEY_TO)){
			received_to = tempstr;
			// The To user is extracted only when the line also carries a tag.
			if(tempstr.contains("tag=")){
				packet_to_tag = tempstr.substring(tempstr.indexOf("tag=") + 4,tempstr.length());
				int toSipIndex = tempstr.indexOf("sip:");
				int toAtIndex = tempstr.indexOf("@");
				if (toSipIndex != -1 && toAtIndex >= toSipIndex + 4)
					packet_to_user = tempstr.substring(toSipIndex + 4, toAtIndex);
			}
		}
		else if(key_str.equals(PacketConstant.PACKET_KEY_CONTACT)){
			received_contact = tempstr;
		}
		else if(key_str.equals(PacketConstant.PACKET_KEY_CALL_ID)){
			received_callid = tempstr;
			// Takes everything after the first ': ', so 'Call-ID: abc@h' gives 'abc@h'.
			packet_call_id = tempstr.substring(tempstr.indexOf(": ")+2, tempstr.length());
			
		}
		else if(key_str.equals(PacketConstant.PACKET_KEY_CSEQ)){
			received_cseq = tempstr;
		}
		else if(key_str.equals(PacketConstant.PACKET_KEY_USER_AGENT)){
			received_useragent = tempstr;
		}
		else if(key_str.equals(PacketConstant.PACKET_KEY_DATE)){
			received_date = tempstr;
		}
		else if(key_str.equals(PacketConstant.PACKET_KEY_SERVER)){
			received_server = tempstr;
		}
		else if(key_str.equals(PacketConstant.PACKET_KEY_WWW_AUTHENTICATE)){
			received_www_authenticate = tempstr;
		}
		else if(key_str.equals(PacketConstant.PACKET_KEY_PROXY_AUTHENTICATE)){
			received_proxy_authenticate = tempstr;
		}
		else if(key_str.equals(PacketConstant.PACKET_KEY_ALLOW)){
			received_allow = tempstr;
		}
		else if(key_str.equals(PacketConstant.PACKET_KEY_SUPPORTED)){
			received_supported = tempstr;
		}
		else if(key_str.equals(PacketConstant.PACKET_KEY_CONTENT_TYPE)){
			received_content_type = tempstr;
		}
		else if(key_str.equals(PacketConstant.PACKET_KEY_CONTENT_LENGTH)){
			received_content_length = tempstr;
			// Body presence is judged by the last space-separated token; anything other than '0',
			// as in 'Content-Length: 142', turns on SDP collection. The flag never turns off, and
			// SDP-looking lines seen before this header are not kept.
			if(!tempstr.substring( tempstr.lastIndexOf(' ') + 1,tempstr.length()).equals("0")){
				//there is SDP
				Log.d("PacketParser__Lg","There is SDP");
				received_is_sdp = true;
			}
		}
		//sdp data
		else if(!received_is_sdp){
			
		}
		else if(chekSDPLine(tempstr)){
			// Each accepted SDP line is appended with CRLF, so received_sdp keeps the body lines
			// in arrival order.
			received_sdp = received_sdp + tempstr +PacketConstant.PACKET_LINE_SEPERATOR;
			parseSDPLine(tempstr);
		}
	}
	
	private boolean chekSDPLine(String packetLine){
		String tempstr =packetLine.trim();
		// An SDP line has '=' as its second character, like 'v=0'; the length check keeps
		// charAt(1) in range.
		return (tempstr.length() >= 2 && tempstr.charAt(1)=='=');
	}
	
	private void parseSDPLine(String packetLine){
		String tempstr =packetLine.trim();
		if(tempstr.charAt(0)=='o')
			packet_rtp_server = tempstr.substring(tempstr.lastIndexOf(" ")+1, tempstr.length());
		else if(tempstr.charAt(0)=='m'){
			// The port lies between 'audio ' and the space before 'RTP'. In 'm=audio 40000 RTP/AVP
			// 0', audio is at 2 and RTP at 14, so substring(8, 13) gives '40000'.
			int audioIndex = tempstr.lastIndexOf("audio");
			int rtpIndex = tempstr.lastIndexOf("RTP");
			if (audioIndex != -1 && rtpIndex - 1 >= audioIndex + 6)
				packet_rtp_port = tempstr.substring(audioIndex + 6, rtpIndex - 1);
		}
	}

}
