package com.solveno.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP calls to the app's server. Each method returns the reply body as text, whatever
 * the HTTP status, and "" when the request fails. Call them off the UI thread.
 */
public class WebServerRequest {
    private String TAG = "WebServerRequest__" + "Log";
    private static final int TIMEOUT_MS = 15000;
    private static final String UPLOAD_FIELD = "uploaded_file";

    /** Plain GET. */
    public String getURLresponse(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("GET");
            return readBody(conn);
        } catch (Exception e) {
            Log.d(TAG, "getURLresponse failed: " + e);
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** The same GET; https URLs go over TLS with the platform's normal certificate checks. */
    public String getURLresponseSecure(String url) {
        return getURLresponse(url);
    }

    /** Posts the file at filePath as multipart/form-data (field "uploaded_file") to url. */
    public String startUploading(String filePath, String url) {
        String boundary = "----" + System.currentTimeMillis();
        HttpURLConnection conn = null;
        FileInputStream in = null;
        try {
            File file = new File(filePath);
            in = new FileInputStream(file);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.writeBytes("--" + boundary + "\r\n");
            out.writeBytes("Content-Disposition: form-data; name=\"" + UPLOAD_FIELD + "\"; filename=\"" + file.getName() + "\"\r\n");
            out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.writeBytes("\r\n--" + boundary + "--\r\n");
            out.flush();
            out.close();
            return readBody(conn);
        } catch (Exception e) {
            Log.d(TAG, "startUploading failed: " + e);
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) conn.disconnect();
        }
    }

    /** Reads the body as UTF-8; for an error status the body is in the error stream. */
    private String readBody(HttpURLConnection conn) throws IOException {
        InputStream is = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (is == null) return "";
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            is.close();
        }
    }
}
