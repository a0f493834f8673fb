/*
 * Adapts the Matrix game SDK to the Channel base class. Activity lifecycle calls go straight to
 * Matrix, while login, account switch, quit and pay each open ContainerActivity with a function
 * code and read a JSON result back through IDispatcherCallback. A login token and the real-name
 * result can arrive in either order, so the token is held in pendingToken and posted to
 * DravoVikBridge only once an adult value is known or a timer fires. sendToken and onRealName move
 * onto the main looper before touching that state. attach must run and Matrix must report init
 * success (2092) before login or switchAccount proceed.
 */
package com.dravovik.channel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.dravovik.sdk.Channel;
import com.dravovik.sdk.KeepConfig;
import com.dravovik.sdk.DravoVikBridge;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 奇虎 360 渠道实现。
 *
 *  - 收到实名回调(2093)前不上报 token，10s 超时兜底
 *  - ready 在收到 CPCallBack(2092) 后置为 true，登录前必须已就绪
 */
public class ChannelImpl extends Channel {

    private static final String TAG = "DravoVik";
    /**
     * Upper bound on how long a token waits for the real-name callback; after 10000 ms
     * adultTimeout posts it with whatever adult holds, normally the default 1.
     */
    private static final int ADULT_WAIT_MS = 10 * 1000;

    /**
     * Set only when callback receives 2092 and cleared on each attach, so every newly attached
     * Activity needs a fresh init success before login works.
     */
    private boolean ready;
    private boolean quitPending; // 退出弹窗已展示未 finish，防二次弹
    private int adult = 1; // 1=未报送/成年，保守按成年放行
    /**
     * True when the real-name result came before any token of the current attempt; acceptToken
     * then posts at once instead of starting the timer.
     */
    private boolean realNameArrived;
    /**
     * Token received but not yet posted; cleared by postPendingToken and by a failed login result.
     */
    private String pendingToken;
    /**
     * Last token handed to the bridge; the same token can reach sendToken both from the login
     * dispatcher callback and from Matrix code 257, and acceptToken drops the repeat by comparing
     * with this.
     */
    private String postedToken;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs ADULT_WAIT_MS after acceptToken if no real-name result arrived, posting the pending
     * token with the current adult value.
     */
    private final Runnable adultTimeout = new Runnable() {
        @Override public void run() {
            Log.i(TAG, "adult wait timeout adult=" + adult);
            postPendingToken();
        }
    };

    @Override
    public void onApplication(Application app) {
        Matrix.initInApplication(app);
    }

    @Override
    public void attach(Activity a) {
        // Cleared here because readiness is regained only when callback later receives 2092 for
        // this registration.
        ready = false;
        Matrix.setActivity(a, callback, false);
    }

    @Override
    public void onStart(Activity a) { Matrix.onStart(a); }

    @Override
    public void onRestart(Activity a) { Matrix.onRestart(a); }

    @Override
    public void onResume(Activity a) { Matrix.onResume(a); }

    @Override
    public void onPause(Activity a) { Matrix.onPause(a); }

    @Override
    public void onStop(Activity a) { Matrix.onStop(a); }

    @Override
    public void onNewIntent(Activity a, Intent i) { Matrix.onNewIntent(a, i); }

    @Override
    public void onActivityResult(Activity a, int req, int res, Intent data) {
        Matrix.onActivityResult(a, req, res, data);
    }

    @Override
    public void onDestroy(Activity a) {
        Matrix.destroy(a);
    }

    @Override
    public void login() {
        Activity a = DravoVikBridge.host();
        if (a == null) {
            DravoVikBridge.emitTokenFail("activity missing");
            return;
        }
        if (!ready) {
            DravoVikBridge.emitTokenFail("360 init not ready");
            return;
        }
        // Cancels the previous attempt's timer and token state before the login UI opens, so a
        // late timeout or a stale token cannot post into this attempt.
        beginLogin();
        Intent i = new Intent(a, ContainerActivity.class);
        i.putExtra("screen_orientation", landscape(a));
        i.putExtra("function_code", 257); // LOGIN_FUNCODE
        // The result JSON goes to sendToken, which decides between cancel, failure and success.
        Matrix.execute(a, i, new IDispatcherCallback() {
            @Override
            public void onFinished(String result) {
                sendToken(result);
            }
        });
    }

