/*
 * Stand-in for the Facebook Android SDK (com.facebook...). Its sign-in and Graph servers are not
 * rebuilt: sign-in and the game-request dialog start an activity for a result, and their answer
 * reaches the callback registered here for that request code only when the activity hands the
 * result to onActivityResult. GraphRequest answers from a graph that only a test fills.
 */
package com.facebook;

import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;

public final class CallbackManager {
    private final Map<Integer, IntConsumer> callbacks = new ConcurrentHashMap<>();

    public static final class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Stand-in plumbing: the result code of requestCode goes to onResult; a later one replaces it. */
    public void register(int requestCode, IntConsumer onResult) {
        callbacks.put(requestCode, onResult);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        IntConsumer onResult = callbacks.get(requestCode);
        if (onResult == null) return false;
        onResult.accept(resultCode);
        return true;
    }
}
