/*
 * Stand-in for the 360 game SDK (sign-in and billing, served by no registry here): the screen
 * Matrix opens for login, account switch, quit and pay. It shows nothing; the 360 side is played
 * through Matrix.finish.
 */
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
