/*
 * Wraps the Facebook SDK for a game whose logic runs in native code: login, permission requests,
 * friend-list Graph queries, game-request dialogs, feed posts, deferred app links and app-event
 * logging. Results go to the native `haxeOnEvent` as an event-type code plus a string, mostly
 * queued through `GameActivity.I.postAsyncEvent`. Most static entry points run their work on the
 * UI thread and act through the singleton `I`, so `init` must run first. When an action needs a
 * permission that has not been granted, the code starts a login that asks for it and records the
 * action as pending. The login callback then reports each asked permission as accepted or denied,
 * and replays the pending action.
 */
package com.dorrovan.digiplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Facebook {
    /**
     * Event-type codes passed as the first argument of `haxeOnEvent`; the string that goes with
     * each one is set at the call sites below.
     */
    static final int EVENT_SESSION_STATE = 0;
    static final int EVENT_INVITE_LIST = 1;
    static final int EVENT_APPREQUEST = 2;
    static final int EVENT_PUBLISH_PERMISSON = 3;
    static final int EVENT_PUBLISHSUCCESS = 4;
    static final int EVENT_INAPP_LIST = 5;
    static final int EVENT_LIKED = 6;
    static final int EVENT_READ_FRIENDS_PERMISSION = 7;

    static final String TAG = "Facebook";

    /**
     * Work deferred until a permission login returns. Only POST_STATUS_UPDATE carries a bundle of
     * arguments.
     */
    private enum PendingAction {
        NONE, POST_STATUS_UPDATE, INVITABLE_FRIEND_LIST, INAPP_FRIEND_LIST
    };

    /**
     * Selects which `LoginManager` call asks for new permissions. MANAGE is handled the same way
     * as PUBLISH.
     */
    private enum PermissionType {
        PUBLISH, READ, MANAGE
    };
    /**
     * Permission names that have been asked for but not yet reported. `requestNewPermissions` adds
     * to it and `handlePermissionChange` drains it. Asking twice before the callback adds a name
     * twice and produces two events.
     */
    private ArrayList<String> pendingPermissions;

    /**
     * Set only by `init`. Every static entry point dereferences it.
     */
    public static Facebook I = null;
    private PendingAction pendingAction = PendingAction.NONE;
    private Bundle pendingActionBundle = null;
    /**
     * Snapshot of the token taken when OPENED is reported, and cleared on logout or failed login.
     * The login callback checks it to decide whether a session is new.
     */
    private AccessToken token = null;

    private CallbackManager callbackManager;

    private static final String PUBLISH_PERMISSION = "publish_actions";
    private static final String USER_FRIENDS_PERMISSION = "user_friends";

    /**
     * Created in the constructor. `logEvent` also creates it lazily if it is still null.
     */
    static AppEventsLogger logger = null;

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    public static void init(Activity activity, Bundle savedInstanceState) {
        I = new Facebook(activity, savedInstanceState);
    }

    /**
     * The activity is used only for its application context. The saved state is not read. The
     * login callback is registered once, on the callback manager that `getCallbackManager` later
     * returns.
     */
    Facebook(Activity activity, Bundle savedInstanceState) {
        logger = AppEventsLogger.newLogger(activity.getApplicationContext());
        pendingPermissions = new ArrayList<String>();
        callbackManager = CallbackManager.Factory.create();
        registerCallbackToManager(callbackManager);
    }

    private void registerCallbackToManager(CallbackManager manager) {
        // Tests the field but registers the parameter. The constructor passes the same object, so
        // both refer to one manager.
        if (callbackManager != null){
            LoginManager.getInstance().registerCallback(manager, new FacebookCallback<LoginResult>() {

                @Override
                public void onSuccess(LoginResult loginResult) {
                    // OPENED is sent only when no usable snapshot exists. A login started just to
                    // add permissions, while the snapshot is still valid, therefore does not
                    // report the session as opened a second time.
                    if (token == null || token.isExpired()){
                        refreshAccessToken();
                        GameActivity.I.postAsyncEvent(new AsyncEvent() {

                            @Override
                            public void handleAsync() {
                                haxeOnEvent(EVENT_SESSION_STATE, "OPENED");
                            }
                        });
                    }
                    
                    // Permission results are posted before the pending action is replayed, so the
                    // native side hears ACCEPT or DENY before any data that depends on it.
                    handlePermissionChange();
                    handlePendingAction();
                }

                @Override
                public void onCancel() {
                    // A valid token here means only a permission dialog was dismissed. Declined
                    // permissions are reported as DENY and the deferred action is discarded.
                    // Without a valid token, the session is reported as failed.
                    AccessToken currentToken = AccessToken.getCurrentAccessToken();
                    if (currentToken != null && !currentToken.isExpired()){
                        handlePermissionChange();
                        setPendingAction(PendingAction.NONE,null);
                    } else {
                        GameActivity.I.postAsyncEvent(new AsyncEvent() {

                            @Override
                            public void handleAsync() {
                                // Clearing the snapshot makes the next successful login report
                                // OPENED again.
                                removeAccessToken();
                                haxeOnEvent(EVENT_SESSION_STATE, "CLOSED_LOGIN_FAILED");   
                            }   
                        });
                    }                    
                }

                @Override
                public void onError(FacebookException error) {
                    AccessToken currentToken = AccessToken.getCurrentAccessToken();
                    if (currentToken != null && !currentToken.isExpired()){
                        //Same as onCancel
                        handlePermissionChange();
                        setPendingAction(PendingAction.NONE,null);
                    } else {
                        GameActivity.I.postAsyncEvent(new AsyncEvent() {

                            @Override
                            public void handleAsync() {
                                removeAccessToken();
                                haxeOnEvent(EVENT_SESSION_STATE, "CLOSED_LOGIN_FAILED");   
                            }   
                        });
                    }

                }
            });
        }
    }

    /**
     * Each pending name is checked against the current token's granted set and then removed.
     * `iterator.remove` allows removal during the loop without a concurrent-modification error.
     * Without a valid token nothing is reported and the list is kept for a later login.
     */
    private void handlePermissionChange() {
        AccessToken currentToken = AccessToken.getCurrentAccessToken();
        if (currentToken != null && !currentToken.isExpired()){
            for (Iterator<String> iterator = pendingPermissions.iterator(); iterator.hasNext(); ) {
                String permission = iterator.next();
                boolean didAccept = currentToken.getPermissions().contains(permission); 
                sendPermissionEvent(permission, didAccept);
                iterator.remove();
            }
        }
    }

    /**
     * Only `user_friends` and `publish_actions` produce events. Other names get no event, although
     * the caller still removes them from the pending list.
     */
    private void sendPermissionEvent(String permission, final boolean didAccept) {
        switch (permission) {
            case USER_FRIENDS_PERMISSION:
                GameActivity.I.postAsyncEvent(new AsyncEvent(){

                    @Override
                    public void handleAsync() {
                        haxeOnEvent(EVENT_READ_FRIENDS_PERMISSION, didAccept ? "ACCEPT" : "DENY");                      
                    }

                });
                break;
            case PUBLISH_PERMISSION:
                GameActivity.I.postAsyncEvent(new AsyncEvent(){

                    @Override
                    public void handleAsync() {
                        haxeOnEvent(EVENT_PUBLISH_PERMISSON, didAccept ? "ACCEPT" : "DENY");                      
                    }

                });
                break;
            default:
                break;
        }
    }

    /**
     * The host activity must forward its results here. Otherwise the login and game-request
     * callbacks registered on this manager never fire.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null){
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * False when there is no token, when the token has expired, or when the permission has not
     * been granted.
     */
    private boolean hasPermission(String permission) {
        AccessToken currentToken = AccessToken.getCurrentAccessToken();

        return currentToken != null && !currentToken.isExpired() && currentToken.getPermissions().contains(permission);
    }

    /**
     * Returns false only when a valid token already holds every listed permission. It returns true
     * both when a login was started and when there is no valid token, in which case nothing is
     * asked for. Example: asking for [user_friends] while the granted set is {public_profile}
     * queues user_friends, starts a read-permission login and returns true.
     */
    private boolean requestNewPermissions(String[] permissions, PermissionType permissionType) {
        AccessToken currentToken = AccessToken.getCurrentAccessToken();
        //If the token is invalid, we will retry the request on new login.
        if (currentToken == null || currentToken.isExpired()){
            return true;
        }
        
        Set<String> acceptedPermissions = currentToken.getPermissions();
        List<String> newPermissions = new ArrayList<String>();
        
        for (String permission : permissions) {
            if (!acceptedPermissions.contains(permission)){
                newPermissions.add(permission);
            }
        }
        if (newPermissions.size() == 0){
            return false; //We have the permissions
        } else {
            pendingPermissions.addAll(newPermissions);
            switch (permissionType) {
                case READ:
                    LoginManager.getInstance().logInWithReadPermissions(GameActivity.getInstance(), newPermissions);
                    break;
                case PUBLISH:
                    LoginManager.getInstance().logInWithPublishPermissions(GameActivity.getInstance(), newPermissions);
                    break;
                case MANAGE:
                    LoginManager.getInstance().logInWithPublishPermissions(GameActivity.getInstance(), newPermissions);
                    break;
            }
            return true; //We've asked for the permissions
        }
    }

    public static void login(final String strPermissions) {
        GameActivity.I.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccessToken currentToken = AccessToken.getCurrentAccessToken();
                if (currentToken == null || currentToken.isExpired()){
                    // The string is split on commas without trimming, so "email,user_friends"
                    // gives two names, while "email, user_friends" yields " user_friends" with a
                    // leading space. A null string passes a null list.
                    List<String> permissions = strPermissions != null ? Arrays.asList(strPermissions.split(",")) :  null;
                    LoginManager.getInstance().logInWithReadPermissions(GameActivity.getInstance(), permissions);
                } else {
                    // Already logged in, so no login UI is shown. The snapshot is refreshed and
                    // OPENED is reported directly.
                    GameActivity.I.postAsyncEvent(new AsyncEvent() {

                        @Override
                        public void handleAsync() {
                            I.refreshAccessToken();
                            haxeOnEvent(EVENT_SESSION_STATE, "OPENED");
                        }

                    });
                }
            }
        });
    }

    public static void logout() {
        GameActivity.I.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               // Clears the SDK's current token. Clearing the snapshot as well means the next
               // successful login sends OPENED.
               LoginManager.getInstance().logOut();
               I.removeAccessToken();
            }
        });
    }

    public void removeAccessToken() {
        token = null;
    }
    
    public void refreshAccessToken() {
        token = AccessToken.getCurrentAccessToken();
    }
    
    /**
     * Returns null rather than an expired token string.
     */
    public static String getAccessToken() {
        AccessToken currentToken = AccessToken.getCurrentAccessToken();
        if (currentToken == null || currentToken.isExpired()){
            return null;
        } else {
            return currentToken.getToken();
        }
    }

    /**
     * Sends the `me/friends` data array to the native side as EVENT_INVITE_LIST. When the user is
     * not logged in, nothing is sent.
     */
    public static void getInvitableFriendList() {
        GameActivity.I.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccessToken currentToken = AccessToken.getCurrentAccessToken();
                if (currentToken == null || currentToken.isExpired()){
                    // not logged in
                } else {
                    // The logged-out case is ruled out above, so true here means a permission
                    // login really started. The replay calls this method again once the permission
                    // is held.
                    if (I.requestNewPermissions(new String[]{USER_FRIENDS_PERMISSION}, PermissionType.READ)){
                        //We've asked the read permission
                        I.setPendingAction(PendingAction.INVITABLE_FRIEND_LIST, null);
                    } else {
                        final Bundle params = new Bundle();
                        params.putString("fields", "id,name,birthday,picture");
                        new GraphRequest(AccessToken.getCurrentAccessToken(), "me/friends", params, HttpMethod.GET, 
                                         new GraphRequest.Callback() {
                                             @Override
                                             public void onCompleted(GraphResponse response) {
                                                String result = null;
                                                // Any failure, such as a null JSON body or a missing
                                                // "data" key, leaves `result` null, and the native
                                                // side then receives null.
                                                try {
                                                    JSONObject objResponse = response.getJSONObject();
                                                    JSONArray r = objResponse.getJSONArray("data");
                                                    result = r.toString();
                                                } catch (Exception e) {}
                                                final String jret = result;
                                                GameActivity.I.postAsyncEvent(new AsyncEvent() {
        
                                                    @Override
                                                    public void handleAsync() {
                                                        haxeOnEvent(EVENT_INVITE_LIST, jret); 
                                                    }
                                                });
                                             }
                                         } ).executeAsync();
                    }
                }
            }
        });
    }

    /**
     * Like `getInvitableFriendList`, but it asks for up to 250 entries with 128 by 128 pictures
     * and reports EVENT_INAPP_LIST. Only this one response's data array is sent; paging links in
     * it are not followed.
     */
    public static void getInAppFriendList() {
        GameActivity.I.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccessToken currentToken = AccessToken.getCurrentAccessToken();
                if (currentToken == null || currentToken.isExpired()){
                    // not logged in
                } else {
                    if (I.requestNewPermissions(new String[]{USER_FRIENDS_PERMISSION}, PermissionType.READ)){
                        //We've asked the read permission
                        I.setPendingAction(PendingAction.INAPP_FRIEND_LIST, null);
                    } else {
                        Bundle params = new Bundle();
                        final int pageLimit = 250;
                        params.putString("limit", String.valueOf(pageLimit));
                        // get name and profile picture with fixed width and height 
                        params.putString("fields", "name,picture.width(128).height(128)");
                        
                        new GraphRequest(AccessToken.getCurrentAccessToken(), "me/friends", params, HttpMethod.GET, 
                                new GraphRequest.Callback() {
                                    @Override
                                    public void onCompleted(GraphResponse response) {
                                        String result = null;
                                        try {
                                            JSONObject objResponse = response.getJSONObject();
                                            JSONArray r = objResponse.getJSONArray("data");
                                            result = r.toString();
                                        } catch (Exception e) {}
                                        final String jret = result;
                                        GameActivity.I.postAsyncEvent(new AsyncEvent() {
                
                                            @Override
                                            public void handleAsync() {
                                                haxeOnEvent(EVENT_INAPP_LIST, jret); 
                                            }
                                        });
                                    }
                                } ).executeAsync();
                    }
                }
            }
        });
    }

    /**
     * Shows a game-request dialog and reports "success", "cancel" or "error" as EVENT_APPREQUEST.
     * Unlike the other events, these callbacks call `haxeOnEvent` directly instead of going
     * through `postAsyncEvent`. A new callback is registered on the shared manager on every call.
     */
    public static void sendApplicationRequest(final String to,final String title,final String message) {
        GameActivity.I.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameRequestDialog requestDialog = new GameRequestDialog(GameActivity.getInstance());
                requestDialog.registerCallback(I.getCallbackManager(),    
                                               new FacebookCallback<GameRequestDialog.Result>() {

                                                   public void onSuccess(GameRequestDialog.Result result) {
                                                       haxeOnEvent(EVENT_APPREQUEST, "success");
                                                   }
                    
                                                   public void onCancel() {
                                                       haxeOnEvent(EVENT_APPREQUEST, "cancel"); 
                                                   }
                    
                                                   public void onError(FacebookException error) {
                                                       haxeOnEvent(EVENT_APPREQUEST, "error"); 
                                                   }
                    
                                               });

                GameRequestContent.Builder builder = new GameRequestContent.Builder();
                builder.setTitle(title).setMessage(message);

                // With a null or empty `to`, no recipient is set on the content.
                if (to != null && !to.equals("")) {
                    builder.setTo(to);
                }
                GameRequestContent gameRequestContent = builder.build();
                // If the dialog cannot show this content, nothing is displayed and no event is
                // sent.
                if(requestDialog.canShow(gameRequestContent)){
                    requestDialog.show(gameRequestContent);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread. It asks only when a valid token exists and `publish_actions` is
     * missing.
     */
    public static void checkPublishPermission() {
        AccessToken currentToken = AccessToken.getCurrentAccessToken();
        
        if (currentToken != null && !currentToken.isExpired() && !I.hasPermission(PUBLISH_PERMISSION)) {
            I.requestNewPermissions(new String[]{PUBLISH_PERMISSION}, PermissionType.PUBLISH);
        }
    }

    //Posts Feed messages with a link
    public static void performPublish(String messageURL, String key) {
        // An empty or null URL or key makes the call do nothing, with no event.
        if (messageURL == null || messageURL.equals("") || 
            key == null || key.equals("")){
            return;
        }
        AccessToken currentToken = AccessToken.getCurrentAccessToken();
        if (currentToken != null && !currentToken.isExpired()) {
            if (I.hasPermission(PUBLISH_PERMISSION)) {
                postStatusUpdate(messageURL, key);
            } else {
                // The arguments are saved so `handlePendingAction` can post once the login grants
                // the permission. The login result arrives later, so setting the pending action
                // after starting the request is still in time.
                Bundle bundle = new Bundle();
                bundle.putString("key", key);
                bundle.putString("messageURL", messageURL);
                checkPublishPermission();
                I.setPendingAction(PendingAction.POST_STATUS_UPDATE, bundle);
            }
        } else {
            //Not logged in
        }
    }

    /**
     * The pending state is cleared before dispatch. A replayed call that has to ask again can then
     * record a new pending action without it being wiped afterwards.
     */
    private void handlePendingAction() {
        PendingAction previouslyPendingAction = pendingAction;
        Bundle previouslyPendingActionBundle = pendingActionBundle;

        setPendingAction(PendingAction.NONE, null);
        switch (previouslyPendingAction) {
            case NONE:
                break;
            case POST_STATUS_UPDATE: {
                // The bundle is never null for this action, because every place that sets
                // POST_STATUS_UPDATE passes one. A declined permission drops the post.
                String messageURL = previouslyPendingActionBundle.getString("messageURL");
                String key = previouslyPendingActionBundle.getString("key");
                if (hasPermission(PUBLISH_PERMISSION)) {
                    postStatusUpdate(messageURL, key);
                }
                break;
            }
            case INVITABLE_FRIEND_LIST:
                // The replay goes back through the static method, which reruns on the UI thread
                // and now finds the permission, so it issues the Graph request.
                if (hasPermission(USER_FRIENDS_PERMISSION)) {
                    getInvitableFriendList();
                }
                break;
            case INAPP_FRIEND_LIST:
                if (hasPermission(USER_FRIENDS_PERMISSION)) {
                    getInAppFriendList();
                }
                break;
        }
    }

    private void setPendingAction(PendingAction pendingAction, Bundle pendingActionBundle) {
        this.pendingAction = pendingAction;
        this.pendingActionBundle = pendingActionBundle;
    }

    /**
     * Posts `messageURL` as a link to `me/feed` and reports the key on success. Without the
     * permission it asks for it and defers. When the user is not logged in at all,
     * `requestNewPermissions` asks nothing but the post still becomes pending, and it is replayed
     * after the next successful login.
     */
    public static void postStatusUpdate(final String messageURL, final String key) {
        GameActivity.I.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!I.hasPermission(PUBLISH_PERMISSION)) {
                    I.requestNewPermissions(new String[]{PUBLISH_PERMISSION}, PermissionType.PUBLISH);
                    Bundle bundle = new Bundle();
                    bundle.putString("messageURL", messageURL);
                    bundle.putString("key", key);
                    I.setPendingAction(PendingAction.POST_STATUS_UPDATE, bundle);
                    return;
                }

                AccessToken currentToken = AccessToken.getCurrentAccessToken();
                if (currentToken == null || currentToken.isExpired()){
                    //Not logged in
                } else {
                   
                    Bundle postParams = new Bundle();
                    postParams.putString("link", messageURL);

                    GraphRequest.Callback callback= new GraphRequest.Callback() { 
                        public void onCompleted(GraphResponse response) { 
                            // Only success is forwarded. A request error produces no event.
                            showPublishResult(key, response.getError());
                        } 
                    }; 

                    GraphRequest request = new GraphRequest(currentToken, "me/feed", postParams, 
                                                       HttpMethod.POST, callback); 
                    request.executeAsync();
                }
            }
        });
    }

    /**
     * Posts EVENT_PUBLISHSUCCESS with the caller's key when `error` is null. Otherwise it does
     * nothing.
     */
    private static void showPublishResult(final String key, FacebookRequestError error) {
        if (error == null) {
            GameActivity.I.postAsyncEvent(new AsyncEvent() {
                @Override
                public void handleAsync() {
                    haxeOnEvent(EVENT_PUBLISHSUCCESS, key);
                }
            });
        }
    }

    /**
     * Implemented in native code. Every result in this class reaches the native side through this
     * one entry point.
     */
    public static native void haxeOnEvent(int type, String args);

    public static void createLikeButton(int id, int zindex, String Url) {
        
    }
    
    public static void removeLikeButton() {
        
    }
    /**
     * A null `AppLinkData` from the SDK reaches the handler as a null Uri.
     */
    public void fetchDeferredAppLinkData(Context applicationContext, final ApplinkDataCompletionHandler handler) {
        AppLinkData.fetchDeferredAppLinkData(applicationContext, new AppLinkData.CompletionHandler() {

            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                Uri uri = appLinkData != null ? appLinkData.getTargetUri() : null;
                handler.onDeferredAppLinkDataFetched(uri);
            }});
    }

    /**
     * Base handler whose callback does nothing. Callers subclass it and override
     * `onDeferredAppLinkDataFetched`.
     */
    static class ApplinkDataCompletionHandler {
        void onDeferredAppLinkDataFetched(Uri uri) {
        }
    }

    public void onStop() {

    }

    public void onSaveInstanceState(Bundle outState) {

    }

    public void onStart() {
    }

    /**
     * `eventData` must be a JSON object. Each value is stored as its string form, so {"level":3}
     * logs the parameter level="3". A null name or null data skips logging. Parse errors are
     * printed and the event is not logged.
     */
    public static void logEvent(String eventName, String eventData) {
        if (eventName != null && eventData != null) {
            try {
                if (logger == null) {
                    logger = AppEventsLogger.newLogger(GameActivity.I.getApplicationContext());
                }

                JSONObject object = new JSONObject(eventData);
                Iterator<String> keys = object.keys();
                Bundle params = new Bundle();
                while (keys.hasNext()) {
                    String key = keys.next();
                    params.putString(key, object.getString(key));
                }

                logger.logEvent(eventName, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
