/*
 * Stand-in for Vitamio (io.vov.vitamio), the video decoder and renderer. The real library is not
 * served by any package registry here and ships native Android libraries; this stand-in only lets
 * the app's code run. Nothing to unpack, so it is always initialized.
 */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {

    public static boolean isInitialized(Context context) {
        return true;
    }
}
