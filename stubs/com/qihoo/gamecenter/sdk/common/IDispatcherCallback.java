/*
 * Stand-in for the 360 game SDK (sign-in and billing, served by no registry here): receives the
 * result string of a screen opened through Matrix.
 */
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
    void onFinished(String result);
}
