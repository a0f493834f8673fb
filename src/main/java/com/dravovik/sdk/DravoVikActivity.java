/*
 * The game's main Activity: it is the bridge's host while it lives, and forwards its lifecycle to
 * the channel.
 */
package com.dravovik.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Sets DravoVikBridge.host before calling attach, so the channel can already reach this Activity
 * through DravoVikBridge.host() during attach; a later instance's onCreate replaces it.
 */
public class DravoVikActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        DravoVikBridge.host = this;
        DravoVikBridge.channel.attach(this);
    }

    @Override
    protected void onStart() { super.onStart(); DravoVikBridge.channel.onStart(this); }

    @Override
    protected void onRestart() { super.onRestart(); DravoVikBridge.channel.onRestart(this); }

    @Override
    protected void onResume() { super.onResume(); DravoVikBridge.channel.onResume(this); }

    /**
     * Pause and stop tell the channel before the framework's own step, the reverse of start,
     * restart and resume, which tell it after.
     */
    @Override
    protected void onPause() { DravoVikBridge.channel.onPause(this); super.onPause(); }

    @Override
    protected void onStop() { DravoVikBridge.channel.onStop(this); super.onStop(); }

    @Override
    protected void onNewIntent(Intent i) { super.onNewIntent(i); DravoVikBridge.channel.onNewIntent(this, i); }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        DravoVikBridge.channel.onActivityResult(this, req, res, data);
    }

    @Override
    protected void onDestroy() {
        // The channel's onDestroy still sees host set to this Activity; clearing host afterwards
        // leaves later bridge calls with no Activity, and ChannelTest expects login then to report
        // "activity missing".
        DravoVikBridge.channel.onDestroy(this);
        DravoVikBridge.host = null;
        super.onDestroy();
    }
}
