/*
 * String constants for building and reading SIP messages: the CRLF line separator, request method
 * names, header names, challenge parameter names, and response status lines that pair a code with
 * its reason phrase.
 */
package com.solveno.sipmanager.packet;

public class PacketConstant {

	
	//LineSeperator
	public static final String PACKET_LINE_SEPERATOR = "\r\n";
	
	//PACKET METHOD
	public static final String PACKET_INVITE = "INVITE";
	public static final String PACKET_ACK = "ACK";
	public static final String PACKET_BYE = "BYE";
	public static final String PACKET_OPTIONS = "OPTIONS";
	public static final String PACKET_REGISTER = "REGISTER";
	public static final String PACKET_CANCEL = "CANCEL";
	
	//PACKET KEYS
	public static final String PACKET_KEY_VIA="Via";
	public static final String PACKET_KEY_MAX_FORWARDS = "Max-Forwards";
	public static final String PACKET_KEY_FROM = "From";
	public static final String PACKET_KEY_TO = "To";
	public static final String PACKET_KEY_CALL_ID = "Call-ID";
	public static final String PACKET_KEY_CSEQ = "CSeq";
	public static final String PACKET_KEY_CONTACT = "Contact";
	public static final String PACKET_KEY_USER_AGENT = "User-Agent";
	public static final String PACKET_KEY_DATE = "Date";
	public static final String PACKET_KEY_SERVER = "Server";
	public static final String PACKET_KEY_ALLOW = "Allow";
	public static final String PACKET_KEY_SUPPORTED = "Supported";
	public static final String PACKET_KEY_CONTENT_LENGTH = "Content-Length";
	public static final String PACKET_KEY_CONTENT_TYPE = "Content-Type";

	public static final String PACKET_KEY_WWW_AUTHENTICATE = "WWW-Authenticate";
	public static final String PACKET_KEY_PROXY_AUTHENTICATE = "Proxy-Authenticate";
	
	/**
	 * Parameter names found inside a WWW-Authenticate or Proxy-Authenticate value, lowercase as
	 * they appear there.
	 */
	public static final String PACKET_KEY_REALM = "realm";
	public static final String PACKET_KEY_NONCE = "nonce";
	public static final String PACKET_KEY_ALGORITHM = "algorithm";
	public static final String PACKET_KEY_OPAQUE = "opaque";
	public static final String PACKET_KEY_QOP = "qop";
	
	//Response claasses
	public static final String PACKET_401_UNAUTHORISED = "401 Unauthorized";
	public static final String PACKET_407_PROXY_AUTHENTICATION_REQUIRED = "407 Proxy Authentication Required";
	public static final String PACKET_200_OK = "200 OK";
	public static final String PACKET_100_TRYING = "100 Trying";
	public static final String PACKET_180_RINGING = "180 Ringing";
	public static final String PACKET_603_DECLINED = "603 Declined";
	public static final String PACKET_487_REQUEST_TERMINATE = "487 Request Terminated";
	public static final String PACKET_480_TEMPORARY_UNAVAILABLE = "480 Temporarily Unavailable";
	public static final String PACKET_408_REQUEST_TIMEOUT = "408 Request Timeout";
	public static final String PACKET_403_FORBIDDEN = "403 Forbidden";
}
