/*
 * Runs arbitrary Runnables inside an IntentService. startIndependentAction parks the runnable in a
 * static map under a random UUID and puts only that id in the Intent. onHandleIntent then looks up
 * the runnable on the service's worker thread, runs it and removes it. IntentService handles
 * queued intents one at a time, in arrival order.
 */
package com.solveno.util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IndependentBgService extends IntentService {
    private static final String EXTRA_RUNNABLE_ID = "EXTRA_RUNNABLE_ID";

    public IndependentBgService() {
        super("IndependentBgService");
    }

    private static ConcurrentHashMap<String, Runnable> runnableMap = new ConcurrentHashMap<>();

    /**
     * Starts this service to perform action with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startIndependentAction(Context context, Runnable runnable) {
        final String id = UUID.randomUUID().toString();
        // A Runnable cannot travel in Intent extras, so it is kept here and passed by id; this
        // works only within the same process.
        runnableMap.put(id, runnable);
        Intent intent = new Intent(context, IndependentBgService.class);
        intent.putExtra(EXTRA_RUNNABLE_ID, id);
        context.startService(intent);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            try {
                final String id = intent.getStringExtra(EXTRA_RUNNABLE_ID);
                Runnable runnable = runnableMap.get(id);
                // An unknown or missing id runs nothing. Removal happens only after run returns
                // normally; if run throws, the catch prints the exception and the entry stays in
                // the map.
                if (runnable != null) {
                    runnable.run();
                    runnableMap.remove(id);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
