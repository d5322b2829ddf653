/*
 * Stores and reads a single first-launch flag in the app's private SharedPreferences file.
 */
package com.quanevik.remotesupport.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {
    private final int PRIVATE_MODE = Context.MODE_PRIVATE;
    public static final String PREFS_NAME = "group.com.quanevik";
    private final SharedPreferences pref;
    private final SharedPreferences.Editor editor;
    private final Context _context;
    private static final String IS_FIRST_TIME_LAUNCH = "FirstLaunch";

    public PrefManager(Context context) {
        _context = context;
        pref = _context.getSharedPreferences(PREFS_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime);
        // commit writes synchronously, so the flag is stored before the method returns.
        editor.commit();
    }

    public boolean isFirstTimeLaunch() {
        // Defaults to true when the flag was never written, so a fresh install counts as a first
        // launch.
        return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }

}
