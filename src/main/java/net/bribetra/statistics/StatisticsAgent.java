package net.bribetra.statistics;

import android.content.Context;

import net.bribetra.statistics.exception.ExceptionCallbackHandler;

/**
 * Static facade whose methods mirror the public methods of StatisticsCore by name and arguments.
 */
public class StatisticsAgent {
    public static final String TAG = "StatisticsAgent";

    private static StatisticsCore mCore = null;

    public static void setContext(Context context) {
    }

    public static void setUID(String uid){
    }

    public static void onResume(int pageID) {
    }

    public static void onPause(int pageID) {
    }

    public static void onEvent(int pageID, int eventID) {
    }

    public static void setExceptionCallbackHandler(ExceptionCallbackHandler callback) {
    }

}
