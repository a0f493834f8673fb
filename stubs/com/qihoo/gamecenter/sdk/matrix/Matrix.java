/*
 * Stand-in for the 360 game SDK (sign-in and billing, served by no registry here). It signs nobody
 * in and takes no money: it keeps what it is handed, reports init success (2092) on the main looper
 * after setActivity, and lets whoever plays the 360 side answer the open screen (finish) and send
 * a callback code with a payload (callback).
 */
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class Matrix {
    /** Each call received, by method name, in order. */
    public static final List<String> calls = new ArrayList<>();
    public static Application app;
    private static Activity activity;
    public static Intent intent;
    public static HashMap<String, String> stat;
    private static IDispatcherCallback dispatcher;
    private static CPCallBackMgr.MatrixCallBack callBack;

    public static void initInApplication(Application a) {
        app = a;
        calls.clear();
        intent = null;
        stat = null;
    }

    public static void setActivity(Activity a, CPCallBackMgr.MatrixCallBack cb, boolean debug) {
        calls.add("setActivity");
        activity = a;
        callBack = cb;
        new Handler(Looper.getMainLooper()).post(() -> callback(2092, ""));
    }

    public static void onStart(Activity a) { calls.add("onStart"); }

    public static void onRestart(Activity a) { calls.add("onRestart"); }

    public static void onResume(Activity a) { calls.add("onResume"); }

    public static void onPause(Activity a) { calls.add("onPause"); }

    public static void onStop(Activity a) { calls.add("onStop"); }

    public static void onNewIntent(Activity a, Intent i) { calls.add("onNewIntent"); }

    public static void onActivityResult(Activity a, int req, int res, Intent data) {
        calls.add("onActivityResult");
    }

    public static void destroy(Activity a) { calls.add("destroy"); }

    public static void execute(Activity a, Intent i, IDispatcherCallback cb) {
        calls.add("execute");
        open(a, i, cb);
    }

    public static void invokeActivity(Activity a, Intent i, IDispatcherCallback cb) {
        calls.add("invokeActivity");
        open(a, i, cb);
    }

    public static void statEventInfo(Context c, HashMap<String, String> map) { stat = map; }

    private static void open(Activity a, Intent i, IDispatcherCallback cb) {
        intent = i;
        dispatcher = cb;
        a.startActivity(i);
    }

    /** The 360 side closes the open screen with this result. */
    public static void finish(String result) { dispatcher.onFinished(result); }

    /** The 360 side sends a callback code with its payload. */
    public static void callback(int function, String payload) {
        callBack.execute(activity, function, payload);
    }
}
