/*
 * Stand-in for Firebase Analytics (not served here; Firebase's analytics service is not rebuilt).
 * It keeps every event it is given, name and parameters, for a test to read.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseAnalytics {
    public static final List<Map.Entry<String, Bundle>> events = new CopyOnWriteArrayList<>();
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        events.add(new AbstractMap.SimpleEntry<>(name, params));
    }
}
