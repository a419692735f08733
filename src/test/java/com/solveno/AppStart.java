package com.solveno;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.solveno.addabaji.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The app's start (README): the stand-in servers on 127.0.0.1, LoginActivity as the launcher opens
 * it, Android's part done by Device, and each screen that the app reaches printed with its texts.
 * Run with -Dtest=AppStart; the ordinary test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Device device = new Device();
        device.launch(LoginActivity.class);
        String shown = "";
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 15) * 1000;
        while (System.currentTimeMillis() < end) {
            device.waitFor(() -> false, 250);
            Activity top = device.activity(com.solveno.addabaji.MainActivity.class) != null
                    ? device.activity(com.solveno.addabaji.MainActivity.class) : device.activity(LoginActivity.class);
            if (top == null) {
                continue;
            }
            String screen = top.getClass().getSimpleName() + screenOf(top);
            List<String> texts = Device.visibleTexts(top);
            String now = screen + texts;
            if (!now.equals(shown)) {
                shown = now;
                System.out.println("== " + screen + " ==");
                for (String t : texts) {
                    System.out.println("   " + t);
                }
            }
        }
    }

    private static String screenOf(Activity activity) {
        if (!(activity instanceof AppCompatActivity)) {
            return "";
        }
        String name = "";
        for (Fragment f : ((AppCompatActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                name += " / " + f.getClass().getSimpleName();
            }
        }
        return name;
    }
}
