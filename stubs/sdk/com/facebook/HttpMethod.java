/* Facebook SDK stand-in: see CallbackManager. */
package com.facebook;

public enum HttpMethod {
    GET, POST
}
