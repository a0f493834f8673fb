/*
 * Settings that ship with the app as <meta-data> in the manifest, loaded once when the app starts.
 * aapt stores a numeric value as a number, so each is read back as text.
 */
package com.dravovik.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class KeepConfig {
    private static Bundle meta;

    static void load(Context c) throws PackageManager.NameNotFoundException {
        meta = c.getPackageManager()
                .getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA).metaData;
    }

    public static String getApiBase() { return value("dravovik.api_base"); }

    public static String getCode() { return value("dravovik.code"); }

    public static String getAppId() { return value("dravovik.app_id"); }

    private static String value(String key) { return String.valueOf(meta.get(key)); }
}
