/*
 * Stateless static helpers for the SIP client. They find the device's local IPv4 address from the
 * active network and hash or Base64-encode strings. They build the branch, tag, rinstance and
 * Call-ID values for SIP headers from MD5 hashes of ids, counters and the clock. They also check
 * for, or stop, a running service by its class.
 */
package com.solveno.sipmanager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;

import com.solveno.util.Log;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;

public class SIPGeneralFunctions {

	private static String TAG = "SIPGeneral__Lg";

	/**
	 * Chooses the lookup by active network type and returns null in several cases: there is no
	 * active network, the network is neither Wi-Fi nor mobile, or the chosen lookup fails.
	 */
	public static String getLocalIpAddress(Context mContext) {
		System.out.println("Calculating local ip");
		String IP = null;
		ConnectivityManager connMgr = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
		if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			Log.d(TAG,"Network Type is WIFI");
			IP = GetLocalIpAddressUsingWIFI(mContext);
		} else if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			Log.d(TAG,"Network Type is MOBILE");
			IP = GetLocalIpAddressUsingMobileData();
		} else {
			Log.d(TAG,"No Network");
		}
		Log.d(TAG,"Returning local ip- " + IP);
		return IP;
	}

	private static String GetLocalIpAddressUsingWIFI(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
		if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
			ipAddress = Integer.reverseBytes(ipAddress);
		}
		// Most addresses yield four bytes, but a value such as 0 yields a single byte,
		// getByAddress then throws, and null is returned.
		byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();
		String ret_ip = "";
		try {
			ret_ip = InetAddress.getByAddress(ipByteArray).getHostAddress();
		} catch (UnknownHostException ex) {
			Log.d(TAG,"Unable to get host address.");
			ret_ip = null;
		}
		return ret_ip;
	}

	public static String GetLocalIpAddressUsingMobileData() {
		// Returns an IPv4 address, null if not found or error happened
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& inetAddress instanceof Inet4Address
							&& !inetAddress.getHostAddress().equalsIgnoreCase(
									"0.0.0.0")) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Hex-encodes the MD5 of the string's default-charset bytes and then lowercases the result.
	 * %032X zero-pads to 32 digits so leading zero bytes survive. If MD5 is unavailable, the
	 * result is an empty string.
	 */
	public static String get_md5_string(String data) {
		String output = "";
		MessageDigest md;
		byte[] md5sum = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md5sum = md.digest(data.getBytes());
			output = String.format("%032X", new BigInteger(1, md5sum));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		output = output.toLowerCase();
		return output;
	}

	public static String StringToBase64(String str) {
		// Base64.DEFAULT wraps long output and ends it with a newline.
		return Base64.encodeToString(str.getBytes(), Base64.DEFAULT);
	}

	public static String get_branch_string(String local_userid,String counter) {
		// z9hG4bK is the RFC 3261 prefix for branch values; the 32-character hash that follows
		// mixes the user id, the counter and the current millis, giving a 39-character result.
		String branchstr = "z9hG4bK";
		branchstr += get_md5_string(local_userid + counter+System.currentTimeMillis());
		return branchstr;
	}

	public static String get_rinstance_string() {
		String rinstancestr = "";
		Date current = new Date();
		// Date.toString has one-second resolution, so calls within the same second return the same
		// hash.
		rinstancestr += get_md5_string(current.toString());
		return rinstancestr;
	}

	public static String get_tag_string() {
		String tagstr = "";
		// Hashes the current millisecond, so two calls in the same millisecond give equal tags.
		tagstr += get_md5_string(System.currentTimeMillis() +"");
		return tagstr;
	}

	public static String get_call_id_string(String local_userid,String counter) {
		String callidstr = "";
		Date current = new Date();
		// Joins the user id, the second-resolution date and the counter with underscores before
		// hashing, so calls within the same second differ only when the counter differs.
		callidstr += get_md5_string(local_userid + "_" + current.toString()+"_"+counter);
		return callidstr;
	}

	public static boolean isBackgroundServiceRunning(Context context,Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Matches the fully qualified class name against every running service the system reports.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		    if (serviceClass.getName().equals(service.service.getClassName())) {
		    	Log.d("__Log:","isServiceRunning? "+true);
		        return true;
		    }
		}
		Log.d("__Log:","isServiceRunning? "+false);
		return false;
	}

	public static void stopRunningBackgroundService(Context context,Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		
		// The process lists before and after stopService are only logged; the result of the stop
		// request is never checked.
		for (ActivityManager.RunningAppProcessInfo pid : manager.getRunningAppProcesses()) {
			Log.d("__Log:","before process is : "+ pid.processName+"|"+Arrays.toString(pid.pkgList));
	    }
		Intent i = new Intent(context, serviceClass);
		context.stopService(i);

		for (ActivityManager.RunningAppProcessInfo pid : manager.getRunningAppProcesses()) {
			Log.d("__Log:","after process is : "+ pid.processName+"|"+Arrays.toString(pid.pkgList));
	    }
	}


}
