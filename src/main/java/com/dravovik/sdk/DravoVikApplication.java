/*
 * The manifest's Application: loads the settings, then creates the channel and hands it the app.
 */
package com.dravovik.sdk;

import android.app.Application;
import android.content.pm.PackageManager;

import com.dravovik.channel.ChannelImpl;

public class DravoVikApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            KeepConfig.load(this);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        DravoVikBridge.channel = new ChannelImpl();
        DravoVikBridge.channel.onApplication(this);
    }
}
