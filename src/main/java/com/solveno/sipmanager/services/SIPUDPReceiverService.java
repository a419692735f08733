/*
 * Takes raw SIP text from the UDP side, parses it and drives the matching dialogue in
 * SIPSessionHandler's shared state. startReceivedPacketAction keeps the caller's Context in a
 * static field and queues an intent. onHandleIntent then runs on the IntentService worker thread,
 * one intent at a time, and passes the text to handleActionReceivePacket. That method dispatches
 * on the start-line name and, for responses, on the CSeq method. Most branches look the dialogue
 * up by Call-ID, let it absorb the packet, and hand any reply strings to SIPUDPSenderService in
 * the order they must go out. Final outcomes remove the dialogue and clear
 * RUNNING_CALL_DIALOUGE_ID so a new incoming INVITE can be taken.
 */
package com.solveno.sipmanager.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.solveno.sipmanager.SIPSessionHandler;
import com.solveno.sipmanager.packet.CallDialouge;
import com.solveno.sipmanager.packet.PacketParser;
import com.solveno.sipmanager.packet.RegisterDialouge;
import com.solveno.util.DB;
import com.solveno.util.Log;
import com.solveno.util.Variables;

public class SIPUDPReceiverService extends IntentService {
	private String TAG = "SIPUDPReceiver__Lg";
	/**
	 * Set by every startReceivedPacketAction call and stays null until the first one. This
	 * Context, not the service itself, is what dialogues, DB lookups and the sender receive.
	 */
	private static Context cntx;

	private static final String PACKET_RECEIVE = "PACKET_RECEIVE";
	private static final String PACKET_STR = "PACKET_STR";

	public SIPUDPReceiverService() {
		super("SIPUDPReceiverService");
	}

