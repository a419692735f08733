/*
 * Keeps the app's SIP and IM connections alive in a sticky Android service that is started once
 * and not bound. onStartCommand registers a connectivity receiver and, when online and SIP
 * settings are stored, startSIPService does three things: it binds a UDP socket whose receive
 * thread hands each datagram's text to SIPUDPReceiverService, connects the socket.io IM client
 * with its event handlers, and schedules a task that runs once a minute to send the SIP register
 * packet and ping or reconnect the IM server. The parts share state through static fields:
 * SIPSessionHandler.UDP_SOCKET, CURRENT_REGISTER_DIALOUGE, IMSessionHandler.mSocket, the running
 * flag and the executors. IM events are written into DB tables, then either open an activity when
 * the app is in front or post a system notification. onDestroy removes the handlers, closes the IM
 * socket and stops the scheduled work.
 */
package com.solveno.boomtalk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.solveno.addabaji.MainActivity;
import com.solveno.immanager.IMSessionHandler;
import com.solveno.sipmanager.SIPGeneralFunctions;
import com.solveno.sipmanager.SIPSessionHandler;
import com.solveno.sipmanager.packet.RegisterDialouge;
import com.solveno.sipmanager.services.SIPUDPReceiverService;
import com.solveno.sipmanager.services.SIPUDPSenderService;
import com.solveno.util.DB;
import com.solveno.util.GeneralFunctions;
import com.solveno.util.IndependentBgService;
import com.solveno.util.Log;
import com.solveno.util.SimpleObject;
import com.solveno.util.Variables;
import com.wang.avi.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the connectivity listener so that regaining a network can start or refresh the SIP
 * and IM setup through networkAvailable.
 */
public class BackgroundService extends Service implements NetworkStateReceiver.NetworkStateReceiverListener {

    /**
     * Application context set by onStartCommand; the static methods createLocalUDPSocket and
     * runPeriodicConnectionToServer read it, so they depend on a start command having run first.
     */
    private static Context cntx;
    private static String TAG = "BackgroundService__Lg";


    /**
     * Executor that owns the UDP receive loop; initializeSIPSocket creates a new one on each call.
     */
    private ExecutorService packetReceiverService = null;

    /**
     * Static, so executors outlive a destroyed instance; each start or reschedule shuts down the
     * previous one before making its own.
     */
    private static ScheduledExecutorService imThreadScheduledExecutor = null;
    private static ScheduledExecutorService registerThreadScheduledExecutor = null;

    private NetworkStateReceiver networkStateReceiver;
    /**
     * Static guard: true only after startSIPService found SIP settings, reset in onDestroy, so
     * repeated start commands do not rebuild the sockets.
     */
    private static boolean IS_SIP_SERVICE_RUNNING = false;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Refreshed on every start so the static helpers always see the current application
        // context.
        cntx = getApplicationContext();

