package com.solveno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solveno.addabaji.LoginActivity;
import com.solveno.addabaji.MainActivity;
import com.solveno.boomtalk.BackgroundService;
import com.solveno.sipmanager.SIPSessionHandler;
import com.solveno.util.DB;
import com.solveno.util.SimpleObject;
import com.solveno.util.Variables;
import com.solveno.util.WebServices;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandIns;

/**
 * Android's part under Robolectric: it grants the app's permissions, builds each activity and
 * service that the app starts (a live single-task activity gets the intent through onNewIntent),
 * destroys what finishes or is stopped, and runs the main looper. The stand-in servers start with it.
 */
public class Device {

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ActivityController<? extends Activity>> activities = new HashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Every intent that started or reached an activity, in order. */
    private final List<Intent> started = new ArrayList<>();
    /** Intents for other apps (dialler, browser, pickers), in the order the app sent them. */
    public final List<Intent> external = new ArrayList<>();
    private int startId = 1;
    /** An exception that no thread of the app caught: on Android the app dies of it; here the test fails. */
    private static volatile Throwable crash;
    /** How long the app's threads may take to finish their work when the engine stops. */
    private static final long ENDING_MILLIS = 30000;

    static {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            crash = e;
            e.printStackTrace();
        });
    }

    public Device() {
        StandIns.start();
        try {
            // the app's store keeps its helper in a static; each test has a new application
            Field helper = DB.class.getDeclaredField("helper");
            helper.setAccessible(true);
            helper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A registered user made on the backend stand-in, with a number and name no other test uses. */
    public static JSONObject newUser(String gender) {
        StandIns.start();
        long n = System.nanoTime() % 100000000L;
        return StandIns.backend.addUser("88018" + String.format("%08d", n), "user" + n, gender, "1995-05-17", "pass" + n);
    }

    /**
     * Logs the user in as the app does (WebServices.checkLogin, then LOGIN_SUCCESS saves the
     * session) and starts the app, which resumes that session into MainActivity.
     */
    public MainActivity signIn(JSONObject user) throws JSONException {
        DB.createAllTables(app);
        if (!"LOGIN_SUCCESS".equals(new WebServices().checkLogin(user.getString("msisdn")))) {
            throw new IllegalStateException("log-in refused for " + user);
        }
        DB.insertOrUpdate(app, DB.Table.Common, new SimpleObject("DB_USER_INFO_KEY", Variables.USER_INFO_JSON.toString()));
        launch(LoginActivity.class);
        String userid = user.getString("userid");
        // the IM server greets a user who joins with the online list, which opens that page
        if (!waitFor(() -> activity(MainActivity.class) != null && StandIns.im.onlineUsers().contains(userid)
                && activity(MainActivity.class).getSupportFragmentManager()
                .findFragmentByTag("OnlineCurrentFragment") != null, 20000)) {
            throw new IllegalStateException("MainActivity did not open, or the user did not join the IM server");
        }
        return activity(MainActivity.class);
    }

    public <T extends Activity> T launch(Class<T> type) {
        start(new Intent(app, type).setAction(Intent.ACTION_MAIN));
        return activity(type);
    }

    /** The first intent that started or reached that activity, or null. */
    public Intent firstIntent(Class<? extends Activity> type) {
        for (Intent i : started) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        return null;
    }

    /** The live activity of that class, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T activity(Class<T> type) {
        ActivityController<? extends Activity> c = activities.get(type);
        return c == null ? null : (T) c.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> c = services.get(type);
        return c == null ? null : (T) c.get();
    }

    /**
     * Ends the app's engine as the end of its process would: BackgroundService keeps its state in
     * statics. Nothing of this app may run on into the next test, for a startService from any
     * context reaches the application that is current then: the engine's threads end, and the
     * app's services finish what they have queued, and what that starts, before they end.
     */
    public void stopEngine() {
        BackgroundService engine = service(BackgroundService.class);
        app.stopService(new Intent(app, BackgroundService.class));
        pump();
        // its onDestroy shut the periodic task down; a run in hand still sends its REGISTER
        awaitEnd(field(BackgroundService.class, null, "registerThreadScheduledExecutor"));
        // the SIP socket and the thread that listens on it live in statics until the process ends
        if (SIPSessionHandler.UDP_SOCKET != null) {
            SIPSessionHandler.UDP_SOCKET.close();
        }
        if (engine != null) {
            awaitEnd(field(BackgroundService.class, engine, "packetReceiverService"));
        }
        int delivered;
        do {
            delivered = startId;
            pump();
            for (ServiceController<? extends Service> c : services.values()) {
                if (c.get() instanceof IntentService) {
                    finishQueue((Looper) field(IntentService.class, c.get(), "mServiceLooper"));
                }
            }
        } while (startId != delivered);
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
        services.clear();
        // reports a crash in the work that the last round let finish
        pump();
    }

    private static Object field(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the executor's thread finish the task in hand, then ends it. */
    private static void awaitEnd(Object executor) {
        if (executor != null) {
            ((ExecutorService) executor).shutdown();
            try {
                if (!((ExecutorService) executor).awaitTermination(ENDING_MILLIS, TimeUnit.MILLISECONDS)) {
                    throw new IllegalStateException("a thread of the app's engine did not end");
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Returns once the looper's thread has handled every message queued on it so far. */
    private static void finishQueue(Looper looper) {
        CountDownLatch done = new CountDownLatch(1);
        try {
            if (new Handler(looper).post(done::countDown) && !done.await(ENDING_MILLIS, TimeUnit.MILLISECONDS)) {
                throw new IllegalStateException("a service of the app did not finish its work");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Delivers what the app started, as Android would, until nothing is left to do right now. */
    public void pump() {
        if (crash != null) {
            throw new AssertionError("the app crashed", crash);
        }
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                start(i);
                busy = true;
            }
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                startService(i);
                busy = true;
            }
            while ((i = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> c = services.remove(type(i));
                if (c != null) {
                    c.destroy();
                }
                busy = true;
            }
            for (Class<?> type : new ArrayList<>(activities.keySet())) {
                ActivityController<? extends Activity> c = activities.get(type);
                if (c.get().isFinishing()) {
                    activities.remove(type);
                    c.pause().stop().destroy();
                    busy = true;
                }
            }
        }
    }

    /** Pumps until the condition holds; false after the timeout. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public void start(Intent intent) {
        started.add(intent);
        Class<?> type = type(intent);
        if (type == null || !Activity.class.isAssignableFrom(type)) {
            external.add(intent);
            return;
        }
        ActivityController<? extends Activity> live = activities.get(type);
        if (live != null) {
            live.newIntent(intent);
            live.resume();
        } else {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> activityType = (Class<? extends Activity>) type;
            activities.put(type, Robolectric.buildActivity(activityType, intent).setup());
        }
    }

    private void startService(Intent intent) {
        Class<?> type = type(intent);
        if (type == null || !Service.class.isAssignableFrom(type)) {
            return;
        }
        ServiceController<? extends Service> c = services.get(type);
        if (c == null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> serviceType = (Class<? extends Service>) type;
            c = Robolectric.buildService(serviceType, intent).create();
            services.put(type, c);
        }
        c.withIntent(intent).startCommand(0, startId++);
    }

    private Class<?> type(Intent intent) {
        if (intent.getComponent() == null) {
            return null;
        }
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The texts that a person sees on the activity's screen, top to bottom. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) {
                texts.add(s.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), texts);
            }
        }
    }
}
