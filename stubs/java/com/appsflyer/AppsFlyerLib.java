// Stand-in for the AppsFlyer analytics library: sends nothing, only keeps what it is given.
package com.appsflyer;

import android.app.Application;

public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String devKey;
    private String imeiData;
    private boolean collectAndroidId = true;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void startTracking(Application application, String devKey) {
        this.devKey = devKey;
    }

    public void setImeiData(String imei) {
        this.imeiData = imei;
    }

    public void setCollectAndroidID(boolean collect) {
        this.collectAndroidId = collect;
    }
}