        if (!IS_SIP_SERVICE_RUNNING){
            // Leftovers from an earlier instance are shut down, so their scheduled runs stop
            // before this setup schedules new ones.
            if (imThreadScheduledExecutor != null) imThreadScheduledExecutor.shutdown();
            if (registerThreadScheduledExecutor != null) registerThreadScheduledExecutor.shutdown();


            // Registered once per instance: a repeated start (offline, or before the SIP settings
            // are stored) keeps the receiver it has.
            if (networkStateReceiver == null) {
                networkStateReceiver = new NetworkStateReceiver();
                networkStateReceiver.addListener(this);
                this.registerReceiver(networkStateReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
            }

            // When offline the setup is skipped; networkAvailable later runs it once the receiver
            // reports a connection.
            if (!GeneralFunctions.isNetworkConnected(cntx)) {
                Log.d(TAG,"No internet connection");
            }
            else {
                startSIPService();
            }

        }


        // START_STICKY lets the system recreate the service after killing it and call
        // onStartCommand again; the intent is not read, so a null intent on that restart does no
        // harm here.
        return START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG,"enter onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Destroying Service");
        super.onDestroy();
        // Cleared so that the next start of the service runs the SIP and IM setup again.
        IS_SIP_SERVICE_RUNNING = false;
        unregisterReceiver(networkStateReceiver);
        if (IMSessionHandler.mSocket!=null){
            Log.d(TAG,"Sending user offline");
            try {

                // User info is a JSON string stored under DB_USER_INFO_KEY in the Common table;
                // its "userid" field is sent with the disconnect event.
                String s = DB.retrieveKey(this, DB.Table.Common, "DB_USER_INFO_KEY");
                JSONObject userinfo = new JSONObject(s);


                IMSessionHandler.mSocket.emit("disconnect", userinfo.getString("userid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // Removes every handler registered in initializeNodeSocket, so events arriving while
            // the socket closes are not delivered to this destroyed instance.
            IMSessionHandler.mSocket.off("login");
            IMSessionHandler.mSocket.off("IM");
            IMSessionHandler.mSocket.off("user joined");
            IMSessionHandler.mSocket.off("user left");
            IMSessionHandler.mSocket.off("user away");
            IMSessionHandler.mSocket.off("single notification");
            IMSessionHandler.mSocket.off("pong user");
            IMSessionHandler.mSocket.off("failedIM");
            IMSessionHandler.mSocket.off("online user list");

            IMSessionHandler.mSocket.close();
        }
        // Stops both the periodic register and IM ping task.
        if (imThreadScheduledExecutor != null) imThreadScheduledExecutor.shutdown();
        if (registerThreadScheduledExecutor != null) registerThreadScheduledExecutor.shutdown();

    }


    /**
     * When SIP settings exist, marks the service running and sets up SIP over UDP, the IM socket
     * and the periodic register task.
     */
    private void startSIPService(){


        // Only the number of stored SIP setting values is checked here, not their content.
        List<String> strings = DB.retrieveAllValue(cntx, DB.Table.SIPSettings);

        // With no SIP settings, nothing is initialised. The running flag stays false, so a later
        // start or network change runs the setup once the settings are there.
        if(strings.size()<1){
            Log.d(TAG, "SIP settings is empty.......:" +strings.toString() );
        }
        else{
            // The flag is set before the initialisers run and stays true even if one of them
            // fails.
            IS_SIP_SERVICE_RUNNING = true;
            // Order matters: createLocalUDPSocket creates CURRENT_REGISTER_DIALOUGE and
            // initializeNodeSocket creates mSocket, and the periodic task started last uses both
            // on its first run, which happens at once.
            initializeSIPSocket();
            initializeNodeSocket();
            runPeriodicConnectionToServer();
        }

    }








    /**
     * Binds the UDP socket first, then starts a single background thread that loops on receive
     * until the socket fails.
     */
    private void initializeSIPSocket(){
        Log.d(TAG, "enter initializeSIPSocket");


        createLocalUDPSocket();

        Runnable packetReceiveRunnable = new Runnable() {
            @Override
            public void run() {
                // Datagrams longer than 2048 bytes are cut to the buffer size by
                // DatagramSocket.receive; the excess is discarded.
                byte[] buffer = new byte[2048];
                // One packet object is reused for every receive to avoid allocating per datagram.
                DatagramPacket receive_packet = new DatagramPacket(buffer, buffer.length);
                try {
                    while (true) {
                        // The static field is read again on every pass, so after
                        // createLocalUDPSocket replaces the socket and closes the old one, the
                        // receive() that the close ended is made again on the new one. The loop
                        // ends when receive() throws on the current socket.
                        DatagramSocket socket = SIPSessionHandler.UDP_SOCKET;
                        try {
                            socket.receive(receive_packet);
                        } catch (SocketException e) {
                            if (socket != SIPSessionHandler.UDP_SOCKET) continue;
                            throw e;
                        }
                        // Only the received length is decoded, using the platform default charset,
                        // so stale bytes from a longer earlier datagram are not included.
                        String msg = new String(buffer, 0, receive_packet.getLength());
                        // receive shrinks the packet length to the last datagram's size; without
                        // this reset a 300-byte datagram would cap every later receive at 300
                        // bytes.
                        receive_packet.setLength(buffer.length);


                        // Each message is passed on as text; parsing and handling happen in
                        // SIPUDPReceiverService.
                        SIPUDPReceiverService.startReceivedPacketAction(cntx,msg);
                    }
                } catch (IOException e) {
                    // Reaching here ends the loop and its thread for good; only another
                    // initializeSIPSocket call starts a new receiver.
                    e.printStackTrace();
                }
            }

        };
        // A fresh single-thread executor runs exactly one receive loop.
        packetReceiverService = Executors.newSingleThreadExecutor();
        packetReceiverService.execute(packetReceiveRunnable);


    }

    /**
     * Static so the periodic task can rebind after the device's local IP changes; returns true
     * only when a new socket was bound and its address stored.
     */
    public static boolean createLocalUDPSocket(){
        boolean success = false;
        try {
            // Binds to any free local port. The port is read back below and stored. If
            // construction throws, UDP_SOCKET keeps its old value and false is returned. The old
            // socket is closed, which frees the receive thread blocked on it.
            DatagramSocket oldSocket = SIPSessionHandler.UDP_SOCKET;
            SIPSessionHandler.UDP_SOCKET = new DatagramSocket();
            if (oldSocket != null) oldSocket.close();

            // The IP stored here is what the periodic task later compares with the current address
            // to decide whether to rebind.
            String localip = SIPGeneralFunctions.getLocalIpAddress(cntx);
            int localport = SIPSessionHandler.UDP_SOCKET.getLocalPort();

            Log.d(TAG,"LocalIP : "+ localip + " LocalPort:"+ localport);

            // The IP and the port (as a decimal string) are stored in the SIPSettings table,
            // replacing earlier values.
            DB.insertOrUpdate(cntx,DB.Table.SIPSettings,new SimpleObject("KEY_LOCAL_UDP_IP", localip));
            DB.insertOrUpdate(cntx,DB.Table.SIPSettings,new SimpleObject("KEY_LOCAL_UDP_PORT", ""+localport));



            // A new register dialogue replaces the current one every time the socket changes, and
            // it is created after the new address is stored; the periodic task takes its register
            // packet from it.
            SIPSessionHandler.CURRENT_REGISTER_DIALOUGE = new RegisterDialouge(cntx);





            success = true;
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return success;
    }







    /**
     * Builds the IM socket, registers its handlers and connects when online; returns false only on
     * a bad server address or unreadable user info, and startSIPService does not use the result.
     */
    private boolean initializeNodeSocket(){
        boolean success = true;


        Log.d(TAG,"enter initializeNodeSocket");

        try {
            // The IM server address comes from SIP settings; IO.socket parses it as a URI and
            // throws URISyntaxException when it is malformed.
            String imserver = DB.retrieveKey(cntx, DB.Table.SIPSettings, "KEY_IM_SERVER_IP_PORT");

            Log.d(TAG,"Connecting to node server : " + imserver);

            // Replaces the shared static socket that the periodic task and onDestroy both use.
            IMSessionHandler.mSocket = IO.socket(imserver);
        } catch (URISyntaxException e) {
            e.printStackTrace();return false;
        }


        // Announcement payload with username, userid and onlineStatus, the same shape the periodic
        // task sends.
        JSONObject currentUser = new JSONObject();
        try {

            String s = DB.retrieveKey(this, DB.Table.Common, "DB_USER_INFO_KEY");
            JSONObject userinfo = new JSONObject(s);


            currentUser.put("username", userinfo.getString("name"));
            currentUser.put("userid", userinfo.getString("userid"));
            // Status is "online" only when the main activity is visible, otherwise "away"; the
            // periodic task also counts the app being in the foreground.
            if (Variables.IS_MAIN_ACTIVITY_VISIBLE){
                currentUser.put("onlineStatus", "online");
                Log.d(TAG,"init with user online");
            }

            else {
                currentUser.put("onlineStatus", "away");
                Log.d(TAG,"init with user offline");
            }

        } catch (JSONException e) {
            e.printStackTrace();return false;
        }

        Log.d(TAG,currentUser.toString());



        // Handlers are attached before connecting so that events sent right after the connection
        // are not missed.
        IMSessionHandler.mSocket.on("IM", onIM);
        IMSessionHandler.mSocket.on("login", onLogin);
        IMSessionHandler.mSocket.on("user joined", onUserJoined);
        IMSessionHandler.mSocket.on("user left", onUserLeft);
        IMSessionHandler.mSocket.on("user away", onUserAway);
        IMSessionHandler.mSocket.on("single notification", onSingleNotification);
        IMSessionHandler.mSocket.on("pong user", onPongUser);
        IMSessionHandler.mSocket.on("failedIM", onFailedIM);
        IMSessionHandler.mSocket.on("online user list", onOnlineUserList);







        // While offline the socket is left unconnected, with its handlers attached; the periodic
        // task connects it later because connected() is false.
        if (!GeneralFunctions.isNetworkConnected(cntx)) {
            Log.d(TAG,"No internet connection");
        }
        else {
            IMSessionHandler.mSocket.connect();
            IMSessionHandler.mSocket.emit("add user", currentUser);
        }


        return success;
    }



    /**
     * Static, so networkAvailable can restart it; each call replaces the scheduler, so at most one
     * register schedule is active at a time.
     */
    public static void runPeriodicConnectionToServer(){


            Runnable periodicalRegisterRunnable = new Runnable() {
                @Override
                public void run() {
                    // If the current local IP differs from the stored one, the socket is rebound;
                    // for example stored A and current B gives a new socket, a new stored address
                    // and a new register dialogue. A null on either side skips the rebind.
                    String newIp = SIPGeneralFunctions.getLocalIpAddress(cntx);
                    String localip = DB.retrieveKey(cntx, DB.Table.SIPSettings, "KEY_LOCAL_UDP_IP");

                    if (newIp != null && localip != null && !newIp.equals(localip)) {
                        createLocalUDPSocket();
                    }
                    Log.d(TAG,"Sending Periodic Register_________");
                    // Relies on CURRENT_REGISTER_DIALOUGE, which createLocalUDPSocket sets up
                    // before this task is first scheduled.
                    String registerpacket = SIPSessionHandler.CURRENT_REGISTER_DIALOUGE.get_Register_packet();
                    // The register packet is sent on every run, whatever the network state.
                    SIPUDPSenderService.sendSIPUDPPacket(cntx, registerpacket);



                    JSONObject currentUser = new JSONObject();


                    Log.d(TAG,"Sending Periodic Connection to IM Server");

                    // If the user info cannot be read, the exception is only printed and the
                    // partly filled payload is still used below.
                    try {
                        String s = DB.retrieveKey(cntx, DB.Table.Common, "DB_USER_INFO_KEY");
                        JSONObject userinfo = new JSONObject(s);

                        currentUser.put("username", userinfo.getString("name"));
                        currentUser.put("userid", userinfo.getString("userid"));
                        // Reported "online" when the main activity is visible or the app is in the
                        // foreground, otherwise "away".
                        if (Variables.IS_MAIN_ACTIVITY_VISIBLE || GeneralFunctions.isAppOnForeground(cntx)) {
                            currentUser.put("onlineStatus", "online");
                            Log.d(TAG,"Sending Periodic Connection to IM Server : online");
                        }
                        else{
                            Log.d(TAG,"Sending Periodic Connection to IM Server : away");
                            currentUser.put("onlineStatus", "away");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.d(TAG,currentUser.toString());

                    if (!GeneralFunctions.isNetworkConnected(cntx)) {
                        Log.d(TAG,"No internet connection");
                    }
                    else {
                        // A live connection gets "ping user"; a dropped one is reconnected and
                        // re-announced with "add user", as initializeNodeSocket does.
                        if (IMSessionHandler.mSocket.connected()) IMSessionHandler.mSocket.emit("ping user", currentUser);
                        else {
                            IMSessionHandler.mSocket.connect();
                            IMSessionHandler.mSocket.emit("add user", currentUser);
                        }
                    }
                }

            };

            if (registerThreadScheduledExecutor != null) registerThreadScheduledExecutor.shutdown();
            registerThreadScheduledExecutor = Executors.newSingleThreadScheduledExecutor();
            // First run is immediate (delay 0), then once a minute. Runs never overlap on this
            // single thread, and an uncaught exception from a run cancels all later runs.
            registerThreadScheduledExecutor.scheduleAtFixedRate(periodicalRegisterRunnable, 0, 1, TimeUnit.MINUTES);





    }


















    /**
     * Called by the connectivity receiver; the work is handed to IndependentBgService instead of
     * being done inline.
     */
    @Override
    public void networkAvailable() {
        Log.d(TAG,"Network connceted");



        IndependentBgService.startIndependentAction(cntx, new Runnable() {
            @Override
            public void run() {
                // This instance is only used for its class, to ask whether the service is running.
                BackgroundService bgservice = new BackgroundService();

                // Three cases: the service is not running, so it is started; it is running but
                // setup was skipped, so setup runs now; or it is fully set up, so the periodic
                // task is restarted so that a register and ping go out at once on the new network.
                if (!SIPGeneralFunctions.isBackgroundServiceRunning(cntx, bgservice.getClass())){
                    Log.d(TAG,"Starting service");
                    Intent i = new Intent(cntx, BackgroundService.class);
                    // startService leads to onStartCommand, which performs the setup when online.
                    startService(i);
                }
                else if (!IS_SIP_SERVICE_RUNNING) {
                    // Started while offline or before the SIP settings were stored: the setup
                    // that onStartCommand skipped runs now.
                    startSIPService();
                }
                else {
                    Log.d(TAG, "Background service is already running.......");
                    runPeriodicConnectionToServer();
                }
            }
        });


    }

    /**
     * Losing the network only logs; the sockets and the minute task keep running, and the task
     * skips the IM step while offline.
     */
    @Override
    public void networkUnavailable() {
        Log.d(TAG,"Network Disconnceted");

    }







    /**
     * Handles a live incoming IM only while CAN_IM_RECEIVE is set. The payload must hold fromUser
     * (userid, gender, image_name, name), message and message_type; any missing field throws
     * JSONException and the message is neither stored nor shown.
     */
    private Emitter.Listener onIM = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.i(TAG, "onIm enter");

            if (Variables.CAN_IM_RECEIVE) {
                try {
                    JSONObject dat = (JSONObject) args[0];


                    JSONObject fromUser = dat.getJSONObject("fromUser");


                    // Profile and message data passed to the chat screen as its IM_EXTRA_USERINFO
                    // extra.
                    JSONObject sendingData = new JSONObject();
                    sendingData.put("userid", fromUser.getString("userid"));
                    sendingData.put("gender", fromUser.getString("gender"));
                    sendingData.put("image_name", fromUser.getString("image_name"));
                    sendingData.put("message", dat.getString("message"));
                    sendingData.put("message_type", dat.getString("message_type"));
                    sendingData.put("name", fromUser.getString("name"));


                    dat.put("name", fromUser.getString("name"));//for store IM history name is required

                    dat.put("type", "incoming");
                    dat.put("read_status", "unread");//mark this message as unread


                    Log.i(TAG, "dat " + dat.toString());


                    Log.i(TAG, "info " + fromUser.getString("userid") + " " + dat.getString("message_type"));

                    // History is a JSON array string per sender, keyed by the sender's userid in
                    // the IMHistory table.
                    String prevConversation = DB.retrieveKey(cntx, DB.Table.IMHistory, fromUser.getString("userid"));

                    Log.i(TAG, "prev " + prevConversation);


                    JSONArray array = new JSONArray();

                    // A null or empty history starts a new array, so the first message from a
                    // sender is stored as a one-element array.
                    if (prevConversation != null && !prevConversation.equals("")) {
                        array = new JSONArray(prevConversation);

                    }

                    array.put(dat);


                    // The whole conversation is rewritten on each message: read, append, store.
                    DB.insertOrUpdate(cntx, DB.Table.IMHistory, new SimpleObject(fromUser.getString("userid"), array.toString()));

                    Log.i(TAG, "conv ");


                    // In the foreground and outside a call, the chat screen opens directly;
                    // otherwise a notification carries the tagged message JSON for the main
                    // activity.
                    if (GeneralFunctions.isAppOnForeground(cntx) && !Variables.IS_CALL_ACTIVITY_RUNNING) {
                        Log.i(TAG, "app on forground");

                        Intent intent = new Intent(cntx, SinglechatActivity.class);
                        intent.putExtra("IM_EXTRA_USERINFO", sendingData.toString());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                        startActivity(intent);
                    } else {
                        Log.i(TAG, "app on background");

                        GeneralFunctions.showNotification(cntx, getResources().getString(R.string.app_name), dat.getString("message"), "", "MAIN_ACTIVITY_IM<>" + dat.toString());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        }
    };


    /**
     * Handles a batch of stored IMs sent by the server, only while CAN_IM_RECEIVE is set. Each
     * row's "data" is parsed and stored exactly as onIM stores a message; a bad row throws and
     * stops the loop, leaving earlier rows already saved and no notification posted.
     */
    private Emitter.Listener onFailedIM = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.i(TAG, "onIm onFailedIM : " + args[0]);


            if (Variables.CAN_IM_RECEIVE) {
                try {
                    JSONObject failedlist = (JSONObject) args[0];

                    Log.i(TAG, failedlist.toString());


                    if (failedlist.has("data")) {
                        JSONArray msglist = failedlist.getJSONArray("data");

                        Log.i(TAG, msglist.toString());

                        // An empty list stores nothing and posts no notification.
                        if (msglist.length() > 0) {
                            for (int i = 0; i < msglist.length(); i++) {
                                JSONObject msgrow = msglist.getJSONObject(i);

                                Log.i(TAG, msgrow.toString());

                                // each row carries the original IM payload as a JSON string
                                String data = msgrow.getString("data");


                                JSONObject dat = new JSONObject(data);


                                JSONObject sendingData = new JSONObject();

                                JSONObject fromUser = dat.getJSONObject("fromUser");

                                sendingData.put("userid", fromUser.getString("userid"));
                                sendingData.put("gender", fromUser.getString("gender"));
                                sendingData.put("image_name", fromUser.getString("image_name"));
                                sendingData.put("message", dat.getString("message"));
                                sendingData.put("message_type", dat.getString("message_type"));
                                sendingData.put("name", fromUser.getString("name"));


                                dat.put("name", fromUser.getString("name"));//for store IM history name is required

                                dat.put("type", "incoming");
                                dat.put("read_status", "unread");//mark this message as unread


                                Log.i(TAG, "dat " + dat.toString());


                                Log.i(TAG, "info " + fromUser.getString("userid") + " " + dat.getString("message_type"));

                                String prevConversation = DB.retrieveKey(cntx, DB.Table.IMHistory, fromUser.getString("userid"));

                                Log.i(TAG, "prev " + prevConversation);


                                JSONArray array = new JSONArray();

                                if (prevConversation != null && !prevConversation.equals("")) {
                                    array = new JSONArray(prevConversation);

                                }

                                array.put(dat);


                                DB.insertOrUpdate(cntx, DB.Table.IMHistory, new SimpleObject(fromUser.getString("userid"), array.toString()));


                            }
                            Log.i(TAG, "conv ");


                            // One notification covers the whole batch: for example 3 rows give 3
                            // history appends but a single notification, and no activity is
                            // opened.
                            GeneralFunctions.showNotification(cntx, getResources().getString(R.string.app_name), "You have some messages", "", "MAIN_ACTIVITY_IM_HISTORY");


                        }


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }


        }
    };


    /**
     * Stores the server's "users" and "usersWithState" strings, replacing earlier values; if
     * "usersWithState" is missing, the "users" value has already been saved.
     */
    private Emitter.Listener onLogin = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.d(TAG,"onLogin enter");
            JSONObject dat = (JSONObject) args[0];
            Log.d(TAG,"onLogin "+dat.toString());




            try {
                String useridlist = dat.getString("users");
                Log.d(TAG,"onLogin Online User IDs : "+useridlist);

                DB.insertOrUpdate(cntx, DB.Table.Common, new SimpleObject("DB_KEY_ONLINE_USERS", useridlist));

                String useronoffstatus = dat.getString("usersWithState");
                Log.d(TAG,"onLogin User Status : "+useridlist);

                DB.insertOrUpdate(cntx, DB.Table.Common, new SimpleObject("DB_KEY_USERS_ON_OFF_STATUS", useronoffstatus));

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    };






    /**
     * Saves the same two user lists as onLogin, then, if the app is in the foreground with the
     * home page visible, tells MainActivity which userid joined.
     */
    private  Emitter.Listener onUserJoined = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.d(TAG,"onUserJoined enter");
            JSONObject dat = (JSONObject) args[0];
            Log.d(TAG,"on user joined "+dat.toString());

            try {

                String useridlist = dat.getString("users");
                Log.d(TAG,"onUserJoined Online User IDs : "+useridlist);

                DB.insertOrUpdate(getApplicationContext(), DB.Table.Common, new SimpleObject("DB_KEY_ONLINE_USERS", useridlist));

                String useronoffstatus = dat.getString("usersWithState");
                Log.d(TAG,"onUserJoined User Status : "+useridlist);

                DB.insertOrUpdate(cntx, DB.Table.Common, new SimpleObject("DB_KEY_USERS_ON_OFF_STATUS", useronoffstatus));
                if (GeneralFunctions.isAppOnForeground(getApplicationContext()) && Variables.IS_HOME_PAGE_VISIBLE){
                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("MAIN_ACTIVITY_ACTION", "MAIN_ACTIVITY_NEW_ONLINE_USER");
                    i.putExtra("MAIN_ACTIVITY_EXTRA", dat.getString("userid"));

                    startActivity(i);
                }



            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };





    /**
     * Refreshes the two stored user lists from the server's pong reply, with no UI action.
     */
    private  Emitter.Listener onPongUser = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.d(TAG,"onPongUser enter");
            JSONObject dat = (JSONObject) args[0];
            Log.d(TAG,"onPongUser : "+dat.toString());

            try {

                String useridlist = dat.getString("users");
                Log.d(TAG,"onPongUser Online User IDs : "+useridlist);

                DB.insertOrUpdate(getApplicationContext(), DB.Table.Common, new SimpleObject("DB_KEY_ONLINE_USERS", useridlist));

                String useronoffstatus = dat.getString("usersWithState");
                Log.d(TAG,"onPongUser User Status : "+useridlist);

                DB.insertOrUpdate(cntx, DB.Table.Common, new SimpleObject("DB_KEY_USERS_ON_OFF_STATUS", useronoffstatus));



            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };





    /**
     * Writes nothing to the DB; it only informs MainActivity of the away userid when the app is in
     * the foreground with the home page visible.
     */
    private  Emitter.Listener onUserAway = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.d(TAG,"onUserAway enter");
            JSONObject dat = (JSONObject) args[0];
            Log.d(TAG,"on user away "+dat.toString());

            try {
                if (GeneralFunctions.isAppOnForeground(getApplicationContext()) && Variables.IS_HOME_PAGE_VISIBLE){
                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("MAIN_ACTIVITY_ACTION", "MAIN_ACTIVITY_NEW_AWAY_USER");
                    i.putExtra("MAIN_ACTIVITY_EXTRA", dat.getString("userid"));

                    startActivity(i);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };






    /**
     * Appends each pushed notification to the DB_KEY_NOTIFICATIONS array after adding readStatus
     * "unread" and a local time stamp.
     */
    private  Emitter.Listener onSingleNotification = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.d(TAG,"onSingleNotification enter");
            JSONObject dat = (JSONObject) args[0];
            Log.d(TAG,"onSingleNotification data : "+dat.toString());

            try {

                long millis = System.currentTimeMillis();

                // Default-locale format with a 12-hour clock (hh) and an AM/PM marker (a).
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mm a");
                Date currentTime = new Date(millis);

                dat.put("readStatus", "unread");
                dat.put("time", sdf.format(currentTime));






                String previousdata = DB.retrieveKey(getApplicationContext(), DB.Table.Common, "DB_KEY_NOTIFICATIONS");
                Log.d(TAG,"onSingleNotification privious data : "+previousdata );

                JSONArray previousnotification = new JSONArray();
                // A null or empty store starts a new array, so the first notification is stored as
                // a one-element array.
                if (previousdata != null && !previousdata.equals("")) {
                    previousnotification = new JSONArray(previousdata);
                }

                previousnotification.put(dat);

                DB.insertOrUpdate(getApplicationContext(), DB.Table.Common, new SimpleObject("DB_KEY_NOTIFICATIONS" , previousnotification.toString()));


                // In the foreground and outside a call, a sound plays and MainActivity gets the
                // full JSON; otherwise a system notification shows the "message" text. A missing
                // "message" throws after the entry was saved, so it is stored but not shown.
                if (GeneralFunctions.isAppOnForeground(getApplicationContext()) && !Variables.IS_CALL_ACTIVITY_RUNNING){

                    GeneralFunctions.playNotificationSound(getApplicationContext());

                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("MAIN_ACTIVITY_ACTION", "MAIN_ACTIVITY_NEW_NOTIFICATION");
                    i.putExtra("MAIN_ACTIVITY_EXTRA", dat.toString());
                    startActivity(i);
                }
                else {
                    String notificationstr = dat.getString("message");
                    GeneralFunctions.showNotification(getApplicationContext(), getResources().getString(R.string.app_name), notificationstr, "", "MAIN_ACTIVITY_NOTIFICATION<>" + dat.toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };














    /**
     * Mirrors onUserJoined: saves the two user lists, then signals MainActivity with the offline
     * action and the departed userid.
     */
    private  Emitter.Listener onUserLeft = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.d(TAG,"onUserLeft enter");
            JSONObject dat = (JSONObject) args[0];
            Log.d(TAG,"on user left "+dat.toString());
            try {
                String useridlist = dat.getString("users");
                Log.d(TAG,"onUserLeft Offline User IDs : "+useridlist);

                DB.insertOrUpdate(getApplicationContext(), DB.Table.Common, new SimpleObject("DB_KEY_ONLINE_USERS", useridlist));

                String useronoffstatus = dat.getString("usersWithState");
                Log.d(TAG,"onLogin User Status : "+useridlist);

                DB.insertOrUpdate(cntx, DB.Table.Common, new SimpleObject("DB_KEY_USERS_ON_OFF_STATUS", useronoffstatus));


                if (GeneralFunctions.isAppOnForeground(getApplicationContext()) && Variables.IS_HOME_PAGE_VISIBLE){
                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("MAIN_ACTIVITY_ACTION", "MAIN_ACTIVITY_OFFLINE_USER");
                    i.putExtra("MAIN_ACTIVITY_EXTRA", dat.getString("userid"));

                    startActivity(i);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };




    /**
     * Here the payload is a plain string, not JSON; it is stored under its own key and sent to
     * MainActivity whenever the app is in the foreground, with no home-page check.
     */
    private Emitter.Listener onOnlineUserList = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.d(TAG,"onOnlineUserList enter");
            String dat = (String) args[0];
            Log.d(TAG,"onOnlineUserList "+ dat);



            DB.insertOrUpdate(cntx, DB.Table.Common, new SimpleObject("DB_KEY_CURRENT_ONLINE_USER", dat));

            if (GeneralFunctions.isAppOnForeground(getApplicationContext())){
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("MAIN_ACTIVITY_ACTION", "MAIN_ACTIVITY_GO_TO_ONLINE_CURRENT");
                i.putExtra("MAIN_ACTIVITY_EXTRA", dat);

                startActivity(i);
            }

        }
    };


}
