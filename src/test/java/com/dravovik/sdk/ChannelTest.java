/*
 * Drives every bridge job end to end under Robolectric: each test starts the manifest's
 * Application and DravoVikActivity, plays the SDK side through Matrix.finish (answering the open
 * screen) and Matrix.callback (sending a code with a payload), then checks the events the listener
 * recorded or what Matrix kept. After each such step the main looper is idled so posted work, such
 * as the 2092 init callback that setActivity posts, runs before the asserts. Matrix.app being the
 * Application shows initInApplication ran, and that call empties calls and nulls intent and stat
 * as the app starts.
 */
package com.dravovik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.matrix.Matrix;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs each job through the manifest's Application and Activity, with the 360 stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    /**
     * Payloads for the 2093 callback; the tests expect status 2 to give adult "1" and status 3 to
     * give adult "2".
     */
    private static final String ADULT = "{\"content\":{\"ret\":[{\"status\":2}]}}";
    private static final String MINOR = "{\"content\":{\"ret\":[{\"status\":3}]}}";

    /**
     * Each event is kept as "name json" in arrival order, so a whole sequence compares with one
     * List.of.
     */
    private final List<String> events = new ArrayList<>();
    private ActivityController<DravoVikActivity> game;

    @Before
    public void startGame() {
        // Set before setup so events posted during create or init are caught too; the listener is
        // static, so each test installs its own.
        DravoVikBridge.setListener((event, json) -> events.add(event + " " + json));
        // setup() runs create, start and resume; the idle then runs the 2092 init callback, so
        // each test begins with init done.
        game = Robolectric.buildActivity(DravoVikActivity.class).setup();
        idle();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * finish needs a screen opened first, since only execute or invokeActivity set the dispatcher
     * it calls.
     */
    private static void answer(String result) { Matrix.finish(result); idle(); }

    private static void code(int function, String payload) { Matrix.callback(function, payload); idle(); }

    /**
     * Reads function_code from the last Intent Matrix opened, giving 0 if that extra is absent.
     */
    private static int opened() { return Matrix.intent.getIntExtra("function_code", 0); }

    /**
     * Builds the expected success line; adult is compared as text, for example token("t1", "1").
     */
    private static String token(String token, String adult) {
        return "token {\"ok\":true,\"token\":\"" + token + "\",\"adult\":\"" + adult + "\"}";
    }

    @Test
    public void appStartInitsMatrixWithManifestApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DravoVikApplication);
        assertSame(RuntimeEnvironment.getApplication(), Matrix.app);
    }

    @Test
    public void attachMakesHostAndWaitsForInit() {
        assertSame(game.get(), DravoVikBridge.host());
        // Only create() runs and the looper is not idled, so this second instance's 2092 stays
        // pending; login is then expected to fail with "360 init not ready" while quit still posts
        // exit {}.
        Robolectric.buildActivity(DravoVikActivity.class).create();
        DravoVikBridge.login();
        DravoVikBridge.quit();
        assertEquals(List.of("token {\"ok\":false,\"msg\":\"360 init not ready\"}", "exit {}"), events);
    }

    @Test
    public void lifecycleReachesMatrixAndDestroyDropsHost() {
        game.newIntent(new Intent());
        // Called directly because the controller has no result step; it still goes through the
        // Activity override to the channel.
        game.get().onActivityResult(1, 2, null);
        game.pause().stop().restart().resume().pause().stop().destroy();
        assertEquals(List.of("setActivity", "onStart", "onResume", "onNewIntent", "onActivityResult", "onPause",
                "onStop", "onRestart", "onStart", "onResume", "onPause", "onStop", "destroy"), Matrix.calls);
        // host is null after destroy, so login expects "activity missing" and quit expects a bare
        // exit {}.
        DravoVikBridge.login();
        DravoVikBridge.quit();
        assertEquals(List.of("token {\"ok\":false,\"msg\":\"activity missing\"}", "exit {}"), events);
    }

    @Test
    public void loginPostsTokenOnceAfterRealName() {
        DravoVikBridge.login();
        assertEquals(257, opened());
        // Neither the answer nor the 257 callback posts anything: the token waits for the 2093
        // result, and t1 is posted once although it arrived twice.
        answer("{\"access_token\":\"t1\"}");
        code(257, "{\"access_token\":\"t1\"}");
        assertTrue(events.isEmpty());
        code(2093, ADULT);
        assertEquals(List.of(token("t1", "1")), events);
    }

    @Test
    public void loginFailures() {
        // Three failed logins: errno -1 expects "login cancelled", a result without access_token
        // expects that result inside msg, and non-JSON text only expects some failure message.
        for (String result : new String[] {"{\"errno\":-1}", "{\"data\":{}}", "oops"}) {
            DravoVikBridge.login();
            answer(result);
        }
        assertEquals("token {\"ok\":false,\"msg\":\"login cancelled\"}", events.get(0));
        // The raw result is escaped by JSONObject.quote in emitTokenFail, so its inner quotes
        // appear as \" in msg.
        assertEquals("token {\"ok\":false,\"msg\":\"no access_token: {\\\"data\\\":{}}\"}", events.get(1));
        assertTrue(events.get(2).startsWith("token {\"ok\":false,\"msg\":"));
        assertEquals(3, events.size());
    }

    @Test
    public void tokenWaitsForRealNameOrTenSeconds() {
        DravoVikBridge.login();
        // The access_token may also sit under data; with MINOR it gives adult "2".
        answer("{\"data\":{\"access_token\":\"t2\"}}");
        code(2093, MINOR);
        DravoVikBridge.login();
        answer("{\"access_token\":\"t3\"}");
        // Without 2093 the token is held: after 9999 ms only the first event exists, and the 1 ms
        // more (10000 ms in all) posts t3 with adult "1".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
        assertEquals(1, events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        DravoVikBridge.login();
        // A 2093 that arrives before the answer is kept, and t4 gets adult "2" when it comes.
        code(2093, MINOR);
        answer("{\"access_token\":\"t4\"}");
        assertEquals(List.of(token("t2", "2"), token("t3", "1"), token("t4", "2")), events);
    }

    @Test
    public void switchAccountIgnoresCancelAndLogsInNewToken() {
        // The 258 callback alone opens the switch screen; no bridge call is needed.
        code(258, null);
        assertEquals(258, opened());
        // A cancelled switch posts nothing, unlike a cancelled login.
        answer("{\"errno\":-1}");
        assertTrue(events.isEmpty());
        code(258, null);
        answer("{\"access_token\":\"s1\"}");
        code(2093, ADULT);
        assertEquals(List.of(token("s1", "1")), events);
    }

    @Test
    public void quitOpensOneDialogAndExitsUnlessKept() {
        DravoVikBridge.quit();
        DravoVikBridge.quit();
        // The second quit while the dialog is open opens no other one, so invokeActivity appears
        // once.
        assertEquals(1, Collections.frequency(Matrix.calls, "invokeActivity"));
        assertEquals(0x802, opened());
        // which 0 keeps the game running with no event; which 1 and an unparsable answer each post
        // exit {}.
        answer("{\"which\":0}");
        assertTrue(events.isEmpty());
        DravoVikBridge.quit();
        answer("{\"which\":1}");
        DravoVikBridge.quit();
        answer("bad");
        assertEquals(List.of("exit {}", "exit {}"), events);
    }

    @Test
    public void payOpensScreenWithRenamedFieldsAndNotifyUri() {
        // Order keys app_uid, app_uname and user_id are expected as app_user_id, app_user_name and
        // qihoo_user_id; amount keeps its name.
        DravoVikBridge.pay("{\"amount\":\"100\",\"app_uid\":\"u\",\"app_uname\":\"n\",\"user_id\":\"q\"}");
        Bundle x = Matrix.intent.getExtras();
        assertEquals(1025, x.getInt("function_code"));
        assertEquals("100 u n q", x.getString("amount") + " " + x.getString("app_user_id") + " "
                + x.getString("app_user_name") + " " + x.getString("qihoo_user_id"));
        assertEquals("http://localhost:8080/channel/360/7/notify", x.getString("notify_uri"));
        // app_ext_1 is set only when the order carries app_ext1.
        assertFalse(x.containsKey("app_ext_1"));
        DravoVikBridge.pay("{\"app_ext1\":\"e\"}");
        assertEquals("e", Matrix.intent.getStringExtra("app_ext_1"));
    }

    @Test
    public void payOpensNothingForEmptyOrBadOrder() {
        // Empty text and broken JSON open no screen, so Matrix.intent stays null.
        DravoVikBridge.pay("");
        DravoVikBridge.pay("{");
        assertNull(Matrix.intent);
    }

    @Test
    public void reportRoleSendsTopLevelValuesAsStrings() {
        // Bad JSON sends nothing; the valid role turns lv 3 into "3" and leaves out the nested
        // object x.
        DravoVikBridge.reportRole("{bad");
        assertNull(Matrix.stat);
        DravoVikBridge.reportRole("{\"role\":\"a\",\"lv\":3,\"x\":{}}");
        assertEquals(Map.of("role", "a", "lv", "3"), Matrix.stat);
    }
}
