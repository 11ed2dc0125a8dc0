/* Facebook SDK stand-in: see CallbackManager. */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sign-in starts an activity for REQUEST_CODE. An OK result signs in with the live token's
 * permissions plus those asked, less declinedPermissions, for 60 days; any other result cancels.
 */
public final class LoginManager {
    public static final int REQUEST_CODE = 0xFB01;
    /** The permissions the user declines, set only by a test's own call. */
    public static final Set<String> declinedPermissions = ConcurrentHashMap.newKeySet();
    private static final LoginManager instance = new LoginManager();

    private volatile Collection<String> asked = new ArrayList<>();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, resultCode -> {
            // Any non-OK result cancels; the Facebook SDK reports failures through onError, which
            // is never called here.
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
                return;
            }
            Set<String> granted = new HashSet<>(asked);
            AccessToken current = AccessToken.getCurrentAccessToken();
            if (current != null && !current.isExpired()) granted.addAll(current.getPermissions());
            granted.removeAll(declinedPermissions);
            AccessToken token = new AccessToken(UUID.randomUUID().toString(), granted, new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000));
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        });
    }

    /**
     * Unlike the Facebook SDK, neither entry rejects permissions of the other kind.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        asked = permissions == null ? new ArrayList<String>() : new ArrayList<>(permissions);
        activity.startActivityForResult(new Intent("com.facebook.LOGIN").putStringArrayListExtra("permissions", new ArrayList<>(asked)), REQUEST_CODE);
    }

    /**
     * Clears only the token; the Facebook SDK also clears the current profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
