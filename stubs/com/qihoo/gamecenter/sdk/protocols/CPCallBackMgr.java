/*
 * Stand-in for the 360 game SDK (sign-in and billing, served by no registry here): holds the
 * callback through which the SDK reports codes such as init success (2092) to the game.
 */
package com.qihoo.gamecenter.sdk.protocols;

import android.content.Context;

public class CPCallBackMgr {
    public interface MatrixCallBack {
        void execute(Context ctx, int function, String payload);
    }
}
