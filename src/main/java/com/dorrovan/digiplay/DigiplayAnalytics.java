package com.dorrovan.digiplay;

/**
 * Called from GameApplication.onCreate. FirebaseAnalytics and AppEventsLogger start at their first
 * use, so there is nothing more to start here.
 */
public class DigiplayAnalytics {
    public static void init() {
    }
}
