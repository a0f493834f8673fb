/*
 * Base class of a channel: the game's start forwards the app and Activity lifecycle to it, and the
 * game reaches login, quit, pay and role report through DravoVikBridge.
 */
package com.dravovik.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

public abstract class Channel {
    public abstract void onApplication(Application app);
    public abstract void attach(Activity a);
    public abstract void onStart(Activity a);
    public abstract void onRestart(Activity a);
    public abstract void onResume(Activity a);
    public abstract void onPause(Activity a);
    public abstract void onStop(Activity a);
    public abstract void onNewIntent(Activity a, Intent i);
    public abstract void onActivityResult(Activity a, int req, int res, Intent data);
    public abstract void onDestroy(Activity a);
    public abstract void login();
    public abstract void quit();
    public abstract void pay(String orderJson);
    public abstract void reportRole(String roleJson);
}
