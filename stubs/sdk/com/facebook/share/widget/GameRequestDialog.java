/* Facebook SDK stand-in: see CallbackManager. */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

/**
 * show starts an activity for REQUEST_CODE carrying the request; an OK result sends it, any other
 * cancels it.
 */
public class GameRequestDialog {
    public static final int REQUEST_CODE = 0xFB02;

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        callbackManager.register(REQUEST_CODE, resultCode -> {
            if (resultCode == Activity.RESULT_OK) callback.onSuccess(new Result());
            else callback.onCancel();
        });
    }

    public boolean canShow(GameRequestContent content) {
        return content.getMessage() != null;
    }

    public void show(GameRequestContent content) {
        activity.startActivityForResult(new Intent("com.facebook.APPREQUEST").putExtra("title", content.getTitle())
                .putExtra("message", content.getMessage()).putExtra("to", content.getTo()), REQUEST_CODE);
    }

    /**
     * Empty, unlike the SDK's result, which gives the request id and recipients.
     */
    public static final class Result {
        Result() {
        }
    }
}