	/**
	 * Returns as soon as the intent is queued; the packet is processed later on the service's
	 * worker thread.
	 */
	public static void startReceivedPacketAction(Context context,
			String packetStr) {
		Log.d("SIPUDPReceiver__Lg", "startReceivedPacketAction()");
		cntx = context;
		Intent intent = new Intent(context, SIPUDPReceiverService.class);
		intent.setAction(PACKET_RECEIVE);
		intent.putExtra(PACKET_STR, packetStr);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "onHandleIntent()");
		if (intent != null) {
			final String action = intent.getAction();
			// Intents with any other action, or a null intent, are ignored.
			if (PACKET_RECEIVE.equals(action)) {
				final String receivedpacket = intent
						.getStringExtra(PACKET_STR);
				handleActionReceivePacket(receivedpacket);
			}
		}
	}

	private void handleActionReceivePacket(String receivedpacket) {
		Log.d(TAG, "handleActionReceivePacket()");
		Log.d(TAG, "_________Received packet start_________\n"
							+ receivedpacket
							+ "\n_________received packet end_________");
			// The parser also fills static fields such as received_packet_name and
			// received_sip_version, read through the class. They describe the most recently parsed
			// packet, which holds here because intents are handled one after another.
			PacketParser packetParser = new PacketParser(receivedpacket);
			String packet_name = PacketParser.received_packet_name;
			// A 401 on REGISTER is matched to CURRENT_REGISTER_DIALOUGE, not looked up by Call-ID.
			// The dialogue absorbs the challenge, then builds a new REGISTER that is sent straight
			// away.
			if (packet_name.equals("401 Unauthorized")) {
				if (packetParser.received_cseq.contains("REGISTER")) {
					Log.d(TAG,"Unauthorised Register Found id : "+ packetParser.packet_call_id);
					RegisterDialouge registerDialouge = SIPSessionHandler.CURRENT_REGISTER_DIALOUGE;
					if (registerDialouge != null) {
						Log.d(TAG, "Unauthorised Register Found 2....");
						registerDialouge
								.receive_401_unauthorised_packet(packetParser);
						String registerpacket = registerDialouge
								.get_Register_packet();
						Log.d(TAG, "Sending Authorised Register....");
						SIPUDPSenderService.sendSIPUDPPacket(cntx,
								registerpacket);
					}

				} else {
					// A 401 on INVITE is answered with an ACK for the rejected INVITE and then a
					// new INVITE, both built after the dialogue absorbs the challenge; the
					// dialogue stays in the list. A 401 for any other method falls through and is
					// dropped.
					if (packetParser.received_cseq.contains("INVITE")) {
						CallDialouge callDialouge = SIPSessionHandler.CALL_DIALOUGE_LIST
								.get(packetParser.packet_call_id);
						if (callDialouge != null) {
							callDialouge
									.receive_401_Unauthorised_packet(packetParser);
							String ackpacket = callDialouge
									.get_InviteACK_Packet();
							SIPUDPSenderService.sendSIPUDPPacket(cntx,ackpacket);
							String invitepacket = callDialouge.get_Invite_packet();
							SIPUDPSenderService.sendSIPUDPPacket(cntx,invitepacket);
						}
						return;
					}
				}
			} else if (packet_name.equals("INVITE")) {
				// A retransmitted INVITE whose Call-ID is already known gets no new dialogue and
				// no reply here.
				if (!SIPSessionHandler.CALL_DIALOUGE_LIST
						.containsKey(packetParser.packet_call_id)) {
					Log.d(TAG, "New Invite found.......");
					// Only one call is handled at a time. An INVITE that arrives while a call is
					// running is dropped without any response.
					if (SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID != null) {
						Log.d(TAG, "A call already running.......");
					} else {
						// When CAN_CALL_RECEIVE is false, the INVITE is also dropped without a
						// response.
						if (Variables.CAN_CALL_RECEIVE) {
							CallDialouge calldialouge = new CallDialouge(cntx, packetParser);
							// The dialogue is registered before any reply goes out, so the later
							// ACK, CANCEL or BYE with the same Call-ID finds it.
							SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID = calldialouge.CallDialougeCallID;
							SIPSessionHandler.CALL_DIALOUGE_LIST.put(calldialouge.CallDialougeCallID,calldialouge);
							// The order is 100 Trying, then local ringing starts, then 180
							// Ringing.
							String packet100trying = calldialouge.get_100_Trying_Packet();
							SIPUDPSenderService.sendSIPUDPPacket(cntx,packet100trying);
							calldialouge.startRinging();
							String packet180ringing = calldialouge.get_180_Ringing_Packet();
							SIPUDPSenderService.sendSIPUDPPacket(cntx,packet180ringing);
						}
					}
				}
			} else {
				if (packet_name.equals("100 Trying")) {
					CallDialouge callDialouge = SIPSessionHandler.CALL_DIALOUGE_LIST.get(packetParser.packet_call_id);
					if (callDialouge != null) {
						callDialouge.receive_100_Trying_packet(packetParser);
						return;
					}
				} else {
					if (packet_name.equals("180 Ringing")) {
						CallDialouge callDialouge = SIPSessionHandler.CALL_DIALOUGE_LIST
								.get(packetParser.packet_call_id);
						if (callDialouge != null) {
							callDialouge.receive_180_Ringing_packet(packetParser);
							return;
						}
					} else {
						// A BYE from the peer is confirmed with 200 OK before the dialogue is
						// dropped and the line is freed.
						if (packet_name.equals("BYE")) {
							CallDialouge callDialouge = SIPSessionHandler.CALL_DIALOUGE_LIST
									.get(packetParser.packet_call_id);
							if (callDialouge != null) {
								callDialouge.receive_Bye_packet(packetParser);
								String bye200ok = callDialouge
										.get_Bye_200_Ok_Packet();
								SIPUDPSenderService.sendSIPUDPPacket(cntx,bye200ok);
								SIPSessionHandler.CALL_DIALOUGE_LIST
										.remove(packetParser.packet_call_id);
								SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID = null;
								return;
							}
						} else {
							if (packet_name.equals("ACK")) {
								CallDialouge callDialouge = SIPSessionHandler.CALL_DIALOUGE_LIST.get(packetParser.packet_call_id);
								if (callDialouge != null) {
									// Only incoming-call dialogues act on an ACK, which confirms
									// their 200 OK. An ACK for an outgoing dialogue is ignored.
									if (callDialouge.CallType
											.equals(callDialouge.INCOMMING_CALL)) {
										callDialouge.receive_ACK_packet(packetParser);
										return;
									}
								}
							} else {
								if (packet_name.equals("200 OK")) {
									// A 200 OK is routed by CSeq method, checked in the order
									// REGISTER, INVITE, BYE, CANCEL; the first substring match
									// wins. For example, "CSeq: 2 INVITE" reaches the INVITE
									// branch. A 200 OK for any other method is dropped.
									if (packetParser.received_cseq.contains("REGISTER")) {
										// Unlike the 401 path, this looks the register dialogue up
										// by Call-ID in REGISTER_DIALOUGE_LIST. It removes the
										// dialogue when found and only logs when not.
										RegisterDialouge registerDialouge = SIPSessionHandler.REGISTER_DIALOUGE_LIST
												.get(packetParser.packet_call_id);
										if (registerDialouge != null) {
											SIPSessionHandler.REGISTER_DIALOUGE_LIST
													.remove(packetParser.packet_call_id);
										}
										Log.d(TAG,
												"Register Packet List : "
														+ SIPSessionHandler.REGISTER_DIALOUGE_LIST
																.size());
										return;
									} else {
										// The callee answered. The ACK completes the INVITE
										// handshake, and the dialogue stays listed because the
										// call is now up.
										if (packetParser.received_cseq.contains("INVITE")) {
											CallDialouge callDialouge = SIPSessionHandler.CALL_DIALOUGE_LIST
													.get(packetParser.packet_call_id);
											if (callDialouge != null) {
												callDialouge
														.receive_Invite_200_OK_packet(packetParser);
												String ackpacket = callDialouge
														.get_InviteACK_Packet();
												SIPUDPSenderService.sendSIPUDPPacket(cntx,ackpacket);
												return;
											}
										} else {
											// Confirms a BYE this side sent. No reply is needed,
											// so the dialogue is simply dropped.
											if (packetParser.received_cseq.contains("BYE")) {
												CallDialouge callDialouge = SIPSessionHandler.CALL_DIALOUGE_LIST
														.get(packetParser.packet_call_id);
												if (callDialouge != null) {
													callDialouge
															.receive_Bye_200_OK_packet(packetParser);
													SIPSessionHandler.CALL_DIALOUGE_LIST
															.remove(packetParser.packet_call_id);
													SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID = null;
													return;
												}
											} else {
												// The peer accepted a CANCEL this side sent. The
												// dialogue is dropped and the line freed.
												if (packetParser.received_cseq
														.contains("CANCEL")) {
													CallDialouge callDialouge = SIPSessionHandler.CALL_DIALOUGE_LIST
															.get(packetParser.packet_call_id);
													if (callDialouge != null) {
														callDialouge
																.receive_Cancel_200_OK_packet(packetParser);
														SIPSessionHandler.CALL_DIALOUGE_LIST
																.remove(packetParser.packet_call_id);
														SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID = null;
														return;
													}
												}
											}
										}
									}
								} else {
									// The 403, 408, 480, 487 and 603 branches share one pattern:
									// the dialogue absorbs the final response, the response is
									// ACKed, the dialogue is removed and RUNNING_CALL_DIALOUGE_ID
									// is cleared.
									if (packet_name.equals("403 Forbidden")) {
										CallDialouge callDialouge = SIPSessionHandler.CALL_DIALOUGE_LIST
												.get(packetParser.packet_call_id);
										if (callDialouge != null) {
											callDialouge
													.receive_403_forbidden_packet(packetParser);
											String ackpacket = callDialouge
													.get_InviteACK_Packet();
											SIPUDPSenderService.sendSIPUDPPacket(cntx,ackpacket);
											SIPSessionHandler.CALL_DIALOUGE_LIST
													.remove(packetParser.packet_call_id);
											SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID = null;
											return;
										}
									} else {
										// A 407 is handled like a 401 on INVITE: ACK, then a
										// re-INVITE carrying the new credentials, with the
										// dialogue kept. Unlike the 401 branch, the CSeq method is
										// not checked.
										if (packet_name.equals("407 Proxy Authentication Required")) {
											CallDialouge callDialouge = SIPSessionHandler.CALL_DIALOUGE_LIST
													.get(packetParser.packet_call_id);
											if (callDialouge != null) {
												callDialouge
														.receive_407_Proxy_Authentication_Required(packetParser);
												String ackpacket = callDialouge
														.get_InviteACK_Packet();
												SIPUDPSenderService.sendSIPUDPPacket(cntx,ackpacket);
												String invitepacket = callDialouge.get_Invite_packet();
												SIPUDPSenderService.sendSIPUDPPacket(cntx,invitepacket);
												return;
											}
										} else {
											if (packet_name
													.equals("408 Request Timeout")) {
												CallDialouge callDialouge = SIPSessionHandler.CALL_DIALOUGE_LIST
														.get(packetParser.packet_call_id);
												if (callDialouge != null) {
													callDialouge
															.receive_408_request_timeout_packet(packetParser);
													String ackpacket = callDialouge
															.get_InviteACK_Packet();
													SIPUDPSenderService.sendSIPUDPPacket(cntx,ackpacket);
													SIPSessionHandler.CALL_DIALOUGE_LIST
															.remove(packetParser.packet_call_id);
													SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID = null;
													return;
												}
											} else {
												if (packet_name
														.equals("480 Temporarily Unavailable")) {
													CallDialouge callDialouge = SIPSessionHandler.CALL_DIALOUGE_LIST
															.get(packetParser.packet_call_id);
													if (callDialouge != null) {
														callDialouge
																.receive_480_tempory_unavailable_packet(packetParser);
														String ackpacket = callDialouge
																.get_InviteACK_Packet();
														SIPUDPSenderService.sendSIPUDPPacket(cntx,ackpacket);
														SIPSessionHandler.CALL_DIALOUGE_LIST
																.remove(packetParser.packet_call_id);
														SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID = null;
														return;
													}
												} else {
													if (packet_name
															.equals("487 Request Terminated")) {
														CallDialouge callDialouge = SIPSessionHandler.CALL_DIALOUGE_LIST
																.get(packetParser.packet_call_id);
														if (callDialouge != null) {
															callDialouge
																	.receive_487_request_terminated(packetParser);
															String ackpacket = callDialouge
																	.get_InviteACK_Packet();
															SIPUDPSenderService.sendSIPUDPPacket(cntx,ackpacket);
															SIPSessionHandler.CALL_DIALOUGE_LIST
																	.remove(packetParser.packet_call_id);
															SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID = null;
															return;
														}
													} else {
														// A CANCEL from the caller gets two replies in this
														// order: 200 OK for the CANCEL, then 487 Request
														// Terminated for the pending INVITE. The dialogue is
														// then dropped.
														if (packet_name
																.equals("CANCEL")) {
															CallDialouge callDialouge = SIPSessionHandler.CALL_DIALOUGE_LIST
																	.get(packetParser.packet_call_id);
															if (callDialouge != null) {
																callDialouge
																		.receive_Cancel_packet(packetParser);
																String cancel200okpacket = callDialouge
																		.get_Cancel_200_OK_packet();
																SIPUDPSenderService.sendSIPUDPPacket(cntx,cancel200okpacket);
																String requestTerminatedPacket = callDialouge
																		.get_487_Request_Terminated_packet();
																SIPUDPSenderService.sendSIPUDPPacket(cntx,requestTerminatedPacket);
																SIPSessionHandler.CALL_DIALOUGE_LIST
																		.remove(packetParser.packet_call_id);
																SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID = null;
																return;
															}
														} else {
															// RFC 3261 names it "603 Decline"; "603 Declined" matches too.
															if (packet_name
																	.startsWith("603 Decline")) {
																CallDialouge callDialouge = SIPSessionHandler.CALL_DIALOUGE_LIST
																		.get(packetParser.packet_call_id);
																if (callDialouge != null) {
																	// A decline ends the call as the callee's reject (480) does.
																	callDialouge
																			.receive_480_tempory_unavailable_packet(packetParser);
																	String ackpacket = callDialouge
																			.get_InviteACK_Packet();
																	SIPUDPSenderService.sendSIPUDPPacket(cntx,ackpacket);
																	SIPSessionHandler.CALL_DIALOUGE_LIST
																			.remove(packetParser.packet_call_id);
																	SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID = null;
																	return;
																}
															} else {
																// OPTIONS is always answered. A known Call-ID gets
																// the dialogue's own reply; any other request, such
																// as a probe outside a call, gets a reply built by
																// getOptio200OKPacket.
																if (packet_name
																		.equals("OPTIONS")) {
																	CallDialouge callDialouge = SIPSessionHandler.CALL_DIALOUGE_LIST
																			.get(packetParser.packet_call_id);
																	if (callDialouge != null) {
																		callDialouge
																				.receive_Options_packet(packetParser);
																		String options200okPacket = callDialouge
																				.get_options_200_Ok_Packet();
																		SIPUDPSenderService.sendSIPUDPPacket(cntx,options200okPacket);
																		return;
																	}
																	String options200okPacket = getOptio200OKPacket(packetParser);
																	SIPUDPSenderService.sendSIPUDPPacket(cntx,options200okPacket);
																	return;
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
						
					}
				}
			}
		}

		
		/**
		 * Builds the 200 OK from the stored settings plus the request's header values. Via, To,
		 * From, Call-ID and CSeq are concatenated as they are, so each must already hold a full
		 * header line. Integer.parseInt throws NumberFormatException when a stored port is missing
		 * or not numeric.
		 */
		private String getOptio200OKPacket(PacketParser ReceiveOptionsPacket) {
			DB.retrieveKey(cntx, DB.Table.SIPSettings,"KEY_SIP_SERVER_IP");
			int sip_server_port = Integer.parseInt(DB.retrieveKey(cntx, DB.Table.SIPSettings,"KEY_SIP_SERVER_PORT"));
			String local_server_ip = DB.retrieveKey(cntx, DB.Table.SIPSettings,"KEY_LOCAL_UDP_IP");
			int local_server_port = Integer.parseInt(DB.retrieveKey(cntx, DB.Table.SIPSettings,"KEY_LOCAL_UDP_PORT"));
			String local_userid = DB.retrieveKey(cntx, DB.Table.SIPSettings,"KEY_USER_ID");
			String local_user_agent = SIPSessionHandler.LOCAL_USER_AGENT;
			String packetseperator = "\r\n";
			String via;
			// A Via that already carries an rport value is echoed unchanged. A bare ";rport" is
			// filled with the stored server port. For example, "...;rport;branch=z9" becomes
			// "...;rport=5060;branch=z9" when the port is 5060. A Via without rport passes through
			// replace unchanged.
			if (ReceiveOptionsPacket.received_via.contains("rport=")) {
				via = ReceiveOptionsPacket.received_via;
			} else {
				via = ReceiveOptionsPacket.received_via.replace(";rport", ";rport=" + sip_server_port);
			}

			// The status line reuses the SIP version of the last parsed packet, read from
			// PacketParser's static field.
			String packet = PacketParser.received_sip_version + " 200 OK"
					+ packetseperator
					+ via
					+ packetseperator
					+ "Contact: <sip:" + local_userid + "@" + local_server_ip
					+ ":" + local_server_port + ">" + packetseperator
					+ ReceiveOptionsPacket.received_to + packetseperator
					+ ReceiveOptionsPacket.received_from + packetseperator
					+ ReceiveOptionsPacket.received_callid + packetseperator
					+ ReceiveOptionsPacket.received_cseq + packetseperator
					+ "User-Agent: " + local_user_agent + packetseperator
					+ "Accept: application/sdp" + packetseperator
					+ "Accept-Language: en" + packetseperator
					+ "Allow: INVITE, ACK, CANCEL, BYE" + packetseperator
					+ "Content-Length: 0" + packetseperator;

			return packet;
		}

	}