    /**
     * Reached only from callback on Matrix code 258; it applies the same host and readiness checks
     * as login.
     */
    private void switchAccount() {
        Activity a = DravoVikBridge.host();
        Log.i(TAG, "switchAccount ready=" + ready + " host=" + (a != null));
        if (a == null) {
            DravoVikBridge.emitTokenFail("activity missing");
            return;
        }
        if (!ready) {
            DravoVikBridge.emitTokenFail("360 init not ready");
            return;
        }
        beginLogin();
        Intent i = new Intent(a, ContainerActivity.class);
        i.putExtra("screen_orientation", landscape(a));
        i.putExtra("function_code", 258); // SWITCH_ACCOUNT_FUNCODE
        Matrix.invokeActivity(a, i, new IDispatcherCallback() {
            @Override
            public void onFinished(String result) {
                Log.i(TAG, "switchAccount onFinished len=" + (result == null ? 0 : result.length())
                        + " cancel=" + isCancelLogin(result));
                // 用户取消切号时不上报失败
                if (!isCancelLogin(result)) sendToken(result);
            }
        });
    }

    @Override
    public void quit() {
        Activity a = DravoVikBridge.host();
        Log.i(TAG, "quit ready=" + ready + " host=" + (a != null) + " pending=" + quitPending);
        // 退出弹窗是模态：不 finish 就二次进来会看到两个窗口。连点/多触发这里收敛为只显示一个。
        if (quitPending) { Log.i(TAG, "quit ignored (already showing)"); return; }
        // Without a host or before init the quit dialog cannot be shown, so the game is told to
        // exit at once.
        if (a == null || !ready) {
            DravoVikBridge.post("exit", "{}");
            return;
        }
        // Set before the dialog opens and cleared only inside onFinished.
        quitPending = true;
        Bundle input = new Bundle();
        input.putBoolean("screen_orientation", landscape(a));
        input.putInt("function_code", 0x802); // QUIT_GAME_TIPS
        input.putString("ui_background_pictrue", "");
        Intent i = new Intent(a, ContainerActivity.class);
        i.putExtras(input);
        Matrix.invokeActivity(a, i, new IDispatcherCallback() {
            @Override
            public void onFinished(String result) {
                quitPending = false; // 回调即代表弹窗已结束
                // The default -1 covers a null result, unparsable JSON or a missing "which", and
                // all of these end in exit; {"which":0} keeps the game running, {"which":1} exits.
                int which = -1;
                try {
                    JSONObject o = new JSONObject(result == null ? "" : result);
                    which = o.optInt("which", -1);
                } catch (Exception ignored) { which = -1; }
                // which 不为 0 时通知游戏退出
                if (which != 0) DravoVikBridge.post("exit", "{}");
            }
        });
    }

