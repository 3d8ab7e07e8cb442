/*
 * Static helpers that activities share: one private preferences file named "prefs" that holds
 * every saved setting, a check for a network connection, and the device identifier.
 */
package com.brivetor.kino.online;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/**
 * общие функции приложения
 */
public class Global {

    // настройки приложения
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    // есть ли подключение к сети
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Returns false both when no network is active (null info) and when one exists but is not
        // connected.
        return info != null && info.isConnected();
    }

    // идентификатор устройства
    public static String getID(Context context) {
        // Joining with "" turns a null ANDROID_ID into the text "null", so the method never
        // returns null.
        return "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
