package net.bribetra.statistics;

import android.content.Context;

import net.bribetra.statistics.exception.ExceptionCallbackHandler;

/**
 * Static facade whose methods mirror the public methods of StatisticsCore by name and arguments.
 * setContext creates the core; the others hand on to it, and do nothing before it exists.
 */
public class StatisticsAgent {
    public static final String TAG = "StatisticsAgent";

    private static StatisticsCore mCore = null;

    public static void setContext(Context context) {
        mCore = new StatisticsCore(context);
    }

    public static void setUID(String uid){
        if(mCore != null){
            mCore.setUID(uid);
        }
    }

    public static void onResume(int pageID) {
        if(mCore != null){
            mCore.onResume(pageID);
        }
    }

    public static void onPause(int pageID) {
        if(mCore != null){
            mCore.onPause(pageID);
        }
    }

    public static void onEvent(int pageID, int eventID) {
        if(mCore != null){
            mCore.onEvent(pageID, eventID);
        }
    }

    public static void setExceptionCallbackHandler(ExceptionCallbackHandler callback) {
        if(mCore != null){
            mCore.setExceptionCallbackHandler(callback);
        }
    }

}