    @Override
    public void pay(String orderJson) {
        Activity a = DravoVikBridge.host();
        // A missing host or empty order returns silently, with no failure event.
        if (a == null || TextUtils.isEmpty(orderJson)) return;
        try {
            JSONObject o = new JSONObject(orderJson);
            Bundle input = new Bundle();
            input.putBoolean("screen_orientation", landscape(a));
            input.putString("amount", o.optString("amount", ""));
            input.putString("product_id", o.optString("product_id", ""));
            input.putString("product_name", o.optString("product_name", ""));
            // Several order keys are renamed on the way in: app_uid to app_user_id, app_uname to
            // app_user_name, user_id to qihoo_user_id; absent fields become empty strings.
            input.putString("app_user_id", o.optString("app_uid", ""));
            input.putString("app_user_name", o.optString("app_uname", ""));
            input.putString("qihoo_user_id", o.optString("user_id", ""));
            input.putString("notify_uri", notifyUri());
            input.putString("app_name", "game");
            input.putString("app_order_id", o.optString("app_order_id", ""));
            String ext1 = o.optString("app_ext1", "");
            // Unlike the other fields, app_ext_1 is added only when non-empty.
            if (!TextUtils.isEmpty(ext1)) input.putString("app_ext_1", ext1);
            input.putString("token_id", o.optString("token_id", ""));
            input.putString("order_token", o.optString("order_token", ""));
            input.putInt("function_code", 1025); // PAY_FUNCODE
            Intent i = new Intent(a, ContainerActivity.class);
            i.putExtras(input);
            Matrix.invokeActivity(a, i, new IDispatcherCallback() {
                @Override
                public void onFinished(String result) { /* 最终结果走 notify，不二传 */ }
            });
        } catch (Exception e) {
            // Malformed order JSON is only logged; no payment UI opens and nothing is reported.
            Log.w(TAG, "pay " + e.getMessage());
        }
    }

