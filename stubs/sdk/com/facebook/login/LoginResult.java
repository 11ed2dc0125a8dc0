/* Facebook SDK stand-in: see CallbackManager. */
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Holds only a token, with no getters; the SDK's result also carries permissions.
 */
public final class LoginResult {
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }
}
