package com.ZaldaTo.common.utils;

import android.content.Context;

/**
 * Stand-in for the analytics service: events are only written to the log.
 */
public class StatUtils {

    /**
     * context is not used; only the event id and label are logged.
     */
    public static void onEvent(Context context, String eventId, String label) {
        LogUtils.d("StatUtils", "event " + eventId + " [" + label + "]");
    }
}