    @Override
    public void reportRole(String roleJson) {
        Activity a = DravoVikBridge.host();
        HashMap<String, String> map = new HashMap<>();
        if (a != null && !TextUtils.isEmpty(roleJson)) {
            try {
                JSONObject o = new JSONObject(roleJson);
                // Flattens top-level keys to strings; nested objects are skipped, other values use
                // String.valueOf, e.g. {"role":"a","lv":3,"x":{}} gives role=a, lv=3.
                for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String key = it.next();
                    Object v = o.opt(key);
                    if (v != null && !(v instanceof JSONObject)) map.put(key, String.valueOf(v));
                }
            } catch (Exception e) {
                // A parse error discards any partly filled map, so nothing is reported.
                map.clear();
            }
        }
        // a is non-null here because the map can only be filled inside the a != null branch.
        if (!map.isEmpty()) Matrix.statEventInfo(a.getApplicationContext(), map);
    }

    private static String notifyUri() {
        // With base "B", code "c" and app id "7" this yields "B/channel/c/7/notify".
        return KeepConfig.getApiBase() + "/channel/" + KeepConfig.getCode()
                + "/" + KeepConfig.getAppId() + "/notify";
    }

    private void beginLogin() {
        mainHandler.removeCallbacks(adultTimeout);
        pendingToken = null;
        postedToken = null;
        realNameArrived = false;
        // Back to the default 1 until a real-name result sets another value.
        adult = 1;
    }

    /**
     * Parsing runs on the caller's thread; only the outcome is applied on the main looper.
     */
    private void sendToken(String result) {
        String t = "";
        String failMsg = "login cancelled";
        try {
            // A null result becomes "", which fails to parse, so failMsg ends up as the exception
            // message.
            JSONObject root = new JSONObject(result == null ? "" : result);
            int errno = root.optInt("errno", 0);
            if (errno == -1) {
                failMsg = "login cancelled";
            } else {
                // The token is looked up at the top level first, then under data.access_token.
                t = root.optString("access_token", "");
                if (TextUtils.isEmpty(t)) {
                    JSONObject data = root.optJSONObject("data");
                    if (data != null) t = data.optString("access_token", "");
                }
                if (TextUtils.isEmpty(t)) failMsg = "no access_token: " + result;
            }
        } catch (Exception e) {
            failMsg = e.getMessage() != null ? e.getMessage() : "parse login result";
        }
        final String token = t;
        final String fail = failMsg;
        mainHandler.post(new Runnable() {
            @Override public void run() {
                if (TextUtils.isEmpty(token)) {
                    // A failure also cancels the timer and drops any token still waiting, so it is
                    // never posted later.
                    mainHandler.removeCallbacks(adultTimeout);
                    pendingToken = null;
                    DravoVikBridge.emitTokenFail(fail);
                } else {
                    acceptToken(token);
                }
            }
        });
    }

    private void acceptToken(String token) {
        // The same token again is ignored whether it is already posted or still waiting.
        if (token.equals(postedToken) || token.equals(pendingToken)) return;
        pendingToken = token;
        // The postedToken check limits the early real-name shortcut to the first token of an
        // attempt.
        if (realNameArrived && postedToken == null) {
            // 实名结果已先到，直接上报
            postPendingToken();
            return;
        }
        // Otherwise a fresh wait starts: the real-name flag resets and the timer restarts, so a
        // second, different token gets its own 10 s window and needs its own real-name result.
        realNameArrived = false;
        adult = 1;
        mainHandler.removeCallbacks(adultTimeout);
        mainHandler.postDelayed(adultTimeout, ADULT_WAIT_MS);
    }

    private void onRealName(final String content) {
        mainHandler.post(new Runnable() {
            @Override public void run() {
                int value = adultFrom(content);
                Log.i(TAG, "realname adult=" + value);
                // A token is waiting, so it is posted now with this value.
                if (pendingToken != null) {
                    adult = value;
                    realNameArrived = true;
                    postPendingToken();
                } else if (postedToken == null) {
                    adult = value;
                    realNameArrived = true;
                }
            }
        });
    }

    private void postPendingToken() {
        mainHandler.removeCallbacks(adultTimeout);
        String token = pendingToken;
        pendingToken = null;
        // The timer is still cancelled above even when there is nothing to post.
        if (TextUtils.isEmpty(token)) return;
        postedToken = token;
        // Cleared so any later token waits for a fresh real-name result.
        realNameArrived = false;
        try {
            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("token", token);
            // Sent as a string, so the bridge sees e.g. {"ok":true,"token":"…","adult":"2"}.
            out.put("adult", String.valueOf(adult));
            DravoVikBridge.post("token", out);
        } catch (Exception e) {
            DravoVikBridge.emitTokenFail(e.getMessage() != null ? e.getMessage() : "build token message");
        }
    }

    private static boolean isCancelLogin(String result) {
        try {
            JSONObject root = new JSONObject(result == null ? "" : result);
            // Only errno -1 counts as cancel; unparsable input returns false, so sendToken then
            // reports a failure.
            return root.optInt("errno", 0) == -1;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static int adultFrom(String content) {
        try {
            JSONObject root = new JSONObject(content == null ? "" : content);
            // Reads content.ret[0].status: {"content":{"ret":[{"status":2}]}} gives 1, any other
            // status gives 2, a missing path or parse error gives 1.
            JSONObject c = root.optJSONObject("content");
            JSONArray ret = c == null ? null : c.optJSONArray("ret");
            JSONObject first = ret == null || ret.length() == 0 ? null : ret.optJSONObject(0);
            if (first == null || !first.has("status")) return 1;
            // status 为 2 时返回 1(成年)，其余返回 2
            int status = first.optInt("status", 0);
            return status == 2 ? 1 : 2;
        } catch (Exception ignored) {
            return 1;
        }
    }

    private static boolean landscape(Activity a) {
        // Portrait and undefined orientations both give false.
        return a.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * 360 Matrix CP 回调分发。
     */
    private final CPCallBackMgr.MatrixCallBack callback = new CPCallBackMgr.MatrixCallBack() {
        @Override
        public void execute(Context ctx, int function, String payload) {
            // Codes other than these four are ignored; a 257 payload takes the same sendToken path
            // as the login callback and is de-duplicated in acceptToken.
            if (function == 2092) { // INIT_SUCCESS
                ready = true;
            } else if (function == 257) { // ACCESS_TOKEN
                sendToken(payload);
            } else if (function == 258) { // SWITCH_ACCOUNT
                switchAccount();
            } else if (function == 2093) { // LOGIN_CB_REALNAME：实名/防沉迷状态回调
                onRealName(payload);
            }
        }
    };

}
