/*
 * Joins the game and the channel: the game calls login, quit, pay and reportRole here, and the
 * channel's results come back to the game's listener as an event name and its JSON text.
 */
package com.dravovik.sdk;

import android.app.Activity;

import org.json.JSONObject;

public final class DravoVikBridge {

    /** The game's side: receives each event the channel posts. */
    public interface Listener {
        void onEvent(String event, String json);
    }

    static Channel channel;
    static Activity host;
    private static Listener listener;

    public static Activity host() { return host; }

    public static void setListener(Listener l) { listener = l; }

    public static void post(String event, String json) {
        if (listener != null) listener.onEvent(event, json);
    }

    public static void post(String event, JSONObject json) { post(event, json.toString()); }

    public static void emitTokenFail(String msg) {
        post("token", "{\"ok\":false,\"msg\":" + JSONObject.quote(msg) + "}");
    }

    public static void login() { channel.login(); }

    public static void quit() { channel.quit(); }

    public static void pay(String orderJson) { channel.pay(orderJson); }

    public static void reportRole(String roleJson) { channel.reportRole(roleJson); }
}
