/*
 * Calls the app's server endpoints and turns each reply into a result token, a JSON object or a
 * JSON array. Most public methods append URL-encoded query parameters to a base URL from
 * Variables, fetch it through one WebServerRequest, parse the reply and branch on a "code",
 * "success" or "status" field. Login, registration and the phone-number checker replace the shared
 * Variables.USER_INFO_JSON through updateUserInfo, and many other methods read the current user's
 * msisdn or userid from that record, so one of those calls has to run first. JSONException and
 * UnsupportedEncodingException are caught and printed rather than thrown, so callers get a
 * fallback token, an empty object or array, or null, depending on the method. Two methods call the
 * Google Places web service directly instead of the app server.
 */
package com.solveno.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServices {
	/**
	 * Prefix passed to every Log.d call in the class, so all request and response lines can be
	 * filtered under one tag.
	 */
	private	String TAG = "___Log:";
	/**
	 * Each WebServices instance holds one request helper. The checker uses getURLresponse, the two
	 * upload methods use startUploading, and every other network call uses getURLresponseSecure.
	 */
	private	WebServerRequest webServerRequest = new WebServerRequest();
	
	//	################ CHECKER APIs ####################
	public JSONObject getUserPhoneNoUsingAPI()
	{
		// If the reply cannot be parsed this stays empty. If parsing fails partway through a
		// branch it may hold only "indicator" with no "msisdn", so callers should check the keys
		// before reading them.
		JSONObject info = new JSONObject();
        // This request sends no query parameters. It is the only call in the class that uses
        // getURLresponse instead of getURLresponseSecure.
        String response = webServerRequest.getURLresponse(Variables.USER_MSISDN_API);
        try {
			JSONObject res = new JSONObject(response);
			// Defaulting to "" means a reply with no "code" key does not throw. It falls through
			// to the final else and is reported as USER_MSISDN_NOT_VALID.
			String rescode = "";
			if ( res.has( "code" ) )
				rescode = res.getString("code");
			
			if ( rescode.equals( "401" ) )
			{
				info.put( "indicator", "USER_MSISDN_NOT_VALID" );
				info.put( "msisdn", "" );
			}
			else if ( rescode.equals( "400" ) )
			{
				info.put( "indicator", "USER_MSISDN_NEW_USER" );
				// If "data" is missing, getString throws after "indicator" was already put. The
				// returned object then carries USER_MSISDN_NEW_USER but no msisdn.
				info.put( "msisdn", res.getString("data") );
			}
			else if ( rescode.equals( "200" ) )
			{
				info.put( "indicator", "USER_MSISDN_APP_SUB" );
				info.put( "msisdn", res.getString("data") );
				// Only code 200 replaces the shared user record, using the reply's "info" object.
				// The two puts run first, so a missing "info" still returns a complete result
				// while the shared record stays as it was.
				updateUserInfo (res.getJSONObject("info"));
			}
			else
			{
				// Any code other than 400 and 200, including a missing one, is reported the same
				// way as 401: not valid, with an empty msisdn.
				info.put( "indicator", "USER_MSISDN_NOT_VALID" );
				info.put( "msisdn", "" );
			}
		} catch (JSONException e) {
			// The exception is only printed. Whatever was put into info before the failure is
			// returned.
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * On code 901 copies four connection settings from the first element of "data" into a new
	 * object under KEY_ names. Any other code returns an empty object, so callers must test for
	 * the keys before using them.
	 */
	public JSONObject getSipSettings() {
		String reqUri = Variables.SIP_API;
        Log.d(TAG, "Req URI : " + reqUri);
        JSONObject data = new JSONObject();
        String response = webServerRequest.getURLresponseSecure(reqUri);
        try {
			JSONObject res = new JSONObject(response);
			// get("code") throws when the key is absent. A reply without a code therefore ends in
			// the catch and returns the empty object.
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			String rescode = res.getString("code");
			if(rescode.equals("901")) {
				// Only index 0 is read and any further entries are ignored. An empty array throws
				// here, before any put, so the result is empty.
				res = res.getJSONArray("data").getJSONObject(0);
				data.put("KEY_SIP_SERVER_IP", res.get("sipserverip"));
				data.put("KEY_SIP_SERVER_PORT", res.get("sipserverport"));
				data.put("KEY_IM_SERVER_IP_PORT", res.get("imserveripport"));
				// The puts run one after another, so a missing later field leaves a partial
				// result. For example, a reply lacking "pin_password" yields an object with just
				// the first three keys.
				data.put("KEY_USER_PASSWORD", res.get("pin_password"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	//*****************************END SIP SETTING********************************
	public String saveUserLogToServer (String logArray) 
    {
		Log.d(TAG, logArray);
		// This failure token is returned unless the server answers 901, in which case the server's
		// own text replaces it.
		String responsestr = "USER_LOG_SENDING_FAILED";
		String hiturl = null;
		// The whole log text goes as a single encoded value. Form encoding turns a space into '+'
		// and '&' into %26, so "a b&c" is sent as a+b%26c and cannot split the query.
		try {
			hiturl = Variables.USER_LOG_API + 
				"log_data=" + URLEncoder.encode(logArray, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        Log.d(TAG, "Req URI : " + hiturl);
        String response = webServerRequest.getURLresponseSecure(hiturl);
        Log.d(TAG, "Response : " + response);
        Log.d(TAG, "Req URI : " + hiturl);
        try {
        	JSONObject res = new JSONObject(response);
        	if (  res.getString( "code" ).equals( "901" ) )
        	{
        		// On 901 the method returns the server's "data" text, not a fixed token. Callers
        		// detect success by comparing the result with USER_LOG_SENDING_FAILED.
        		responsestr = res.getString( "data" );
        	}
			} catch (JSONException e) {
			e.printStackTrace();
		}
        return responsestr;
	}
	
	//	################ LOGIN & REGISTRATION APIs ####################
	public String checkLogin(String mobileno) {
		String reqUri = null;
        try {
			// UTF-8 is a charset every Java platform must support, so this catch is not reached in
			// practice. The same holds for the other UTF-8 encode calls in the class.
			reqUri = Variables.LOGIN_API + "msisdn=" + URLEncoder.encode(mobileno, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        Log.d(TAG, "Req URI : " + reqUri);
        String response = webServerRequest.getURLresponseSecure(reqUri);
        try {
			JSONObject res = new JSONObject(response);
			// Both log lines use get(), which throws when a key is absent. A reply lacking "data"
			// therefore ends in LOGIN_FAILED even for code 902, whose branch never reads data.
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			Log.d(TAG, "Req URI Response: " + res.get("data"));
			String rescode = res.getString("code");
			if (rescode.equals("901")) {
				// The first element of "data" becomes the shared user record before the method
				// returns. Later calls that read msisdn or userid from Variables.USER_INFO_JSON
				// then see the server's copy.
				res = res.getJSONArray("data").getJSONObject(0);
				updateUserInfo(res);
				return "LOGIN_SUCCESS";
			} else if (rescode.equals("902")) {		//USER NOT EXIST
				// Unlike 901 and 903, this outcome leaves the shared user record untouched.
				return "LOGIN_USER_NOT_EXIST";
			} else if (rescode.equals("903")) {		//SUBSCRIBED, BUT NOT REGISTERED
				res = res.getJSONArray("data").getJSONObject(0);
				updateUserInfo(res);
				return "LOGIN_SUBSCRIBED_NOT_REGISTERED";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached for any code other than 901, 902 and 903, and after any parse error.
		return "LOGIN_FAILED";		//SOMETHING WENT WRONG
	}
	/**
	 * Asks the server whether a name and a phone number are already in use. Each of four reply
	 * codes maps to its own token.
	 */
	public String checkNicAndMobile(String nicname, String msisdn) {
		String reqUri = null;
        try {
			// The nicname argument is sent under the query key name. For example, nicname "Ann
			// Lee" with msisdn "12345" gives name=Ann+Lee&msisdn=12345.
			reqUri = Variables.CHECK_NIC_MOBILE_API +
					"name=" + URLEncoder.encode(nicname, "UTF-8") + "&msisdn=" + URLEncoder.encode(msisdn, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        Log.d(TAG, "Req URI : " + reqUri);
        String response = webServerRequest.getURLresponseSecure(reqUri);
        try {
			JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			Log.d(TAG, "Req URI Response: " + res.get("data"));
			String rescode = res.getString("code");
			if (rescode.equals("900")) {		// MOBILE NIC NOT FOUND
				return "CHECK_NIC_MOBILE_NOT_FOUND";
			} else if (rescode.equals("801")) {	// MOBILE NO EXIST
				return "CHECK_NIC_MOBILE_MOBILE_FOUND";
			} else if (rescode.equals("802")) {		//NIC EXIST
				return "CHECK_NIC_MOBILE_NIC_FOUND";
			} else if (rescode.equals("804")) {		//BOTH EXIST
				return "CHECK_NIC_MOBILE_BOTH_FOUND";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Any code outside the four handled ones, and any parse failure, gives
		// CHECK_NIC_MOBILE_FAILED.
		return "CHECK_NIC_MOBILE_FAILED";		//SOMETHING WENT WRONG
	}
	
	/**
	 * Registers the current user from fields already stored in the shared record. That record must
	 * hold all nine keys read below before this is called.
	 */
	public String registerUser() {
		Log.d(TAG, "on registerUser");
		String reqUri = "";
        try {
			// msisdn, gender, name, email, birthdate, city, area, about and webprofile come from
			// Variables.USER_INFO_JSON, while package is fixed to monthly and age_group to 0. A
			// missing key throws JSONException and returns REGISTRATION_ERROR before any request
			// is sent.
			reqUri = Variables.REGISTRATION_API + "msisdn=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("msisdn"), "UTF-8") +
					"&package=monthly" +"&gender=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("gender"), "UTF-8")+ "&age_group=0" + 
					"&name=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("name"), "UTF-8") +
					"&email=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("email"), "UTF-8") + 
					"&birthdate=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("birthdate"), "UTF-8") +
					"&city=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("city"), "UTF-8") +
					"&area=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("area"), "UTF-8") + 
					"&about=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("about"), "UTF-8") +
					"&webprofile=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("webprofile"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Not reached in practice, since UTF-8 is always supported. If it were, reqUri would
			// stay "" and that empty string would be requested.
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
			return "REGISTRATION_ERROR";
		}
        Log.d(TAG, "Req URI : " + reqUri);
        String response = webServerRequest.getURLresponseSecure(reqUri);
        try {
			JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			Log.d(TAG, "Req URI Response: " + res.get("data"));
			String rescode = res.getString("code");
			// Both 901 (new) and 902 (already registered) replace the shared record with the
			// server's first data element. Any field set locally for this request but absent from
			// the reply is gone afterward.
			if (rescode.equals("901")) {
				res = res.getJSONArray("data").getJSONObject(0);
				updateUserInfo(res);
				return "REGISTRATION_NEW";
			} else if (rescode.equals("902")) {
				res = res.getJSONArray("data").getJSONObject(0);
				updateUserInfo(res);
				return "REGISTRATION_EXIST";
			} else if (rescode.equals("904")) {
				// Code 904 returns without touching the shared record.
				return "REGISTRATION_NO_DATA";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "REGISTRATION_ERROR";
	}

	/**
	 * Another registration flow built from five keys of the shared record. It replies with a
	 * "userdata" object rather than a "data" array.
	 */
	public String registerAddabajiUser() {
		Log.d(TAG, "on registerBoomtalkUser");
		String reqUri = "";
		try {
			// birthdate is sent as bd and USER_INFO_PACKAGE as packageid. If any of the five keys
			// is missing, the method returns REGISTRATION_ERROR without sending a request.
			reqUri = Variables.ADDABAJI_REGISTRATION_API + "msisdn=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("msisdn"), "UTF-8") +
							"&gender=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("gender"), "UTF-8") +
							"&name=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("name"), "UTF-8") +
							"&bd=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("birthdate"), "UTF-8") +
							"&packageid=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("USER_INFO_PACKAGE"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
			return "REGISTRATION_ERROR";
		}
		Log.d(TAG, "Req URI : " + reqUri);
		String response = webServerRequest.getURLresponseSecure(reqUri);
		try {
			JSONObject res = new JSONObject(response);
			// Only the code is logged. Logging "data" with get() would throw here, since this
			// reply is read through "userdata" instead.
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			String rescode = res.getString("code");
			if (rescode.equals("901")) {
				// "userdata" is read directly as an object, not as the first element of an array
				// as the other registration calls do.
				res = res.getJSONObject("userdata");
				updateUserInfo(res);
				return "REGISTRATION_NEW";
			} else if (rescode.equals("902")) {
				res = res.getJSONObject("userdata");
				updateUserInfo(res);
				return "REGISTRATION_EXIST";
			} else if (rescode.equals("903")) {
				res = res.getJSONObject("userdata");
				updateUserInfo(res);
				return "REGISTRATION_SUBSCRIPTION_SUSSCESS";
			} else {
				res = res.getJSONObject("userdata");
				updateUserInfo(res);
				return "REGISTRATION_ERROR";
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only through a JSONException, since every code branch above returns.
		return "REGISTRATION_ERROR";
	}

	/**
	 * Registration flow that sends a password taken from the shared record, along with msisdn,
	 * gender and name.
	 */
	public String registerBoomtalkUser() {
		Log.d(TAG, "on registerBoomtalkUser");
		String reqUri = "";
		try {
			// A missing password key, like any of the other three, ends the call with
			// REGISTRATION_ERROR before the request is made.
			reqUri = Variables.BOOMTALK_REGISTRATION_API + "msisdn=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("msisdn"), "UTF-8") +
							"&gender=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("gender"), "UTF-8") +
							"&name=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("name"), "UTF-8") +
							"&password=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("password"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
			return "REGISTRATION_ERROR";
		}
		// the request URI carries the password, so only the endpoint is logged
		Log.d(TAG, "Req URI : " + Variables.BOOMTALK_REGISTRATION_API);
		String response = webServerRequest.getURLresponseSecure(reqUri);
		try {
			JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			Log.d(TAG, "Req URI Response: " + res.get("data"));
			String rescode = res.getString("code");
			if (rescode.equals("901")) {
				res = res.getJSONArray("data").getJSONObject(0);
				updateUserInfo(res);
				return "REGISTRATION_NEW";
			} else if (rescode.equals("902")) {
				res = res.getJSONArray("data").getJSONObject(0);
				updateUserInfo(res);
				return "REGISTRATION_EXIST";
			} else if (rescode.equals("905")) {
				// A password mismatch (905) also replaces the shared record with the server's
				// data. After it, the password key in Variables.USER_INFO_JSON holds whatever the
				// server returned, or nothing.
				res = res.getJSONArray("data").getJSONObject(0);
				updateUserInfo(res);
				return "REGISTRATION_PASSWORD_NOT_MATCHED";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "REGISTRATION_ERROR";
	}

	/**
	 * Uses the same base URL as registerUser but sends only msisdn, and maps 901, 902 and 904
	 * exactly as registerUser does.
	 */
	public String checkRegistration(String msisdn) {
		String reqUri = null;
        try {
			reqUri = Variables.REGISTRATION_API + 
					"msisdn=" + URLEncoder.encode(msisdn, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        Log.d(TAG, "Req URI : " + reqUri);
        String response = webServerRequest.getURLresponseSecure(reqUri);
        try {
			JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			Log.d(TAG, "Req URI Response: " + res.get("data"));
			String rescode = res.getString("code");
			if (rescode.equals("901")) {
				res = res.getJSONArray("data").getJSONObject(0);
				updateUserInfo(res);
				return "REGISTRATION_NEW";
			} else if (rescode.equals("902")) {
				res = res.getJSONArray("data").getJSONObject(0);
				updateUserInfo(res);
				return "REGISTRATION_EXIST";
			} else if (rescode.equals("904")) {
				return "REGISTRATION_NO_DATA";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "REGISTRATION_ERROR";
	}
	
	//	############## PASSWORD APIs #################
	public String sendTmpPassword(String msisdn) {
		// Asks the server to send a temporary password. Only 901 counts as success; the explicit
		// 903 branch returns the same token as the fallback.
		String reqUri = null;
		try {
			reqUri = Variables.SEND_TMP_PASSWORD + 
					"msisdn=" + URLEncoder.encode(msisdn, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        Log.d(TAG, "Req URI : " + reqUri);
        String response = webServerRequest.getURLresponseSecure(reqUri);
        try {
			JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			Log.d(TAG, "Req URI Response: " + res.get("data"));
			String rescode = res.getString("code");
			if (rescode.equals("901")) {
				return "SEND_TMP_PASSWORD_SUCCESS";
			} else if (rescode.equals("903")) {
				return "SEND_TMP_PASSWORD_FAILED";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "SEND_TMP_PASSWORD_FAILED";
	}
	
	/**
	 * Checks a temporary password for a number, telling a mismatch (902) apart from other
	 * failures.
	 */
	public String checkTmpPassword (String msisdn, String password) {
		String reqUri = null;
		try {
			reqUri = Variables.CHECK_TMP_PASSWORD + 
					"msisdn=" + URLEncoder.encode(msisdn, "UTF-8") +
					"&password=" + URLEncoder.encode(password, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        // the request URI carries the password, so only the endpoint is logged
        Log.d(TAG, "Req URI : " + Variables.CHECK_TMP_PASSWORD);
        String response = webServerRequest.getURLresponseSecure(reqUri);
        try {
			JSONObject res = new JSONObject(response);
			// The code is logged with getString and "data" is not logged, so a reply without
			// "data" can still succeed here.
			Log.d(TAG, "Req URI Response: " + res.getString("code"));
			String rescode = res.getString("code");
			if (rescode.equals("901")) {
				return "CHECK_TMP_PASSWORD_SUCCESS";
			} else if (rescode.equals("902")) {
				return "CHECK_TMP_PASSWORD_NOT_MATCHED";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "CHECK_TMP_PASSWORD_FAILED";
	}


	/**
	 * Shares RESET_PASSWORD_API with resetPassword. This call sends only the number, while
	 * resetPassword also sends the new password.
	 */
	public String forgetPassword (String msisdn) {
		String reqUri = null;
		try {
			reqUri = Variables.RESET_PASSWORD_API + 
					"msisdn=" + URLEncoder.encode(msisdn, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        Log.d(TAG, "Req URI : " + reqUri);
        String response = webServerRequest.getURLresponseSecure(reqUri);
        try {
			JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			String rescode = res.getString("code");
			// Only code 901 is treated as success; every other reply, and any parse error, gives
			// RESET_PASSWORD_FAILED.
			if (rescode.equals("901")) {
				return "RESET_PASSWORD_SUCCESS";
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "RESET_PASSWORD_FAILED";
	}
	
	/**
	 * Sets a new password for a number through the same endpoint as forgetPassword, with the same
	 * rule that only 901 is success.
	 */
	public String resetPassword (String msisdn, String password) {
		String reqUri = null;
		try {
			reqUri = Variables.RESET_PASSWORD_API + 
					"msisdn=" + URLEncoder.encode(msisdn, "UTF-8") +
					"&password=" + URLEncoder.encode(password, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        // the request URI carries the password, so only the endpoint is logged
        Log.d(TAG, "Req URI : " + Variables.RESET_PASSWORD_API);
        String response = webServerRequest.getURLresponseSecure(reqUri);
        try {
			JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			String rescode = res.getString("code");
			if (rescode.equals("901")) {
				return "RESET_PASSWORD_SUCCESS";
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "RESET_PASSWORD_FAILED";
	}
	
	
	//******************* SINGLE USER APIs ********************
	public JSONObject getSingleUserDetails(String username) {
		// The query key is userName, spelled with a capital N. On 901 the "data" object is
		// returned; otherwise the result is an empty object.
		String reqUri = null;
		try {
			reqUri = Variables.GET_SINGLE_USER_DETAIL_API + "userName=" + URLEncoder.encode(username, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + reqUri);
        JSONObject data = new JSONObject();
        String response = webServerRequest.getURLresponseSecure(reqUri);
        try {
        	JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			Log.d(TAG, "Req URI Response: " + res.get("data"));
			// If "data" is not a JSON object, getJSONObject throws and the empty default is
			// returned.
			if(res.getString("code").equals("901")) {
				data = res.getJSONObject("data");
			}
        } catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	//	############# ISSUE APIs ####################
	public JSONArray getHomeList(String limit, String rownumber) {

		// Fetches one page of the home list for the current user. limit is sent as start_limit and
		// rownumber as row_number.
		String hiturl = null;
		try {
			// msisdn comes from the shared record. If it is missing, the JSONException is caught,
			// hiturl stays null, and that null is still logged and passed to the request helper.
			hiturl = Variables.HOME_LIST_API + "msisdn=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("msisdn"), "UTF-8") + "&start_limit="  + URLEncoder.encode(limit, "UTF-8")  + "&row_number=" + URLEncoder.encode(rownumber, "UTF-8") ;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + hiturl);
		String response = webServerRequest.getURLresponseSecure(hiturl);
		// Starts empty, so an unparsable reply returns an empty array. The endpoint is expected to
		// reply with a bare array, not a code/data wrapper.
		JSONArray res = new JSONArray();
		try {
			res = new JSONArray(response);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}

	
	/**
	 * Same endpoint as the home list, filtered by gender and age_group instead of paged. Here the
	 * result starts as null, so a reply that is not an array returns null.
	 */
	public JSONArray getFiltertList(String gender, String agegroup) {
		String hiturl = null;
		try {
			hiturl = Variables.HOME_LIST_API + "msisdn=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("msisdn"), "UTF-8") + "&gender="  + URLEncoder.encode(gender, "UTF-8")+ "&age_group=" + URLEncoder.encode(agegroup, "UTF-8") ;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + hiturl);
		String response = webServerRequest.getURLresponseSecure(hiturl);
		JSONArray res = null;
		try {
			res = new JSONArray(response);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}
	/**
	 * Gender-only filter on the home endpoint. It returns null when the reply is not a bare array.
	 */
	public JSONArray getFiltertGenderList(String gender) {
		String hiturl = null;
		try {
			hiturl = Variables.HOME_LIST_API + "msisdn=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("msisdn"), "UTF-8") + "&gender="  + URLEncoder.encode(gender, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + hiturl);
		String response = webServerRequest.getURLresponseSecure(hiturl);
		JSONArray res = null;
		try {
			res = new JSONArray(response);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}
	/**
	 * Age-group-only filter on the home endpoint, with the same null result when parsing fails.
	 */
	public JSONArray getFilterAgeList(String age_group) {
		String hiturl = null;
		try {
			hiturl = Variables.HOME_LIST_API + "msisdn=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("msisdn"), "UTF-8") + "&age_group="  + URLEncoder.encode(age_group, "UTF-8") ;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + hiturl);
		String response = webServerRequest.getURLresponseSecure(hiturl);
		JSONArray res = null;
		try {
			res = new JSONArray(response);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Builds one call-history list for the current user from the outgoing ("calling") and incoming
	 * ("called") arrays in a single reply.
	 */
	public JSONArray getCallHistoryList() {
		String hiturl = null;
		JSONArray responseArr = new JSONArray();
		try {
			hiturl = Variables.CALL_HISTORY_LIST_API + "msisdn=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("msisdn"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + hiturl);
		String response = webServerRequest.getURLresponseSecure(hiturl);
		try {
			// If either "calling" or "called" is missing, the exception is thrown before
			// responseArr is assigned, so an empty array is returned.
			JSONObject res = new JSONObject(response);
			JSONArray calling = res.getJSONArray("calling");
			JSONArray called = res.getJSONArray("called");
			// responseArr now refers to the very array held in "calling", so the loop appends to
			// it. With 2 calling and 3 called entries the list holds 5 entries: the calling ones
			// first, then the called ones.
			responseArr = calling;
			for(int i=0; i < called.length(); i++) {
				responseArr.put(called.get(i));
			}
			// The merged list is sorted by each entry's call_time field. The third argument true
			// is passed through to GeneralFunctions.sortJsonArray.
			responseArr = GeneralFunctions.sortJsonArray(responseArr, "call_time", true);
			Log.d(TAG, " callhistory : " + responseArr.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return responseArr;
	}
	
	//	############# FOLLOWER & FOLLOWING  APIs ####################
	public JSONArray getFollowerList() {
		// Lists the current user's followers, keyed by userid from the shared record. It returns
		// the bare reply array, or null when the reply cannot be parsed as one.
		String hiturl = null;
		try {
			hiturl = Variables.FOLLOWER_LIST_API + "userid=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("userid"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + hiturl);
		String response = webServerRequest.getURLresponseSecure(hiturl);
		JSONArray res = null;
		try {
			res = new JSONArray(response);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}
	public JSONArray getFollowingList() {
		String hiturl = null;
		try {
			// The following list works like the follower list, with the same userid source and the
			// same null on a non-array reply.
			hiturl = Variables.FOLLOWING_LIST_API + "userid=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("userid"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + hiturl);
		String response = webServerRequest.getURLresponseSecure(hiturl);
		JSONArray res = null;
		try {
			res = new JSONArray(response);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}
	public String getStickerList () {
		// The sticker list is returned as raw reply text, without parsing, so the caller does the
		// JSON handling.
		String hiturl = Variables.STICKER_LIST_API;
		Log.d(TAG, "Req URI : " + hiturl);
		return webServerRequest.getURLresponseSecure(hiturl);
	}

	/**
	 * Returns "data" only on 901. The "no result" code 903 and every other code return an empty
	 * array, so callers cannot tell an empty list from a failed request.
	 */
	public JSONArray getBlockedList() {
		// block list received
		String hiturl = null;
		try {
			hiturl = Variables.BLOCKED_LIST_API + "userid=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("userid"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + hiturl);
		String response = webServerRequest.getURLresponseSecure(hiturl);
		JSONArray resultData = new JSONArray();
		try {
			JSONObject res = new JSONObject(response);
			String rescode = res.getString("code");
			if (rescode.equals("901")) {
				resultData = res.getJSONArray("data");
			} else if (rescode.equals("903")) {		//NO RESULT FOUND
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resultData;
	}
	
	/**
	 * Lists the users who blocked the current user, with the same 901/empty-array handling as
	 * getBlockedList.
	 */
	public JSONArray getBlockedByList() {
		// block list received
				String hiturl = null;
				try {
					hiturl = Variables.BLOCKED_BY_API + "userid=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("userid"), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.d(TAG, "Req URI : " + hiturl);
				String response = webServerRequest.getURLresponseSecure(hiturl);
				JSONArray resultData = new JSONArray();
				try {
					JSONObject res = new JSONObject(response);
					String rescode = res.getString("code");
					if (rescode.equals("901")) {
						resultData = res.getJSONArray("data");
					} else if (rescode.equals("903")) {		//NO RESULT FOUND
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return resultData;
	}
	
	//	############# USER DETAILS APIs ###############
	public JSONObject getUserDetails(String userid) {
		// Returns the whole reply object without checking any code. The result is empty only when
		// the reply cannot be parsed.
		String hiturl = null;
		try {
			hiturl = Variables.USER_DETAIL_API + "userid=" + URLEncoder.encode(userid, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + hiturl);
		String response = webServerRequest.getURLresponseSecure(hiturl);
		JSONObject details = new JSONObject();
		try {
			details = new JSONObject(response);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return details;
	}

	public JSONArray getUserStaus(String msisdn) {
		String hiturl = null;
		try {
			// Status lookup by msisdn. The whole reply must be a bare array; otherwise an empty
			// array is returned.
			hiturl = Variables.USER_DETAIL_STATUS_API + "msisdn=" + URLEncoder.encode(msisdn, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + hiturl);
		String response = webServerRequest.getURLresponseSecure(hiturl);
		JSONArray result = new JSONArray();
		try {
			result = new JSONArray(response);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Changes a password given the old and new values. 901 means success and 903 means the old
	 * password did not match.
	 */
	public String saveUpdatedPassword(String userid, String oldpass, String newpass) {
		String hiturl = null;
		try {
			hiturl = Variables.PASSWORD_UPDATE_API + 
					"userid=" + URLEncoder.encode(userid, "UTF-8") + "&oldpass=" + URLEncoder.encode(oldpass, "UTF-8") +
					"&newpass=" + URLEncoder.encode(newpass, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// the request URI carries the passwords, so only the endpoint is logged
		Log.d(TAG, "Req URI : " + Variables.PASSWORD_UPDATE_API);
		String response = webServerRequest.getURLresponseSecure(hiturl);
		try {
			JSONObject res = new JSONObject(response);
			String rescode = res.getString("code");
			if (rescode.equals("901")) {
				return "PASSWORD_UPDATE_SUCCESS";
			} else if (rescode.equals("903")) {
				return "PASSWORD_UPDATE_NOT_MATCHED";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "PASSWORD_UPDATE_FAILED";		//SOMETHING WENT WRONG
	}
	public String saveUpdatedProfileInfo(String userid, String name, String gender, String agegroup, String email, String birthdate, String city, String area, String about, String latitude, String longitude) {
		String hiturl = null;
		try {
			// age_group is fixed to 0, and the other ten arguments are each URL-encoded. latitude
			// and longitude are sent as lat and lon.
			hiturl = Variables.PROFILE_INFO_UPDATE_API + 
					"userid=" + URLEncoder.encode(userid, "UTF-8") + "&age_group=0&name=" + URLEncoder.encode(name, "UTF-8") +
					"&gender=" + URLEncoder.encode(gender, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8") +
					"&birthdate=" + URLEncoder.encode(birthdate, "UTF-8") + "&city=" + URLEncoder.encode(city, "UTF-8") +
					"&area=" + URLEncoder.encode(area, "UTF-8") + "&about=" + URLEncoder.encode(about, "UTF-8") +
					"&lat=" + URLEncoder.encode(latitude, "UTF-8") + "&lon=" + URLEncoder.encode(longitude, "UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + hiturl);
		String response = webServerRequest.getURLresponseSecure(hiturl);
		
		try {
			JSONObject details = new JSONObject(response);
			// getInt runs first. Only when it returns something other than 1 is the value compared
			// as text with "1". A missing "success" key throws and ends in
			// PROFILE_INFO_UPDATE_FAILED.
			if(details.getInt("success") == 1 || details.getString("success").equals("1")) {
				return "PROFILE_INFO_UPDATE_SUCCESS";
			} else
				return "PROFILE_INFO_UPDATE_FAILED";
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "PROFILE_INFO_UPDATE_FAILED";		//SOMETHING WENT WRONG
	}

	/**
	 * Asks the Google Places details service about one place id. It returns that reply's "result"
	 * object, or null.
	 */
	public JSONObject getInfobyPlaceId(String placeId) {
		Log.d(TAG, "getInfobyPlaceId enter " + placeId);

		String key = "YOUR_GOOGLE_API_KEY";
		StringBuilder sb = null;

		sb = new StringBuilder("https://maps.googleapis.com/maps/api/place/details/json");
		sb.append("?key=" + key);
		// placeId is appended without URL encoding, so it must already be URL-safe. The key is
		// likewise appended as it stands.
		sb.append("&placeid=" + placeId);

		Log.d(TAG, "place Req URI : " + sb.toString());
		String response = webServerRequest.getURLresponseSecure(sb.toString());
		Log.d(TAG, "place response " + response);

		JSONObject jsonObject = null;
		try {
			// A reply without a "result" object throws, and jsonObject stays null for the caller.
			jsonObject = new JSONObject(response).getJSONObject("result");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;

	}
	
	/**
	 * Sets a user's profile audio. Success is a "success" value whose text is "1"; a missing key
	 * gives the failed token.
	 */
	public String saveUpdatedProfileAudio(String msisdn, String webprofile) {
		String hiturl = null;
		try {
			hiturl = Variables.PROFILE_AUDIO_UPDATE_API + 
					"msisdn=" + URLEncoder.encode(msisdn, "UTF-8") + "&webprofile=" + URLEncoder.encode(webprofile, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + hiturl);
		String response = webServerRequest.getURLresponseSecure(hiturl);
		
		try {
			if(new JSONObject(response).getString("success").equals("1")) {
				return "PROFILE_AUDIO_UPDATE_SUCCESS";
			} else
				return "PROFILE_AUDIO_UPDATE_FAILED";
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "PROFILE_AUDIO_UPDATE_FAILED";		//SOMETHING WENT WRONG
	}

	/**
	 * Posts a new status audio for a number. Success is judged by the "success" text being "1", as
	 * for the profile audio.
	 */
	public String saveNewStatusAudio(String msisdn, String webpost) {
		String hiturl = null;
		try {
			hiturl = Variables.NEW_STATUS_AUDIO_API + 
					"msisdn=" + URLEncoder.encode(msisdn, "UTF-8") + "&webpost=" + URLEncoder.encode(webpost, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + hiturl);
		String response = webServerRequest.getURLresponseSecure(hiturl);
		
		try {
			JSONObject details = new JSONObject(response);
			if(details.getString("success").equals("1")) {
				return "NEW_STATUS_AUDIO_SUCCESS";
			} else
				return "NEW_STATUS_AUDIO_FAILED";
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "NEW_STATUS_AUDIO_FAILED";		//SOMETHING WENT WRONG
	}
	
	/**
	 * Records a like on a status file, naming the owner and the liker by both msisdn and id. All
	 * five values are URL-encoded.
	 */
	public String likeStatusAudio(String fileid, String like_to_msisdn, String like_to_id, String like_by_msisdn, String like_by_id) {
		String hiturl = null;
		
		try {
			hiturl = Variables.LIKE_STATUS_AUDIO_API +
					"fileid=" + URLEncoder.encode(fileid, "UTF-8") + 
					"&like_to_msisdn=" + URLEncoder.encode(like_to_msisdn, "UTF-8") + 
					"&like_to_id=" + URLEncoder.encode(like_to_id, "UTF-8") +
					"&like_by_msisdn=" + URLEncoder.encode(like_by_msisdn, "UTF-8") + 
					"&like_by_id=" + URLEncoder.encode(like_by_id, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + hiturl);
		String response = webServerRequest.getURLresponseSecure(hiturl);
		
		try {
			JSONObject details = new JSONObject(response);
			// Unlike the code-based calls, this reply is judged by a boolean "status". A missing
			// key throws and ends in LIKE_STATUS_AUDIO_FAILED.
			boolean status = details.getBoolean("status");
			Log.d(TAG, "status : " + status);
			if(status) {
				Log.d(TAG, "LIKE_STATUS_AUDIO_SUCCESS");
				return "LIKE_STATUS_AUDIO_SUCCESS";
			} else {
				return "LIKE_STATUS_AUDIO_FAILED";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "LIKE_STATUS_AUDIO_FAILED";		//SOMETHING WENT WRONG
	}

	/**
	 * Deletes a status post by id. Only 901 counts as success.
	 */
	public String deleteStatusAudio(String postid) {
		String reqUri = null;
        try {
			reqUri = Variables.DELETE_STATUS_AUDIO_API +  "postid=" + URLEncoder.encode(postid, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        Log.d(TAG, "Req URI : " + reqUri);
        String response = webServerRequest.getURLresponseSecure(reqUri);
        try {
			JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			String rescode = res.getString("code");
			if (rescode.equals("901")) {
				return "DELETE_STATUS_AUDIO_SUCCESS";
			} else if (rescode.equals("903")) {
				return "DELETE_STATUS_AUDIO_FAILED";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "DELETE_STATUS_AUDIO_FAILED";
	}
	//	#################  POST APIs  ##################
	//	############# FOLLOWER & FOLLOWING APIs ####################
	public String saveNewFollower(String toUserID, String toUser, String loginUserID, String loginUser) {
		// Makes the login user follow toUser: user_id and user name the followed account, and
		// follower_id and follower name the login user.
		String hiturl = null;
		try {
			hiturl = Variables.FOLLOW_USER_API + 
					"user_id=" + URLEncoder.encode(toUserID, "UTF-8") + "&user=" + URLEncoder.encode(toUser, "UTF-8") +
					"&follower_id=" + URLEncoder.encode(loginUserID, "UTF-8") + "&follower=" + URLEncoder.encode(loginUser, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + hiturl);
		String response = webServerRequest.getURLresponseSecure(hiturl);
		
		try {
			JSONObject details = new JSONObject(response);
			// Success here is read from a boolean "status" rather than a code.
			boolean status = details.getBoolean("status");
			Log.d(TAG, "status : " + status);
			if(status) {
				Log.d(TAG, "FOLLOW_USER_SUCCESS");
				return "FOLLOW_USER_SUCCESS";
			} else {
				return "FOLLOW_USER_FAILED";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "FOLLOW_USER_FAILED";		//SOMETHING WENT WRONG
	}
	public String saveUnfollower(String toUserID, String loginUserID) {
		// Removes a follow relation using the two ids only. Success is code 901.
		String hiturl = null;
		try {
			hiturl = Variables.UNFOLLOW_USER_API + "user_id=" + URLEncoder.encode(toUserID, "UTF-8") +	"&follower_id=" + URLEncoder.encode(loginUserID, "UTF-8");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + hiturl);
		String response = webServerRequest.getURLresponseSecure(hiturl);
		
		try {
			JSONObject res = new JSONObject(response);
			// The code is logged with getString, so a reply without "data" can still succeed.
			Log.d(TAG, "Req URI Response: " + res.getString("code"));
			String rescode = res.getString("code");
			if (rescode.equals("901")) {
				return "UNFOLLOW_USER_SUCCESS";
			} else if (rescode.equals("903")) {
				return "UNFOLLOW_USER_FAILED";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "UNFOLLOW_USER_FAILED";		//SOMETHING WENT WRONG
	}
	
	/**
	 * Makes the login user block toUser, with the same parameter pairing as saveNewFollower but
	 * under the blocker keys.
	 */
	public String saveNewBlocker(String toUserID, String toUser, String loginUserID, String loginUser) {
		String hiturl = null;
		try {
			hiturl = Variables.BLOCK_USER_API + 
					"user_id=" + URLEncoder.encode(toUserID, "UTF-8") + "&user=" + URLEncoder.encode(toUser, "UTF-8") +
					"&blocker_id=" + URLEncoder.encode(loginUserID, "UTF-8") + "&blocker=" + URLEncoder.encode(loginUser, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + hiturl);
		String response = webServerRequest.getURLresponseSecure(hiturl);
		
		try {
			JSONObject details = new JSONObject(response);
			// Both log lines use get(), so a 901 reply that lacks "data" still ends in
			// BLOCK_THIS_USER_FAILED.
			Log.d(TAG, "Req URI Response: " + details.get("code"));
			Log.d(TAG, "Req URI Response: " + details.get("data"));
			String rescode = details.getString("code");
			if (rescode.equals("901")) {
				return "BLOCK_THIS_USER_SUCCESS";
			} else if (rescode.equals("903")) {
				return "BLOCK_THIS_USER_FAILED";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "BLOCK_THIS_USER_FAILED";		//SOMETHING WENT WRONG
	}
	/**
	 * Removes a block using the target's id and the blocker's id. 901 means success and 903 means
	 * failed.
	 */
	public String saveUnblock(String toUserID, String loginUserID) {
		String hiturl = null;
		try {
			hiturl = Variables.UNBLOCK_USER_API + "user_id=" + URLEncoder.encode(toUserID, "UTF-8") +	"&blocker_id=" + URLEncoder.encode(loginUserID, "UTF-8");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + hiturl);
		String response = webServerRequest.getURLresponseSecure(hiturl);
		
		try {
			JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			String rescode = res.getString("code");
			if (rescode.equals("901")) {
				return "UNBLOCK_USER_SUCCESS";
			} else if (rescode.equals("903")) {
				return "UNBLOCK_USER_FAILED";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "FOLLOW_USER_FAILED";		//SOMETHING WENT WRONG
	}
	
	//	############## INTEREST APIs ####################
	public JSONArray getInterestList() {
		// The interest list needs no parameters. Only 901 returns "data"; the empty 903 and 904
		// branches fall through to null.
		String reqUri = Variables.GET_INTEREST_API;
        String response = webServerRequest.getURLresponseSecure(reqUri);
        try {
			JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			Log.d(TAG, "Req URI Response: " + res.get("data"));
			String rescode = res.getString("code");
			if(rescode.equals("901")) {
				return res.getJSONArray("data");
			} else if (rescode.equals("903")) {
			} else if (rescode.equals("904")) {
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;		//SOMETHING WENT WRONG
	}
	
	public String saveInterest(String userID, String interestList) {

		String hiturl = null;
		try {
			// action=save is fixed. interestList travels as one encoded value, so a
			// comma-separated list like 1,2 is sent as 1%2C2.
			hiturl = Variables.SAVE_INTEREST_API + 
					"action=save&user_id=" + URLEncoder.encode(userID, "UTF-8") + "&user_interest_id_list=" + URLEncoder.encode(interestList, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + hiturl);
		String response = webServerRequest.getURLresponseSecure(hiturl);
		try {
			JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			String rescode = res.getString("code");
			// This endpoint signals success with code "200", not the "901" most calls here use.
			if (rescode.equals("200")) {
				return "SAVE_INTEREST_SUCCESS";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "SAVE_INTEREST_FAILED";		//SOMETHING WENT WRONG
	}

	//	############## FEEDBACK APIs ####################
	public String saveUserFeedback(String userID, String message) {

		// Saves feedback text for a user with action=save. Only code 901 is success.
		String hiturl = null;
		try {
			hiturl = Variables.SAVE_USER_FEEDBACK_API + "action=save&userid=" + URLEncoder.encode(userID, "UTF-8") + 
					"&message=" + URLEncoder.encode(message, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + hiturl);
		String response = webServerRequest.getURLresponseSecure(hiturl);
		try {
			JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			String rescode = res.getString("code");
			if (rescode.equals("901")) {
				return "SAVE_USER_FEEDBACK_SUCCESS";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "SAVE_USER_FEEDBACK_FAILED";		//SOMETHING WENT WRONG
	}
	
	//	############## SUBSCRIPTION APIs ####################
	public JSONArray getActivePackageList() {
		// Active packages come back as the "data" array on 901. Every other outcome returns an
		// empty array, never null.
		String reqUri = Variables.GET_ACTIVE_PACKAGE_API;
		JSONArray data = new JSONArray();
        String response = webServerRequest.getURLresponseSecure(reqUri);
        try {
			JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			Log.d(TAG, "Req URI Response: " + res.get("data"));
			String rescode = res.getString("code");
			if(rescode.equals("901")) {
				data = res.getJSONArray("data");
			} else if (rescode.equals("903")) {
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	//	############## SUBSCRIPTION APIs ####################
	public JSONArray getActiveTopupList() {
		// Active top-ups are handled exactly like packages: "data" on 901, otherwise an empty
		// array.
		String reqUri = Variables.GET_ACTIVE_TOPUP_API;
		JSONArray data = new JSONArray();
        String response = webServerRequest.getURLresponseSecure(reqUri);
        try {
			JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			Log.d(TAG, "Req URI Response: " + res.get("data"));
			String rescode = res.getString("code");
			if(rescode.equals("901")) {
				data = res.getJSONArray("data");
			} else if (rescode.equals("903")) {
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	public JSONArray getImageList(String mobileNo) {
		// Lists a number's images through GET_IMAGES_API with action=get. Anything but 901 returns
		// null.
		String hiturl = null;
		try {
			hiturl = Variables.GET_IMAGES_API + "action=get&msisdn=" + URLEncoder.encode(mobileNo, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String response = webServerRequest.getURLresponseSecure(hiturl);
		try {
			JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			Log.d(TAG, "Req URI Response: " + res.get("data"));
			String rescode = res.getString("code");
			if(rescode.equals("901")) {
				return res.getJSONArray("data");
			} else if (rescode.equals("903")) {
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String setProfileImage(String mobileNo, String photoPath) {
		String hiturl = null;
		try {
			// Points the profile image at a stored photo path. Only 901 counts as success.
			hiturl = Variables.PROFILE_IMAGE_API + 
					"msisdn=" + URLEncoder.encode(mobileNo, "UTF-8") + "&image_path=" + URLEncoder.encode(photoPath, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String response = webServerRequest.getURLresponseSecure(hiturl);
		try {
			JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			Log.d(TAG, "Req URI Response: " + res.get("data"));
			String rescode = res.getString("code");
			if (rescode.equals("901")) {
				return "PROFILE_IMAGE_SUCCESS";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "PROFILE_IMAGE_FAILED";		//SOMETHING WENT WRONG
	}
	
	public String deleteImage(String mobileNo, String photoId) {
		String hiturl = null;
		try {
			// Shares GET_IMAGES_API with getImageList, switching it with action=delete. Success is
			// code "200" here.
			hiturl = Variables.GET_IMAGES_API + 
					"action=delete&msisdn=" + URLEncoder.encode(mobileNo, "UTF-8") + "&photo_id=" + URLEncoder.encode(photoId, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String response = webServerRequest.getURLresponseSecure(hiturl);
		try {
			JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			Log.d(TAG, "Req URI Response: " + res.get("data"));
			String rescode = res.getString("code");
			if (rescode.equals("200")) {
				return "DELETE_IMAGE_SUCCESS";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "DELETE_IMAGE_FAILED";		//SOMETHING WENT WRONG
	}
	
	//***********************AUDIO APIs***********************
	public String uploadFileToServer (String filePath, String msisdn) {
		// Uploads a local audio file for a number. On success it returns the server-side location
		// rather than a fixed token.
		String reqUri = null;
        try {
			reqUri = Variables.UPLOAD_AUDIO_API + "mobileNo=" + URLEncoder.encode(msisdn, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        Log.d(TAG, "Req URI: " + reqUri);
        // startUploading takes the local file path first and the upload URL second.
        String response = webServerRequest.startUploading(filePath, reqUri);
        Log.d(TAG, "Req URI Response: " + response);
        try {
			JSONObject res = new JSONObject(response);
			String status = res.getString("status");
			// Both keys are read before status is checked. A reply with status "true" but no
			// doc_loc throws and returns UPLOAD_AUDIO_FAILED.
			String uploadedPath = res.getString("doc_loc");
			if (status.equals("true")) {
			} else {
				uploadedPath = "UPLOAD_AUDIO_FAILED";
			}
			// The server path is returned as is on success. Callers tell success from failure by
			// comparing the result with UPLOAD_AUDIO_FAILED.
			return uploadedPath;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "UPLOAD_AUDIO_FAILED";		//SOMETHING WENT WRONG
	}

	public String uploadImageToServer(String filePath) {
		try {
			// The whole method sits in one try. If the shared record lacks userid or msisdn,
			// nothing is uploaded and UPLOAD_IMAGE_FAILED is returned.
			String reqUri = Variables.UPLOAD_IMAGE_API + "userId=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("userid"), "UTF-8") +
						"&mobileNo=" + URLEncoder.encode(Variables.USER_INFO_JSON.getString("msisdn"), "UTF-8");

			Log.d(TAG, "Req URI: " + reqUri);
			String response = webServerRequest.startUploading(filePath, reqUri);
			Log.d(TAG, "Req URI Response: " + response);
			JSONObject res = new JSONObject(response);
			String status = res.getString("status");
			String uploadedPath = res.getString("doc_loc");
			// status is compared as the text "true", the same as for audio uploads. Any other
			// value replaces the path with the failure token.
			if (status.equals("true")) {
			} else {
				uploadedPath = "UPLOAD_IMAGE_FAILED";
			}
			return uploadedPath;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "UPLOAD_IMAGE_FAILED";		//SOMETHING WENT WRONG
	}
	
	//	############# FILTER HOME APIs ###############
	public JSONArray getFilterResult(String userid, String gender, String ageStart, String ageEnd, String limit, String rownumber) {

		// Filtered, paged home list with gender, an age range and paging values. Only 901 returns
		// data; every other case returns null.
		String hiturl = null;
		try {
			hiturl = Variables.FILTER_HOME_API + "userid=" + URLEncoder.encode(userid, "UTF-8") + "&gender=" + URLEncoder.encode(gender, "UTF-8") + 
					"&age_start=" + URLEncoder.encode(ageStart, "UTF-8") + "&age_end=" + URLEncoder.encode(ageEnd, "UTF-8") +
					"&start_limit=" + URLEncoder.encode(limit, "UTF-8") + "&row_number=" + URLEncoder.encode(rownumber, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String response = webServerRequest.getURLresponseSecure(hiturl);
		try {
			JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			Log.d(TAG, "Req URI Response: " + res.get("data"));
			String rescode = res.getString("code");
			if (rescode.equals("901")) {
				return res.getJSONArray("data");
			} else if (rescode.equals("903")) {
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;		//SOMETHING WENT WRONG
	}
	
	//	############# SEARCH APIs ###############
	public JSONArray getSearchResult(String location, String gender, String ageStart, String ageEnd) {

		String hiturl = null;
		try {
			// The single location argument is sent as both city and area. For example, "North"
			// gives city=North&area=North.
			hiturl = Variables.SEARCH_RESULT_API + "gender=" + URLEncoder.encode(gender, "UTF-8") + 
					"&age_start=" + URLEncoder.encode(ageStart, "UTF-8") + 
					"&age_end=" + URLEncoder.encode(ageEnd, "UTF-8") +
					"&city=" + URLEncoder.encode(location, "UTF-8") + 
					"&area=" + URLEncoder.encode(location, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String response = webServerRequest.getURLresponseSecure(hiturl);
		try {
			JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			Log.d(TAG, "Req URI Response: " + res.get("data"));
			String rescode = res.getString("code");
			if (rescode.equals("901")) {
				return res.getJSONArray("data");
			} else if (rescode.equals("903")) {
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
		return null;		//SOMETHING WENT WRONG
	}
	
	//	############# HOME SEARCH APIs ###############
	public JSONArray getHomeSearchResult(String name, String userid) {

		// Searches by name on behalf of userid. Unlike the filter and search calls, it returns an
		// empty array rather than null when nothing comes back.
		String hiturl = null;
		try {
			hiturl = Variables.SEARCH_HOME_API + "name=" + 
					URLEncoder.encode(name, "UTF-8") + 	"&userid=" + URLEncoder.encode(userid, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String response = webServerRequest.getURLresponseSecure(hiturl);
		JSONArray data = new JSONArray();
		try {
			JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			Log.d(TAG, "Req URI Response: " + res.get("data"));
			String rescode = res.getString("code");
			if (rescode.equals("901")) {
				data = res.getJSONArray("data");
			} else if (rescode.equals("903")) {
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	//	############# NEARBY USER APIs ###############
	public JSONArray getNearbyUser(String userid, String msisdn, String lat, String lon) {

		// Finds nearby users from a lat/lon pair. The result starts empty, so 904 and errors
		// return an empty array.
		String hiturl = null;
		JSONArray data = new JSONArray();
		try {
			hiturl = Variables.NEARBY_USER_LATLON_API + "userid=" + 
					URLEncoder.encode(userid, "UTF-8") + "&msisdn=" + URLEncoder.encode(msisdn, "UTF-8") + 
					"&lat=" + URLEncoder.encode(lat, "UTF-8") + 
					"&lon=" + URLEncoder.encode(lon, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String response = webServerRequest.getURLresponseSecure(hiturl);
		try {
			JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			Log.d(TAG, "Req URI Response: " + res.get("data"));
			String rescode = res.getString("code");
			if (rescode.equals("901")) {
				data = res.getJSONArray("data");
			} else if (rescode.equals("904")) {
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	//	############# GET CITY AREA API ###############
	public JSONArray getCityArea() {
		// The city/area list needs no parameters. Only 901 returns "data"; every other code gives
		// null.
		String hiturl = Variables.GET_CITY_AREA_API;
		
		String response = webServerRequest.getURLresponseSecure(hiturl);
		try {
			JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			Log.d(TAG, "Req URI Response: " + res.get("data"));
			String rescode = res.getString("code");
			if (rescode.equals("901")) {
				return res.getJSONArray("data");
			} else if (rescode.equals("903")) {
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	//	############# SAVE LATITUDE LONGITUDE API ###############
	public String saveCurrentLocation(String msisdn, String lat, String lon) {

		String hiturl = null;
		try {
			// The position is sent under last_lat and last_lon, and 901 is the only success code.
			hiturl = Variables.SAVE_CURRENT_LOC_API + "msisdn=" + URLEncoder.encode(msisdn, "UTF-8") +
				"&last_lat=" + URLEncoder.encode(lat, "UTF-8") + "&last_lon=" + URLEncoder.encode(lon, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + hiturl);
		String response = webServerRequest.getURLresponseSecure(hiturl);
		try {
			JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.getString("code"));
			String rescode = res.getString("code");
			if (rescode.equals("901")) {
				return "SAVE_CURRENT_LOC_SUCCESS";
			} else if (rescode.equals("903")) {
				return "SAVE_CURRENT_LOC_FAILED";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "SAVE_CURRENT_LOC_FAILED";		//SOMETHING WENT WRONG
	}
	
	/**
	 * Asks Google Places autocomplete for suggestions and returns the "predictions" array, or
	 * null.
	 */
	public JSONArray googleLocationAutocomplete(String input) {

		String key = "YOUR_GOOGLE_API_KEY";
		StringBuilder sb = null;
		try {

			sb = new StringBuilder("https://maps.googleapis.com/maps/api/place/autocomplete/json");
			sb.append("?key=" + key + "");
			// The components filter limits results to four country codes, joined by '|'.
			sb.append("&components=country:bd|country:my|country:lk|country:th");
			// "utf8" is a charset alias Java accepts for UTF-8, so the input is encoded the same
			// way as everywhere else. A space becomes '+'.
			sb.append("&input=" + URLEncoder.encode(input, "utf8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + sb.toString());
		String response = webServerRequest.getURLresponseSecure(sb.toString());

		JSONArray jsonArray = null;
		try {
			JSONObject jsonObj = new JSONObject(response);
			jsonArray = jsonObj.getJSONArray("predictions");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonArray;

	}

	
	/**
	 * The subscription history array comes back on 901. Anything else returns an empty array.
	 */
	public JSONArray getSubscriptionHistory(String userid) {
		String hiturl = null;
		JSONArray data = new JSONArray();
		try {
			hiturl = Variables.GET_SUBSCRIPTION_HISTORY_API + "userid=" + URLEncoder.encode(userid, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String response = webServerRequest.getURLresponseSecure(hiturl);
		try {
			JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			Log.d(TAG, "Req URI Response: " + res.get("data"));
			String rescode = res.getString("code");
			if (rescode.equals("901")) {
				data = res.getJSONArray("data");
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Returns the first element of "data" on 901, or an empty object.
	 */
	public JSONObject getUserSubscriptionDetails(String userid) {
		String reqUri = null;
		try {
			reqUri = Variables.USER_SUBSCRIPTION_API + "userid=" + URLEncoder.encode(userid, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + reqUri);
        JSONObject data = new JSONObject();
        String response = webServerRequest.getURLresponseSecure(reqUri);
        try {
        	JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			Log.d(TAG, "Req URI Response: " + res.get("data"));
			if(res.getString("code").equals("901")) {
				JSONArray tmp = res.getJSONArray("data");
				// The length check keeps an empty array from throwing, so an empty "data" yields
				// the empty object instead of a printed exception.
				if(tmp.length() > 0) {
					data = tmp.getJSONObject(0);
				}
			}
        } catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Subscribes a user to a package and returns the first "data" element on 901, otherwise an
	 * empty object.
	 */
	public JSONObject subscribeUser(String userid, String packageid) {
		String reqUri = null;
		JSONObject data = new JSONObject();
		try {
			reqUri = Variables.SUBSCRIBE_USER + "userid=" + URLEncoder.encode(userid, "UTF-8") +
						"&packageid=" + URLEncoder.encode(packageid, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + reqUri);
        String response = webServerRequest.getURLresponseSecure(reqUri);
        try {
        	JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			Log.d(TAG, "Req URI Response: " + res.get("data"));
			if(res.getString("code").equals("901")) {
				JSONArray tmp = res.getJSONArray("data");
				if(tmp.length() > 0) {
					data = tmp.getJSONObject(0);
				}
			}
        } catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Applies a top-up for a user, with the same first-element-or-empty-object handling.
	 */
	public JSONObject topupUser(String userid, String topupid) {
		String reqUri = null;
		JSONObject data = new JSONObject();
		try {
			reqUri = Variables.TOPUP_USER + "userid=" + URLEncoder.encode(userid, "UTF-8") +
						"&topupid=" + URLEncoder.encode(topupid, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + reqUri);
        String response = webServerRequest.getURLresponseSecure(reqUri);
        try {
        	JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			Log.d(TAG, "Req URI Response: " + res.get("data"));
			if(res.getString("code").equals("901")) {
				JSONArray tmp = res.getJSONArray("data");
				if(tmp.length() > 0) {
					data = tmp.getJSONObject(0);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Removes a package subscription, handled in the same way as subscribeUser.
	 */
	public JSONObject unsubscribeUser(String userid, String packageid) {
		String reqUri = null;
		JSONObject data = new JSONObject();
		try {
			reqUri = Variables.UNSUBSCRIBE_USER + "userid=" + URLEncoder.encode(userid, "UTF-8") +
						"&packageid=" + URLEncoder.encode(packageid, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + reqUri);
        String response = webServerRequest.getURLresponseSecure(reqUri);
        try {
        	JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			Log.d(TAG, "Req URI Response: " + res.get("data"));
			if(res.getString("code").equals("901")) {
				JSONArray tmp = res.getJSONArray("data");
				if(tmp.length() > 0) {
					data = tmp.getJSONObject(0);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Records an outgoing call's details and duration for a user. Only 901 counts as success.
	 */
	public String saveOutgoingCall (String userid, String details, String duration) {
		String reqUri = null;
		try {
			reqUri = Variables.OUTGOING_HISTORY_API + "userid=" + URLEncoder.encode(userid, "UTF-8") +
						"&details=" + URLEncoder.encode(details, "UTF-8") +
						"&duration=" + URLEncoder.encode(duration, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + reqUri);
        String response = webServerRequest.getURLresponseSecure(reqUri);
        try {
        	JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			Log.d(TAG, "Req URI Response: " + res.get("data"));
			if(res.getString("code").equals("901")) {
				return "SAVE_OUTGOING_SUCCESS";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "SAVE_OUTGOING_FAILED";
	}

	/**
	 * Returns the "data" object on 901, and an empty object otherwise or when "data" is not an
	 * object.
	 */
	public JSONObject checkProfileVoiceUserDetails(String userid) {
		String reqUri = null;
		try {
			reqUri = Variables.CHECK_PROFILE_USER_API + "userid=" + URLEncoder.encode(userid, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Req URI : " + reqUri);
        JSONObject data = new JSONObject();
        String response = webServerRequest.getURLresponseSecure(reqUri);
        try {
        	JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			Log.d(TAG, "Req URI Response: " + res.get("data"));
			if(res.getString("code").equals("901")) {
				data = res.getJSONObject("data");
			}
        } catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	public String setUserMood(String userid, String about) {
		String hiturl = null;
		try {
			// The mood text is sent in the about field. Only 901 counts as success.
			hiturl = Variables.UPDATE_USER_MOOD_API + 
					"userid=" + URLEncoder.encode(userid, "UTF-8") + "&about=" + URLEncoder.encode(about, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String response = webServerRequest.getURLresponseSecure(hiturl);
		try {
			JSONObject res = new JSONObject(response);
			Log.d(TAG, "Req URI Response: " + res.get("code"));
			Log.d(TAG, "Req URI Response: " + res.get("data"));
			String rescode = res.getString("code");
			if (rescode.equals("901")) {
				return "UPDATE_USER_MOOD_SUCCESS";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "UPDATE_USER_MOOD_FAILED";		//SOMETHING WENT WRONG
	}
	
	
	public String getUserCallNumber (String tomsisdn) 
    {
		// Returned unless the server answers 901, in which case the server's "data" text is
		// returned instead.
		String responsestr = "USER_CALL_NUMBER_FAILED";
		String hiturl = null;
		try {
			hiturl = Variables.USER_CALL_NUMBER_API + 
				"msisdn=" + URLEncoder.encode(tomsisdn, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        Log.d(TAG, "Req URI : " + hiturl);
        String response = webServerRequest.getURLresponseSecure(hiturl);
        try {
        	JSONObject res = new JSONObject(response);
        	if (  res.getString( "code" ).equals( "901" ) )
        	{
        		responsestr = res.getString( "data" );
        	}
			} catch (JSONException e) {
			e.printStackTrace();
		}
        return responsestr;
	}
	
	/**
	 * Replaces the reference rather than merging, so keys held before but missing from data are
	 * gone afterward. The caller's object becomes the shared record itself, so later changes to it
	 * show through Variables.USER_INFO_JSON.
	 */
	private void updateUserInfo(JSONObject data) {
		Variables.USER_INFO_JSON = data;
	}
	
}
