/*
 * Static helpers for an Android app: runtime permission requests, network and foreground checks,
 * image downsampling, rotation and Base64 conversion, JSON array search, sort and merge,
 * notifications, locale switching, and a queue of user log entries. Each permission helper joins
 * the names of missing permissions with "|", splits them into an array for one
 * ActivityCompat.requestPermissions call, and returns false while that request is pending. The
 * image helpers chain together: an EXIF angle from getCameraPhotoOrientation can be passed to
 * resizeImgUri, which decodes a downsampled bitmap, rotates it through rotateImage and writes a
 * JPEG. saveUserLog queues entries in the DB table UserLog, and sendLogToServer later uploads them
 * all in one batch and clears the table once the server accepts them. State is shared through
 * static Variables fields: display size, the interest list and the logged-in user's JSON.
 */
package com.solveno.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.solveno.addabaji.MainActivity;
import com.solveno.addabaji.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralFunctions {

    /**
     * Log tag used only by saveUserLog and sendLogToServer; the other helpers log under their own
     * literal tags.
     */
    private static String TAG = "GeneralFn__Lg";

    /* Checks whether the given runtime permission has been granted to an Activity */
    public static boolean hasPermission(Activity activity, String permissionname) {
        int check = ActivityCompat.checkSelfPermission(activity, permissionname);
        // checkSelfPermission returns either PERMISSION_GRANTED or PERMISSION_DENIED, so any value
        // other than granted counts as missing.
        return (check == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns true when the device is below API 23, where permissions are granted at install time,
     * or when every checked permission is already held. Otherwise it opens one system request
     * dialog with request code reqCode and returns false. The user's answer then reaches the
     * activity's onRequestPermissionsResult, so a caller that gets false must continue its work
     * there.
     */
    public static boolean takePermissionAll(Activity activity, int reqCode) {

        boolean isGranted = true;

        // Runtime permissions exist from API 23 on. Below that the method skips every check and
        // returns true.
        if (Build.VERSION.SDK_INT >= 23) {
            // reqPermission accumulates missing names joined by "|". seperator stays empty until
            // the first append, so the string never begins with a pipe. inReqPermNeed records
            // whether anything was appended at all.
            String reqPermission = "";
            String seperator = "";
            boolean inReqPermNeed = false;

            if (!GeneralFunctions.hasPermission(activity, android.Manifest.permission.INTERNET)) {

                // Example: if only INTERNET and VIBRATE are missing, reqPermission ends as
                // "android.permission.INTERNET|android.permission.VIBRATE".
                reqPermission += seperator + Manifest.permission.INTERNET;
                seperator = "|";
                inReqPermNeed = true;
            }

            if (!GeneralFunctions.hasPermission(activity, android.Manifest.permission.ACCESS_NETWORK_STATE)) {
                reqPermission += seperator + android.Manifest.permission.ACCESS_NETWORK_STATE;
                seperator = "|";
                inReqPermNeed = true;
            }


            if (!GeneralFunctions.hasPermission(activity, Manifest.permission.ACCESS_WIFI_STATE)) {
                reqPermission += seperator + Manifest.permission.ACCESS_WIFI_STATE;
                seperator = "|";
                inReqPermNeed = true;
            }

            if (!GeneralFunctions.hasPermission(activity, Manifest.permission.RECORD_AUDIO)) {
                reqPermission += seperator + Manifest.permission.RECORD_AUDIO;
                seperator = "|";
                inReqPermNeed = true;
            }


            if (!GeneralFunctions.hasPermission(activity, Manifest.permission.RECORD_AUDIO)) {
                reqPermission += seperator + Manifest.permission.RECORD_AUDIO;
                seperator = "|";
                inReqPermNeed = true;
            }

            if (!GeneralFunctions.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                reqPermission += seperator + Manifest.permission.WRITE_EXTERNAL_STORAGE;
                seperator = "|";
                inReqPermNeed = true;
            }

            if (!GeneralFunctions.hasPermission(activity, Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
                reqPermission += seperator + Manifest.permission.RECEIVE_BOOT_COMPLETED;
                seperator = "|";
                inReqPermNeed = true;
            }

            if (!GeneralFunctions.hasPermission(activity, Manifest.permission.WAKE_LOCK)) {
                reqPermission += seperator + Manifest.permission.WAKE_LOCK;
                seperator = "|";
                inReqPermNeed = true;
            }

            if (!GeneralFunctions.hasPermission(activity, Manifest.permission.VIBRATE)) {
                reqPermission += seperator + Manifest.permission.VIBRATE;
                seperator = "|";
                inReqPermNeed = true;
            }

            if (!GeneralFunctions.hasPermission(activity, Manifest.permission.MODIFY_AUDIO_SETTINGS)) {
                reqPermission += seperator + Manifest.permission.MODIFY_AUDIO_SETTINGS;
                seperator = "|";
                inReqPermNeed = true;
            }

            if (!GeneralFunctions.hasPermission(activity, Manifest.permission.KILL_BACKGROUND_PROCESSES)) {
                // The final block does not update seperator because nothing is appended after it.
                reqPermission += seperator + Manifest.permission.KILL_BACKGROUND_PROCESSES;
                inReqPermNeed = true;
            }


            // split takes a regular expression, so the pipe must be escaped; a bare "|" would
            // split between every character. When nothing is missing, splitting "" gives a
            // one-element array holding "", but that array is then never sent.
            String reqPermissionsarr[] = reqPermission.split("\\|");
            Log.d("__Log:", reqPermission);
            Log.d("__Log:", Arrays.toString(reqPermissionsarr));

            // A request is made only when at least one permission was missing. isGranted becomes
            // false so the caller waits for the callback instead of going on.
            if (inReqPermNeed == true) {

                ActivityCompat.requestPermissions(activity, reqPermissionsarr, reqCode);
                isGranted = false;
            }
        }
        return isGranted;
    }

    /**
     * Same accumulate, split and request pattern as takePermissionAll, limited to network, Wi-Fi
     * state, background process, boot, wake lock, vibrate and audio settings permissions. It does
     * not ask for audio recording or storage.
     */
    public static boolean takePermissionSIPService(Activity activity, int reqCode) {

        boolean isGranted = true;

        if (Build.VERSION.SDK_INT >= 23) {
            String reqPermission = "";
            String seperator = "";
            boolean inReqPermNeed = false;

            if (!GeneralFunctions.hasPermission(activity, android.Manifest.permission.INTERNET)) {

                reqPermission += seperator + Manifest.permission.INTERNET;
                seperator = "|";
                inReqPermNeed = true;
            }

            if (!GeneralFunctions.hasPermission(activity, android.Manifest.permission.ACCESS_NETWORK_STATE)) {
                reqPermission += seperator + android.Manifest.permission.ACCESS_NETWORK_STATE;
                seperator = "|";
                inReqPermNeed = true;
            }


            if (!GeneralFunctions.hasPermission(activity, Manifest.permission.ACCESS_WIFI_STATE)) {
                reqPermission += seperator + Manifest.permission.ACCESS_WIFI_STATE;
                seperator = "|";
                inReqPermNeed = true;
            }


            if (!GeneralFunctions.hasPermission(activity, Manifest.permission.KILL_BACKGROUND_PROCESSES)) {
                reqPermission += seperator + Manifest.permission.KILL_BACKGROUND_PROCESSES;
                seperator = "|";
                inReqPermNeed = true;
            }

            if (!GeneralFunctions.hasPermission(activity, Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
                reqPermission += seperator + Manifest.permission.RECEIVE_BOOT_COMPLETED;
                seperator = "|";
                inReqPermNeed = true;
            }

            if (!GeneralFunctions.hasPermission(activity, Manifest.permission.WAKE_LOCK)) {
                reqPermission += seperator + Manifest.permission.WAKE_LOCK;
                seperator = "|";
                inReqPermNeed = true;
            }

            if (!GeneralFunctions.hasPermission(activity, Manifest.permission.VIBRATE)) {
                reqPermission += seperator + Manifest.permission.VIBRATE;
                seperator = "|";
                inReqPermNeed = true;
            }

            if (!GeneralFunctions.hasPermission(activity, Manifest.permission.MODIFY_AUDIO_SETTINGS)) {
                // This is the final append, so seperator is not advanced here.
                reqPermission += seperator + Manifest.permission.MODIFY_AUDIO_SETTINGS;
                inReqPermNeed = true;
            }


            // The pipe is escaped because split parses a regex. The resulting array goes to
            // requestPermissions only if something was missing.
            String reqPermissionsarr[] = reqPermission.split("\\|");
            Log.d("__Log:", reqPermission);
            Log.d("__Log:", Arrays.toString(reqPermissionsarr));

            if (inReqPermNeed == true) {

                ActivityCompat.requestPermissions(activity, reqPermissionsarr, reqCode);
                isGranted = false;
            }
        }
        return isGranted;
    }

    /**
     * Asks for microphone, external storage read/write and internet permissions in one dialog. It
     * returns true immediately on API levels below 23 or when all of them are held, and false
     * after starting a request.
     */
    public static boolean takePermissionVoiceRecord(Activity activity, int reqCode) {

        boolean isGranted = true;

        if (Build.VERSION.SDK_INT >= 23) {

            String reqPermission = "";
            String seperator = "";
            boolean inReqPermNeed = false;

            // Each block follows the same pattern: append the permission name when it is not held,
            // switch the separator to "|", and flag that a request is needed.
            if (!GeneralFunctions.hasPermission(activity, Manifest.permission.RECORD_AUDIO)) {
                reqPermission += seperator + Manifest.permission.RECORD_AUDIO;
                seperator = "|";
                inReqPermNeed = true;
            }
            if (!GeneralFunctions.hasPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {

                reqPermission += seperator + android.Manifest.permission.READ_EXTERNAL_STORAGE;
                seperator = "|";
                inReqPermNeed = true;
            }

            if (!GeneralFunctions.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                reqPermission += seperator + Manifest.permission.WRITE_EXTERNAL_STORAGE;
                seperator = "|";
                inReqPermNeed = true;
            }

            if (!GeneralFunctions.hasPermission(activity, android.Manifest.permission.INTERNET)) {

                reqPermission += seperator + android.Manifest.permission.INTERNET;
                inReqPermNeed = true;
            }


            // The escaped pipe splits the joined names back into the String array that
            // requestPermissions expects.
            String reqPermissionsarr[] = reqPermission.split("\\|");
            Log.d("__Log:", reqPermission);
            Log.d("__Log:", Arrays.toString(reqPermissionsarr));

            if (inReqPermNeed == true) {

                ActivityCompat.requestPermissions(activity, reqPermissionsarr, reqCode);
                isGranted = false;

            }
        }
        return isGranted;
    }

    /**
     * Covers what a voice call needs: microphone, audio routing settings, wake lock and internet.
     * It returns false only when a request dialog was started with reqCode.
     */
    public static boolean takePermissionCall(Activity activity, int reqCode) {

        boolean isGranted = true;

        if (Build.VERSION.SDK_INT >= 23) {

            String reqPermission = "";
            String seperator = "";
            boolean inReqPermNeed = false;

            if (!GeneralFunctions.hasPermission(activity, Manifest.permission.RECORD_AUDIO)) {
                reqPermission += seperator + Manifest.permission.RECORD_AUDIO;
                seperator = "|";
                inReqPermNeed = true;
            }
            if (!GeneralFunctions.hasPermission(activity, Manifest.permission.MODIFY_AUDIO_SETTINGS)) {
                reqPermission += seperator + Manifest.permission.MODIFY_AUDIO_SETTINGS;
                seperator = "|";
                inReqPermNeed = true;
            }
            if (!GeneralFunctions.hasPermission(activity, Manifest.permission.WAKE_LOCK)) {
                reqPermission += seperator + Manifest.permission.WAKE_LOCK;
                seperator = "|";
                inReqPermNeed = true;
            }

            if (!GeneralFunctions.hasPermission(activity, android.Manifest.permission.INTERNET)) {

                reqPermission += seperator + android.Manifest.permission.INTERNET;
                inReqPermNeed = true;
            }


            // Example: if RECORD_AUDIO and WAKE_LOCK are missing, the array is those two names in
            // that order.
            String reqPermissionsarr[] = reqPermission.split("\\|");
            Log.d("__Log:", reqPermission);
            Log.d("__Log:", Arrays.toString(reqPermissionsarr));

            if (inReqPermNeed == true) {

                ActivityCompat.requestPermissions(activity, reqPermissionsarr, reqCode);
                isGranted = false;

            }
        }
        return isGranted;
    }

    /**
     * Returns true on every call without checking or requesting any permission, so a caller's
     * granted branch runs at once.
     */
    public static boolean takePermissionCallHistory(Activity activity, int reqCode) {

        boolean isGranted = true;

        return isGranted;
    }

    /**
     * Requests storage read/write and internet for picking and saving images. resizeImgUri writes
     * into the public DCIM directory, which is covered by the write-storage permission asked for
     * here.
     */
    public static boolean takePermissionImagePick(Activity activity, int reqCode) {

        boolean isGranted = true;

        if (Build.VERSION.SDK_INT >= 23) {
            String reqPermission = "";
            String seperator = "";
            boolean inReqPermNeed = false;

            if (!GeneralFunctions.hasPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {

                reqPermission += seperator + android.Manifest.permission.READ_EXTERNAL_STORAGE;
                seperator = "|";
                inReqPermNeed = true;
            }

            if (!GeneralFunctions.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                reqPermission += seperator + Manifest.permission.WRITE_EXTERNAL_STORAGE;
                seperator = "|";
                inReqPermNeed = true;
            }

            if (!GeneralFunctions.hasPermission(activity, android.Manifest.permission.INTERNET)) {

                reqPermission += seperator + android.Manifest.permission.INTERNET;
                inReqPermNeed = true;
            }


            // There is no debug logging in this variant. The array is used only when inReqPermNeed
            // is true.
            String reqPermissionsarr[] = reqPermission.split("\\|");

            if (inReqPermNeed == true) {

                ActivityCompat.requestPermissions(activity, reqPermissionsarr, reqCode);
                isGranted = false;

            }
        }
        return isGranted;
    }

    /**
     * The smallest permission set in this class: internet and network-state access, which
     * getNetworkConnection and isNetworkConnected rely on when they read ConnectivityManager.
     */
    public static boolean takePermissionNetwork(Activity activity, int reqCode) {

        boolean isGranted = true;

        if (Build.VERSION.SDK_INT >= 23) {
            String reqPermission = "";
            String seperator = "";
            boolean inReqPermNeed = false;

            if (!GeneralFunctions.hasPermission(activity, android.Manifest.permission.INTERNET)) {

                reqPermission += seperator + android.Manifest.permission.INTERNET;
                seperator = "|";
                inReqPermNeed = true;
            }

            if (!GeneralFunctions.hasPermission(activity, android.Manifest.permission.ACCESS_NETWORK_STATE)) {
                reqPermission += seperator + android.Manifest.permission.ACCESS_NETWORK_STATE;
                inReqPermNeed = true;
            }


            String reqPermissionsarr[] = reqPermission.split("\\|");

            if (inReqPermNeed == true) {

                ActivityCompat.requestPermissions(activity, reqPermissionsarr, reqCode);
                isGranted = false;

            }
        }
        return isGranted;
    }

    /**
     * Besides the network permissions, this requests READ_PHONE_STATE, which
     * TelephonyManager.getDeviceId in getIMEI requires.
     */
    public static boolean takePermissionIMEI(Activity activity, int reqCode) {

        boolean isGranted = true;

        if (Build.VERSION.SDK_INT >= 23) {
            String reqPermission = "";
            String seperator = "";
            boolean inReqPermNeed = false;

            if (!GeneralFunctions.hasPermission(activity, android.Manifest.permission.INTERNET)) {

                reqPermission += seperator + android.Manifest.permission.INTERNET;
                seperator = "|";
                inReqPermNeed = true;
            }


            if (!GeneralFunctions.hasPermission(activity, android.Manifest.permission.ACCESS_NETWORK_STATE)) {
                reqPermission += seperator + android.Manifest.permission.ACCESS_NETWORK_STATE;
                seperator = "|";
                inReqPermNeed = true;
            }

            if (!GeneralFunctions.hasPermission(activity, android.Manifest.permission.READ_PHONE_STATE)) {
                reqPermission += seperator + android.Manifest.permission.READ_PHONE_STATE;
                inReqPermNeed = true;
            }


            String reqPermissionsarr[] = reqPermission.split("\\|");

            if (inReqPermNeed == true) {

                ActivityCompat.requestPermissions(activity, reqPermissionsarr, reqCode);
                isGranted = false;

            }
        }

        return isGranted;
    }

    /**
     * Requests both fine and coarse location in the same dialog, along with internet. Returns
     * false whenever any of the three was missing on API 23 and above.
     */
    public static boolean takePermissionLocation(Activity activity, int reqCode) {

        boolean isGranted = true;

        if (Build.VERSION.SDK_INT >= 23) {

            String reqPermission = "";
            String seperator = "";
            boolean inReqPermNeed = false;

            if (!GeneralFunctions.hasPermission(activity, android.Manifest.permission.INTERNET)) {

                reqPermission += seperator + android.Manifest.permission.INTERNET;
                seperator = "|";
                inReqPermNeed = true;
            }

            if (!GeneralFunctions.hasPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)) {

                reqPermission += seperator + android.Manifest.permission.ACCESS_FINE_LOCATION;
                seperator = "|";
                inReqPermNeed = true;
            }


            if (!GeneralFunctions.hasPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                reqPermission += seperator + android.Manifest.permission.ACCESS_COARSE_LOCATION;
                inReqPermNeed = true;
            }

            // If all three were missing, the array holds internet, fine and coarse location in
            // that order.
            String reqPermissionsarr[] = reqPermission.split("\\|");


            if (inReqPermNeed == true) {

                ActivityCompat.requestPermissions(activity, reqPermissionsarr, reqCode);
                isGranted = false;

            }
        }

        return isGranted;
    }

    /**
     * Classifies the active network as "WIFI", "MOBILE" or "NO_INTERNET". The default holds both
     * when there is no active network and when its type is neither Wi-Fi nor mobile, for example
     * ethernet or Bluetooth tethering.
     */
    public static String getNetworkConnection(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        String status = "NO_INTERNET";

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null) {

            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                status = "WIFI";
            else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                status = "MOBILE";


        }
        return status;
    }

    /**
     * Gives the same classification as getNetworkConnection reduced to a boolean. It is true
     * exactly when that method would return "WIFI" or "MOBILE".
     */
    public static boolean isNetworkConnected(Context context) {

        boolean status = false;
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();


        if (activeNetwork != null) {

            // only wifi or mobile data counts as connected
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {

                status = true;

            } else {

                status = false;

            }
        } else {

            status = false;
        }
        return status;
    }

    /**
     * True only if some running process has exactly this app's package name and foreground
     * importance. A secondary process such as "pkg:remote" never matches, and a null process list
     * counts as not in the foreground.
     */
    public static boolean isAppOnForeground(Context context) {

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        boolean status = false;

        if (appProcesses == null) {
            Log.d("__Log: ", "Activity is not running...");
            return status;
        }

        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The first match ends the scan early; if nothing matches, the loop falls through to
            // the false result below.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {

                status = true;
                Log.d("__Log: ", "Activity is running...");
                return true;
            }
        }
        Log.d("__Log: ", "Activity is not running...");
        return status;
    }

    /**
     * Uses the short duration; the toast must be shown from a thread that has a Looper, normally
     * the main thread.
     */
    public static void showToastMsgShort(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the default display's size in raw pixels, not dp, into the static
     * Variables.DISPLAY_HEIGHT and DISPLAY_WIDTH. It returns nothing, so callers must read those
     * fields after calling it.
     */
    public static void getScreenSizeDP(Context context) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowmanager.getDefaultDisplay().getMetrics(displayMetrics);
        Variables.DISPLAY_HEIGHT = displayMetrics.heightPixels;
        Variables.DISPLAY_WIDTH = displayMetrics.widthPixels;
        Log.d("__Log: ", "" + Variables.DISPLAY_WIDTH + "/" + Variables.DISPLAY_HEIGHT);

    }

    /**
     * Returns "N years" for a "yyyy-MM-dd" birthdate. It returns "" for null, for the literal text
     * "null", for an unparseable date, or for a date after today.
     */
    public static String calculateAge(String birthdate) {

        String ageStrReturn = "";


        if (birthdate != null && !birthdate.equals("null")) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date givenDate = simpleDateFormat.parse(birthdate);
                Log.d("__Log: ", "Given : " + givenDate.toString());
                // Formatting today and parsing it again drops the time of day, so both dates fall
                // at midnight in the default time zone and the difference is a whole number of
                // days.
                Date cuurentDate = simpleDateFormat.parse(simpleDateFormat.format(new Date()));
                Log.d("__Log: ", "Cuurent : " + cuurentDate.toString());


                long diff = cuurentDate.getTime() - givenDate.getTime();
                Log.d("__Log: ", "diff : " + diff);//milisec
                // Integer division truncates toward zero, as does the year division below.
                long diffInSec = diff / 1000;//sec
                // A negative difference means the birthdate lies after today.
                if (diff < 0) {
                    return "";
                }
                else {
                    // 31536000 is the number of seconds in 365 days, and the quotient is
                    // truncated. Example: a 3650-day difference is 315,360,000 seconds, which
                    // divides to exactly 10, giving "10 years".
                    long diffinyr = diffInSec / 31536000;

                    ageStrReturn = "" + diffinyr + " years";
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


        return ageStrReturn;
    }

    /**
     * Downsamples the image at the URI so its shorter side lands between 200 and 399 pixels,
     * rotates it by rotateAngle degrees, and saves it as DCIM/_tmp.jpg. It returns that absolute
     * path, or null if the URI cannot be opened. Each call overwrites the previous output file,
     * because the name never changes.
     */
    public static String resizeImgUri(Context context, Uri selectedImage, int rotateAngle) {

        Bitmap bitmap = null;

        BitmapFactory.Options o = new BitmapFactory.Options();
        // A bounds-only pass allocates no pixels and returns no bitmap. It only fills outWidth and
        // outHeight, which feed the scale loop.
        o.inJustDecodeBounds = true;

        try {

            // This first stream is consumed by the bounds pass, so the second decode below opens a
            // fresh one.
            BitmapFactory.decodeStream(context.getContentResolver().openInputStream(selectedImage), null, o);

            final int REQUIRED_SIZE = 200;
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            while (true) {
                // Halving stops as soon as either side would drop under 200. Example: for
                // 1600x1200, the loop halves to 800x600 and then 400x300, so scale becomes 4. A
                // further halving would give 200x150, and 150 is under 200, so the loop stops.
                if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // The decoder subsamples by this power of two, so a scale of 4 decodes about one pixel
            // in sixteen.
            o2.inSampleSize = scale;
            bitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(selectedImage), null, o2);


            // Rotate Image
            bitmap = rotateImage(bitmap, rotateAngle);


            // Public DCIM storage needs the write-storage permission that takePermissionImagePick
            // requests.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

            File compressOutputImg = new File(dir, "_tmp.jpg");
            // Any earlier output is removed before a new stream is opened on the same path. The
            // result of delete is not checked.
            compressOutputImg.delete();

            File compressOutputImg1 = new File(dir, "_tmp.jpg");

            FileOutputStream out = new FileOutputStream(compressOutputImg1);
            // JPEG quality 100 keeps the most detail; the size reduction comes only from
            // subsampling.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Callers get a file path, not a Uri, and the file remains until the next call
            // replaces it.
            return compressOutputImg1.getAbsolutePath();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;

    }

	 /**
	  * Reads the EXIF orientation tag of the file at imagePath and maps it to degrees of clockwise
	  * rotation, in the form rotateImage takes. Only ROTATE_90, ROTATE_180 and ROTATE_270 give
	  * non-zero results. Normal, flipped or undefined orientations give 0, and so does any
	  * exception such as a missing file.
	  */
	 public static int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath ){
			 int rotate = 0;
			 try {
					 // Notifies content observers registered for imageUri before the file is read.
					 // imageUri is used only for this notification.
					 context.getContentResolver().notifyChange(imageUri, null);
					 File imageFile = new File(imagePath);
					
					 ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
					 // A missing tag falls back to ORIENTATION_NORMAL, so such images come out as
					 // 0 degrees.
					 int orientation = exif.getAttributeInt(
							 ExifInterface.TAG_ORIENTATION,
							 ExifInterface.ORIENTATION_NORMAL);
					

					 switch (orientation) {
							 case ExifInterface.ORIENTATION_ROTATE_270:
									 rotate = 270;
									 break;
							 case ExifInterface.ORIENTATION_ROTATE_180:
									 rotate = 180;
									 break;
							 case ExifInterface.ORIENTATION_ROTATE_90:
									 rotate = 90;
									 break;
					 }
			
			
			 Log.i("Image__Log:", "Exif orientation: " + orientation);
			 Log.i("Image__Log", "Rotate value: " + rotate);
									
			 }catch(Exception e) {
			e.printStackTrace();
			}
			
			return rotate;
	}



	/**
	 * Returns a new bitmap rotated by angle degrees. For 90 or 270 the width and height swap, so a
	 * 400x300 input becomes 300x400. The true argument enables filtering, so pixels are smoothed
	 * rather than copied nearest-neighbour.
	 */
	public static Bitmap rotateImage(Bitmap source, float angle) {
	    Matrix matrix = new Matrix();
	    matrix.postRotate(angle);
	    return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
	                               matrix, true);
	}



	/**
	 * Looks up the file-system path behind a content URI through the MediaStore DATA column of the
	 * first row. With no cursor, the URI's own string becomes the result. An empty cursor or any
	 * other failure leaves null, and the cursor is always closed in finally.
	 */
	public static String getRealPathFromUri(Context context, Uri contentUri) {
		String imgURIStr = null;
	    Cursor cursor = null;
	    try {  
	        String[] proj = { MediaStore.Images.Media.DATA };
	        cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
	        
	        if(cursor != null){
	        	// The return value of moveToFirst is not checked. With zero rows, the getString
	        	// below throws inside the try, and the result stays null.
	        	cursor.moveToFirst();
	        }else{
	        	imgURIStr = contentUri.toString();
	        }
	        	
	        int column_index = cursor.getColumnIndex(proj[0]);
	        imgURIStr = cursor.getString(column_index);
	    } catch (Exception e) {
	        e.printStackTrace();
	        
	    } finally{
	    	if (cursor != null) {
	            cursor.close();
	        }
	    }

	    Log.d("Image__Log:", "Real Path is :" + imgURIStr);
	    return imgURIStr;
	}



	/**
	 * Encodes the bitmap losslessly as PNG, where the quality argument has no effect, then as
	 * Base64. Base64.DEFAULT wraps lines every 76 characters, so the result contains newlines.
	 */
	public static String BitMapToString(Bitmap bitmap){
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
	    byte [] b=baos.toByteArray();
	    return Base64.encodeToString(b, Base64.DEFAULT);
	}



	/**
	 * Reverses BitMapToString. It returns null when the text is not valid Base64, since the
	 * IllegalArgumentException is caught here. decodeByteArray also returns null when the bytes
	 * are not a decodable image.
	 */
	public static Bitmap StringToBitMap(String encodedString){
	    try {
	        byte [] encodeByte=Base64.decode(encodedString,Base64.DEFAULT);
                Log.d("__log:","img byte length : " + encodeByte.length);
	        return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
	    }catch(Exception e){
	        e.getMessage();
	        return null;
	    }
	}

    /**
     * Linear scan that returns true at the first object whose value under searchKey, read with
     * getString, equals searchStr. getString turns numbers into text, so {"id":5} matches "5".
     * Elements that are not objects or lack the key throw JSONException and are skipped. list must
     * be non-null, because it is logged before the loop.
     */
    public static boolean isExist(String searchStr, String searchKey, JSONArray list) {

        Log.d("isExist__Log: ", searchStr + "|" + searchKey + "|" + list.toString());


        for (int i = 0; i < list.length(); i++) {
            try {
                JSONObject item = list.getJSONObject(i);
                if (item.getString(searchKey).equals(searchStr)) {

                    Log.d("isExist__Log: ", "Found");
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d("isExist__Log: ", "Not Found");
        return false;
    }

    /**
     * Checks a flat array of values rather than objects. A null list returns false, and each
     * element is compared as a string via getString.
     */
    public static boolean isExist(String searchStr, JSONArray list) {

        boolean ret = false;

        if (list != null) {

            for (int i = 0; i < list.length(); i++) {
                try {
                    if (list.getString(i).equals(searchStr)) {

                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Returns a new array of the objects sorted by the text under compareKey; desc reverses the
     * order. The comparison is lexicographic, so ascending order puts "10" before "9". A single
     * non-object element makes getJSONObject throw, and the result is then null instead of an
     * array.
     */
    public static JSONArray sortJsonArray(JSONArray array, final String compareKey, final boolean desc) {
        JSONArray result = null;
        try {
            List<JSONObject> jsons = new ArrayList<JSONObject>();
            for (int i = 0; i < array.length(); i++) {
                jsons.add(array.getJSONObject(i));
            }
            Collections.sort(jsons, new Comparator<JSONObject>() {


                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {

                    // an item without the key sorts as an empty value
                    String lid = lhs.optString(compareKey);
                    String rid = rhs.optString(compareKey);

                    // Here you could parse string id to integer and then compare.
                    return (desc ? rid.compareTo(lid) : lid.compareTo(rid));
                }
            });
            // Wraps the sorted list in a fresh JSONArray; the input array keeps its original
            // order.
            result = new JSONArray(jsons);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * When nothing matches, an empty object is returned. It is never null.
     */
    public static JSONObject getJsonObjectFromArray(String searchStr, String searchKey, JSONArray list) {

        // list must be non-null, since it is logged first. Elements without searchKey throw inside
        // the try and are skipped.
        Log.d("getObject__Log: ", searchStr + "|" + searchKey + "|" + list.toString());

        // The loop overwrites this placeholder each time. On a match, the returned object is the
        // element stored in the array, not a copy, so changes to it show up in list.
        JSONObject item = new JSONObject();

        for (int i = 0; i < list.length(); i++) {
            try {
                item = list.getJSONObject(i);
                if (item.getString(searchKey).equals(searchStr)) {

                    Log.d("isExist__Log: ", "Found");
                    return item;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d("isExist__Log: ", "Not Found");
        return new JSONObject();
    }

    /**
     * Collects every object whose value under searchKey contains searchStr as a case-sensitive
     * substring. Example: "an" matches "Jane" but not "Ana". An empty searchStr matches every
     * object that has the key, and objects without it are skipped.
     */
    public static JSONArray searchJsonObjectFromArray(String searchStr, String searchKey, JSONArray list) {

        Log.d("searchObject__Log: ", searchStr + "|" + searchKey + "|" + list.toString());

        JSONArray result = new JSONArray();
        JSONObject item = new JSONObject();

        for (int i = 0; i < list.length(); i++) {
            try {
                item = list.getJSONObject(i);
                if (item.getString(searchKey).contains(searchStr)) {

                    result.put(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns a new array without the element at position. A negative or out-of-range position
     * removes nothing, so the result is a full copy. Example: deleting position 1 from [a,b,c]
     * gives [a,c].
     */
    public static JSONArray deleteItemAtPos(JSONArray jsonArray, int position) {
        JSONArray tmp = new JSONArray();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                if (i != position)
                    tmp.put(jsonArray.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tmp;
    }

    /**
     * Slices from startPos to endPos, both inclusive, but only when endPos is a valid index.
     * Example: with 10 elements, 0..4 returns 5 elements. With endPos 10 or more, the input array
     * itself is returned, not a copy.
     */
    public static JSONArray getSubJsonArray(JSONArray jsonArray, int startPos, int endPos) {
        if (jsonArray.length() > endPos) {
            JSONArray tmp = new JSONArray();
            try {
                for (int i = startPos; i <= endPos; i++) {
                    tmp.put(jsonArray.get(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return tmp;
        }
        return jsonArray;

    }

    /**
     * Returns a new array with all of arr1's elements followed by all of arr2's. Elements are
     * added by reference and not cloned.
     */
    public static JSONArray concatJsonArray(JSONArray arr1, JSONArray arr2) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < arr1.length(); i++) {
            try {
                result.put(arr1.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < arr2.length(); i++) {
            try {
                result.put(arr2.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        return result;
    }

    /**
     * Merges two arrays of objects, keeping one object per string value of uniquekey. Objects from
     * next replace those from prev with the same key, and objects without the key are dropped. The
     * output follows HashMap iteration order, not input order. Example: prev [{id:1,a},{id:2}] and
     * next [{id:1,b}] give two objects, and id 1 holds b.
     */
    public static JSONArray concatUniqueJsonArray(JSONArray prev, JSONArray next, String uniquekey) {

        Map<String, JSONObject> tmp = new HashMap<>();
        JSONArray result = new JSONArray();
        JSONObject tmpobj = new JSONObject();

        for (int i = 0; i < prev.length(); i++) {
            try {
                tmpobj = prev.getJSONObject(i);
                // getString turns numeric ids into text, so 7 and "7" collide on the same map key.
                if (tmpobj.has(uniquekey))
                    tmp.put(tmpobj.getString(uniquekey), tmpobj);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < next.length(); i++) {
            try {

                tmpobj = next.getJSONObject(i);
                if (tmpobj.has(uniquekey))
                    tmp.put(tmpobj.getString(uniquekey), tmpobj);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The map holds at most one object per key, and its iteration order is unspecified.
        for (Map.Entry<String, JSONObject> entry : tmp.entrySet()) {

            result.put(entry.getValue());
        }
        return result;
    }

    /**
     * Turns a pipe-joined list of interest IDs into names joined by ", ", using
     * Variables.INTEREST_JSON_LIST. Duplicate IDs collapse in the set, so "3|5|3" performs two
     * lookups, and the names appear in set order.
     */
    public static String getInterestList(String interest) {

        String[] split = interest.split("\\|");
        Log.d("__Log:", Arrays.toString(split));
        String res = "";
        String seperator = "";
        Set<String> set = new HashSet<String>();
        for (int i = 0; i < split.length; i++) {
            set.add(split[i]);
        }

        JSONObject intObj;
        for (String id : set) {
            // An unknown ID returns an empty object, so getString below throws. The catch skips
            // that ID, and the separator changes only after a successful append, so no stray comma
            // appears.
            intObj = GeneralFunctions.getJsonObjectFromArray(id, "interestID", Variables.INTEREST_JSON_LIST);
            try {
                res += seperator + intObj.getString("interestName");
                seperator = ", ";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Builds "area, city" and drops whichever part is null or empty. Example: area "Banani" and
     * city "Dhaka" give "Banani, Dhaka", city alone gives "Dhaka", and both empty give "".
     */
    public static String getFormatedArea(String city, String area) {

        String res = "";

        if (area != null && !area.equals("")) {

            res += area;
        }

        if (city != null && !city.equals("")) {
            if (!res.equals("")) {
                res += ", " + city;
            } else {
                res += city;
            }
        }

        return res;
    }

    /**
     * Instance method that creates a Handler on the calling thread's Looper and posts an empty
     * Bundle message to it through a Messenger. The calling thread must have a Looper, or the
     * Handler constructor throws. The message is handled later on that thread, and the handler
     * only reads the message data.
     */
    public void updateUI() {

        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                msg.getData();

            }

        };
        Messenger messenger = new Messenger(handler);
        Message msg = Message.obtain();

        Bundle data = new Bundle();
        msg.setData(data);

        try {
            messenger.send(msg);

        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }
    /**
     * Plays the user's default notification sound once. Any exception is caught and printed, so a
     * failure to play never reaches the caller.
     */
    public static void playNotificationSound(Context context) {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a notification that opens MainActivity. launchericon serves as the large icon bitmap
     * and as the default small icon. A smallIcon or time of -1 leaves those defaults in place.
     * bigtextFlag takes precedence over bigPictureFlag. Every failure is caught and logged.
     */
    public static void showNotification(Context context, int launchericon, String title, String text, String info, int smallIcon, long time, boolean bigtextFlag, boolean actionButtonFlag, int actionPicture, boolean bigPictureFlag, int bigPicture, String intentExtra) {

        System.out.println("__log: Sending notification");
        try {

            Intent notificationIntent = new Intent(context, MainActivity.class);
            // NEW_TASK lets this work from a non-activity context. CLEAR_TOP with SINGLE_TOP
            // reuses a running MainActivity, delivering the intent through onNewIntent instead of
            // stacking a new instance.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (intentExtra != null && intentExtra != "") {
                notificationIntent.putExtra("FROM_NOTIFICATION", intentExtra);
            }
            // The request code is the current time in milliseconds cut to its low 32 bits. It
            // differs between calls made at different milliseconds, so notifications do not share
            // a PendingIntent, and FLAG_UPDATE_CURRENT applies these extras.
            PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context);
            mBuilder.setAutoCancel(true);
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
            // The same drawable resource is decoded into a bitmap for the large icon.
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), launchericon));
            mBuilder.setSmallIcon(launchericon);
            mBuilder.setContentIntent(contentIntent);
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(text);
            mBuilder.setOngoing(false);
            mBuilder.setPriority(Notification.PRIORITY_MAX);

            if (actionButtonFlag) {
                // The action button reuses the content intent, so tapping it opens the same screen
                // as tapping the notification.
                mBuilder.addAction(actionPicture, "Name", contentIntent);
            }

            if (info != null && info != "") {
                mBuilder.setContentInfo(info);
            }
            // -1 acts as the sentinel meaning "keep the launcher icon set above".
            if (smallIcon != -1) {
                mBuilder.setSmallIcon(smallIcon);
            }

            // -1 means "leave the builder's default timestamp".
            if (time != -1) {
                mBuilder.setWhen(time);
            }
            if (bigtextFlag) {
                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                bigText.bigText(text);
                bigText.setBigContentTitle(title);
                mBuilder.setStyle(bigText);
            } else if (bigPictureFlag) {
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.bigPicture(BitmapFactory.decodeResource(context.getResources(), bigPicture));
                bigPictureStyle.setSummaryText(text);
                mBuilder.setStyle(bigPictureStyle);
            }
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // ID 0 with no tag means each new notification from this class replaces the one
            // currently shown.
            mNotificationManager.notify(0, mBuilder.build());


        } catch (Exception e) {


            e.printStackTrace();
            Log.d("__Lg", "Exception in <showNotification>" + e.toString());
        }

    }

    /**
     * Simpler notification variant: text may contain HTML and is shown as plain text after
     * parsing. A non-empty intentExtra travels under MAIN_ACTIVITY_EXTRA, together with a
     * MAIN_ACTIVITY_ACTION marker. It shares ID 0 with the other variant, so each replaces the
     * other.
     */
    public static void showNotification(Context context, String title, String text, String info, String intentExtra) {


        Log.d("__Lg", "Sending notification");

        try {
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            if (intentExtra != null && !intentExtra.equals("")) {
                notificationIntent.putExtra("MAIN_ACTIVITY_ACTION", "MAIN_ACTIVITY_FROM_NOTIFICATION");
                notificationIntent.putExtra("MAIN_ACTIVITY_EXTRA", intentExtra);
            }


            Spanned spanned;

            // The two-argument fromHtml exists from API 24; a flags value of 0 is legacy mode,
            // matching the one-argument form used on older devices.
            if (Build.VERSION.SDK_INT >= 24) {
                spanned = Html.fromHtml(text, 0);

            } else {
                spanned = Html.fromHtml(text);
            }


            // The request code comes from the time, as in the other variant, so each notification
            // gets its own PendingIntent carrying its own extras.
            PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context);
            mBuilder.setAutoCancel(true);
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mBuilder.setContentIntent(contentIntent);
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(spanned.toString());
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setOngoing(false);
            mBuilder.setPriority(Notification.PRIORITY_MAX);

            if (info != null && info != "") {
                mBuilder.setContentInfo(info);
            }

            // The length check counts the raw text, including HTML tags. Example: "<b>Hi</b>"
            // counts 9 characters although only "Hi" is shown.
            if (text.length() > 30) {
                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                bigText.bigText(spanned.toString());
                bigText.setBigContentTitle(title);
                mBuilder.setStyle(bigText);
            }
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(0, mBuilder.build());
        } catch (Exception e) {

            e.printStackTrace();
            Log.d("__Lg", "Exception in <showNotification>" + e.toString());
        }

    }

    /**
     * Only "si" applies the requested locale. Any other code, including "en", resets the
     * configuration to Locale.getDefault(). The change is written into this context's Resources
     * through updateConfiguration, and errors are caught and printed.
     */
    public static void setLocale(String lang, Context context) {

        try {
            android.util.Log.d("GeneralFunctions ", "locale: " + lang);

            Locale myLocale = new Locale(lang);
            Resources res = context.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            if ("si".equals(lang)) {
                conf.locale = myLocale;
            } else {
                conf.locale = Locale.getDefault();
            }
            res.updateConfiguration(conf, dm);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the device ID from TelephonyManager and passes it to the AppsFlyerLib singleton, with
     * Android ID collection turned off. It returns nothing. Without READ_PHONE_STATE, getDeviceId
     * throws SecurityException, which is not caught here, so takePermissionIMEI must have
     * succeeded first.
     */
    public static void getIMEI(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();
        AppsFlyerLib.getInstance().setImeiData(imei);
        AppsFlyerLib.getInstance().setCollectAndroidID(false);
    }
    public static String getRandomString() {

        // nextInt(8) yields 0 to 7, so the length is 1 to 8. Example: a draw of 3 gives a
        // 4-character string.
        int length = new Random().nextInt(8) + 1;

        String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"; //What is allowed in it.
        SecureRandom rnd = new SecureRandom();

        StringBuilder sb = new StringBuilder(length); // The String that will contain what we will return
        for (int i = 0; i < length; i++) // For every char
        {
            // Each character is drawn uniformly by SecureRandom from the 62 letters and digits in
            // AB.
            sb.append(AB.charAt(rnd.nextInt(AB.length()))); // Append a random char at the end.
        }
        return sb.toString();
    }

    public static boolean isActivityRunning(Context context, Class<?> serviceClass) {
        // Despite the name, this looks the class up among the running services
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A match requires the fully qualified class name. On newer Android versions this list
        // covers only the calling app's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.d("__Log:", "isActivityRunning? true");
                return true;
            }
        }
        Log.d("__Log:", "isActivityRunning? false");
        return false;
    }



    /**
     * Queues one log entry as JSON {"key":..,"value":..} in the UserLog table, keyed by the
     * current time in milliseconds as text. Failures are caught and printed, so the caller never
     * sees an error.
     */
    public static void saveUserLog(Context context, String key, String value) {

        Log.d(TAG, "saveUserLog");

        JSONObject log = new JSONObject();
        try {
            log.put("key", key);
            log.put("value", value);

            DB.insertOrUpdate(context, DB.Table.UserLog, new SimpleObject("" + System.currentTimeMillis(), log.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the upload in a Runnable that IndependentBgService.startIndependentAction runs, and
     * returns without waiting. The runnable sends every queued UserLog row in one batch and clears
     * the table when the upload succeeds.
     */
    public static void sendLogToServer(final Context context) {
        Log.d(TAG, "sendLogToServer");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray userLogDb = new JSONArray();
                    Map<String, String> logDB = DB.retrieveAllKeyValue(context, DB.Table.UserLog);
                    Log.d(TAG, "" + logDB.toString());

                    for (Map.Entry<String, String> entry : logDB.entrySet()) {
                        try {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // This is the time of sending, not of saving; the save time survives
                            // only as the row key, which is not included in the batch.
                            String myDate = dateFormat.format(new Date(System.currentTimeMillis()));

                            JSONObject obj = new JSONObject(entry.getValue());
                            // A missing "userid" or an unparseable row throws JSONException, and
                            // that entry is left out of the batch.
                            obj.put("user_id", Variables.USER_INFO_JSON.getString("userid"));
                            obj.put("time", myDate);
                            userLogDb.put(obj);

                            Log.d(TAG, "" + obj.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    // With an empty batch nothing is sent and the table is left as it is.
                    if (userLogDb.length() > 0) {
                        WebServices wb = new WebServices();
                        String response = wb.saveUserLogToServer(userLogDb.toString());

                        // Only this exact response keeps the rows for a later attempt. Any other
                        // reply counts as success, and deleteAllRow clears every row, including
                        // entries skipped above.
                        if (response.equals("USER_LOG_SENDING_FAILED")) {
                            Log.d(TAG, "Log not sent");
                        } else {
                            Log.d(TAG, "" + response);
                            DB.deleteAllRow(context, DB.Table.UserLog);
                        }
                        // Logs what remains in the table, which is empty after a successful send.
                        Log.d("---Delete", "" + DB.retrieveAllKeyValue(context, DB.Table.UserLog).toString());

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        IndependentBgService.startIndependentAction(context, runnable);
    }


}
