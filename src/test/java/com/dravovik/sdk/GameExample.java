/*
 * The example README's start command runs: Robolectric, as the Android host, starts the manifest's
 * Application and launcher Activity; this class plays the game (a listener that prints each event,
 * calls through the bridge) and the 360 side (answers given through the stand-in). Every line it
 * prints is computed by the project's code.
 */
package com.dravovik.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.matrix.Matrix;

import java.time.Duration;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Prints one run through every bridge job and asserts nothing, so it fails only if a call throws.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static void screen() {
        Bundle extras = Matrix.intent.getExtras();
        // TreeMap sorts the extras by key so each screen prints its fields in a fixed order.
        TreeMap<String, Object> shown = new TreeMap<>();
        for (String key : extras.keySet()) shown.put(key, extras.get(key));
        System.out.println("360 screen opened: " + Matrix.intent.getComponent().getShortClassName() + " " + shown);
    }

    private static void answer(String result) {
        System.out.println("360 side answers " + result);
        Matrix.finish(result);
        // Idling after finish lets anything the channel posts to the main looper run and print
        // before the next step.
        idle();
    }

    private static void callback(int function, String payload) {
        System.out.println("360 side sends callback " + function + " " + payload);
        Matrix.callback(function, payload);
        idle();
    }

    @Test
    public void play() {
        DravoVikBridge.setListener((event, json) -> System.out.println("game got event " + event + " " + json));
        ActivityController<DravoVikActivity> game = Robolectric.buildActivity(DravoVikActivity.class).setup();
        // Runs the 2092 init callback that setActivity posted, so the login below is accepted
        // instead of reporting init not ready.
        idle();
        System.out.println("started " + RuntimeEnvironment.getApplication().getClass().getName() + " and "
                + DravoVikBridge.host().getClass().getName() + "; Matrix got " + Matrix.calls);

        System.out.println("\ngame calls login()");
        DravoVikBridge.login();
        screen();
        answer("{\"access_token\":\"token-1\"}");
        // Status 2 follows the token, so the held token-1 event prints here with adult "1".
        callback(2093, "{\"content\":{\"ret\":[{\"status\":2}]}}");

        System.out.println("\naccount switch");
        // The SDK side starts the switch; the 258 callback itself opens the screen.
        callback(258, null);
        screen();
        answer("{\"data\":{\"access_token\":\"token-2\"}}");
        System.out.println("no real-name result; 10 s pass");
        // No 2093 follows token-2, so after 10 s the held token prints with adult "1", as
        // ChannelTest expects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        System.out.println("\ngame calls pay(order)");
        // In the printed screen, app_ext1 shows as app_ext_1 and the three user fields under their
        // renamed keys.
        DravoVikBridge.pay("{\"amount\":\"600\",\"product_id\":\"gem60\",\"product_name\":\"60 gems\","
                + "\"app_uid\":\"u1\",\"app_uname\":\"Hero\",\"user_id\":\"q1\",\"app_order_id\":\"o-1\",\"app_ext1\":\"s1\"}");
        screen();

        System.out.println("\ngame calls reportRole(role)");
        // The printed map holds roleLevel as "12" and leaves out the nested extra.
        DravoVikBridge.reportRole("{\"roleId\":\"r1\",\"roleLevel\":12,\"extra\":{\"x\":1}}");
        System.out.println("Matrix.statEventInfo got " + new TreeMap<>(Matrix.stat));

        System.out.println("\ngame calls quit()");
        DravoVikBridge.quit();
        screen();
        // which 0 prints no event; the second quit's which 1 prints exit {}.
        answer("{\"which\":0}");
        System.out.println("game calls quit()");
        DravoVikBridge.quit();
        answer("{\"which\":1}");

        // After destroy, Matrix.calls ends with destroy and host prints as null.
        game.pause().stop().destroy();
        System.out.println("\nActivity destroyed; Matrix got " + Matrix.calls + "; host " + DravoVikBridge.host());
    }
}
