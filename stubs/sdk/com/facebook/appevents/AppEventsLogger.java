/* Facebook SDK stand-in: see CallbackManager. */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the events it logs, name and parameters, for a test to read.
 */
public final class AppEventsLogger {
    public static final List<Map.Entry<String, Bundle>> events = new CopyOnWriteArrayList<>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        events.add(new AbstractMap.SimpleEntry<>(eventName, parameters));
    }
}
