/* Facebook SDK stand-in: see CallbackManager. */
package com.facebook;

public class FacebookException extends RuntimeException {
}
