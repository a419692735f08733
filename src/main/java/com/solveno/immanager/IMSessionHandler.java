/*
 * Holds one socket.io client socket in a static field shared across the app; it starts as null.
 */
package com.solveno.immanager;

import com.github.nkzawa.socketio.client.Socket;

public class IMSessionHandler {

    public static Socket mSocket = null;
}
