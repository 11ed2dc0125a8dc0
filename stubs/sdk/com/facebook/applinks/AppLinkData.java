/* Facebook SDK stand-in: see CallbackManager. */
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

/**
 * Finds no deferred app link unless a test's own call set deferredTargetUri.
 */
public final class AppLinkData {
    public static volatile Uri deferredTargetUri;

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        Uri uri = deferredTargetUri;
        completionHandler.onDeferredAppLinkDataFetched(uri == null ? null : new AppLinkData(uri));
    }

    public Uri getTargetUri() {
        return targetUri;
    }
}
