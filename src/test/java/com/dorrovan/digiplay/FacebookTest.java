/*
 * Robolectric tests for the Facebook bridge: login, friend lists, app requests, publishing, app
 * events and deferred app links. Each test calls the bridge as the game would and answers any
 * activity it starts through answer(). It then compares the ordered haxeOnEvent calls the game
 * received. The first argument groups the events; for example, 0 carries session states such as
 * OPENED.
 */
package com.dorrovan.digiplay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class FacebookTest extends GameHarness {
    /**
     * The list served for me/friends; the friend-list events are expected to carry this JSON array
     * unchanged.
     */
    static final String FRIENDS = "[{\"id\":\"1\",\"name\":\"Ann\"}]";

    @Before
    public void loggedOut() throws Exception {
        // The token and declined permissions are static, so every test starts logged out with
        // nothing declined.
        AccessToken.setCurrentAccessToken(null);
        LoginManager.declinedPermissions.clear();
        GraphRequest.graph.put("me/friends", new JSONObject("{\"data\":" + FRIENDS + "}"));
    }

    static void logIn(String... permissions) {
        // The token stays valid for a minute from now, long enough for any test.
        AccessToken.setCurrentAccessToken(new AccessToken("tok", Arrays.asList(permissions), new Date(System.currentTimeMillis() + 60000)));
    }

    /** Answers the activity Facebook started for a result, as the host hands the result back. */
    void answer(int resultCode) throws InterruptedException {
        // Takes the request code of the start Facebook recorded, so the result goes back to the
        // same handler.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Passes no data intent; only the request code and result code are handed back.
        activity.onActivityResult(started.requestCode, resultCode, null);
        // settle lets the GL and UI threads finish what the result set off, then draws a frame so
        // queued events reach the game.
        settle();
    }

    @Test
    public void loginOpensTheSessionOnlyWhenSignedIn() throws Exception {
        assertNull(Facebook.getAccessToken());
        // A canceled login reports CLOSED_LOGIN_FAILED; the second login, answered OK, reports
        // OPENED.
        Facebook.login("public_profile,user_friends");
        answer(Activity.RESULT_CANCELED);
        Facebook.login("public_profile,user_friends");
        answer(Activity.RESULT_OK);
        assertEquals(Arrays.asList("haxeOnEvent(0, CLOSED_LOGIN_FAILED)", "haxeOnEvent(0, OPENED)"), received("haxeOnEvent"));
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("user_friends"));
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), Facebook.getAccessToken());
        // Already logged in, login starts no activity, and a frame later OPENED is reported again,
        // so it appears twice.
        Facebook.login("public_profile");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        frame();
        assertEquals(2, received("haxeOnEvent(0, OPENED)").size());
        Facebook.logout();
        assertNull(Facebook.getAccessToken());
    }

    @Test
    public void friendListsAskForThePermissionFirst() throws Exception {
        // Logged out, the invitable list starts nothing and reports nothing.
        Facebook.getInvitableFriendList();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        logIn("public_profile", "user_friends");
        // With user_friends granted, the in-app list comes back under 5 after a frame.
        Facebook.getInAppFriendList();
        frame();
        logIn("public_profile");
        // Without the permission, a permission request starts first. Accepting it gives OPENED,
        // then ACCEPT under 7, then the invitable list under 1.
        Facebook.getInvitableFriendList();
        answer(Activity.RESULT_OK);
        logIn("public_profile");
        // If the permission is declined, 7 reports DENY and no list follows.
        LoginManager.declinedPermissions.add("user_friends");
        Facebook.getInAppFriendList();
        answer(Activity.RESULT_OK);
        assertEquals(Arrays.asList("haxeOnEvent(5, " + FRIENDS + ")", "haxeOnEvent(0, OPENED)", "haxeOnEvent(7, ACCEPT)",
                "haxeOnEvent(1, " + FRIENDS + ")", "haxeOnEvent(7, DENY)"), received("haxeOnEvent"));
    }

    @Test
    public void appRequestIsSentOrCanceled() throws Exception {
        logIn("public_profile");
        // With a recipient id and an OK answer the request reports success. An empty id with a
        // canceled dialog reports cancel.
        Facebook.sendApplicationRequest("42", "Play", "Join me");
        answer(Activity.RESULT_OK);
        Facebook.sendApplicationRequest("", "Play", "Join me");
        answer(Activity.RESULT_CANCELED);
        assertEquals(Arrays.asList("haxeOnEvent(2, success)", "haxeOnEvent(2, cancel)"), received("haxeOnEvent"));
    }

    @Test
    public void publishAsksForThePermissionThenPosts() throws Exception {
        logIn("public_profile", "publish_actions");
        // An empty URL posts nothing; the URL with publish_actions granted posts at once and
        // reports its key under 4.
        Facebook.performPublish("", "k0");
        Facebook.performPublish("https://example.com/win", "k1");
        settle();
        logIn("public_profile");
        // Without publish_actions a permission request starts first. Granting it gives OPENED,
        // ACCEPT under 3, then the post of k2.
        Facebook.performPublish("https://example.com/win", "k2");
        answer(Activity.RESULT_OK);
        logIn("public_profile");
        LoginManager.declinedPermissions.add("publish_actions");
        // When the permission is declined, 3 reports DENY and there is no post. After that no
        // other activity is waiting to start.
        Facebook.performPublish("https://example.com/win", "k3");
        answer(Activity.RESULT_OK);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Arrays.asList("haxeOnEvent(4, k1)", "haxeOnEvent(0, OPENED)", "haxeOnEvent(3, ACCEPT)", "haxeOnEvent(4, k2)",
                "haxeOnEvent(3, DENY)"), received("haxeOnEvent"));
    }

    @Test
    public void appEventsAreLoggedWithStringValues() {
        AppEventsLogger.events.clear();
        // Truncated JSON parameters log nothing; the valid call logs one event, with its number
        // stored as the string "3".
        Facebook.logEvent("level_up", "{\"level\":");
        Facebook.logEvent("level_up", "{\"level\":3}");
        assertEquals(1, AppEventsLogger.events.size());
        assertEquals("3", AppEventsLogger.events.get(0).getValue().getString("level"));
    }

    @Test
    public void deferredAppLinkBecomesTheReferrer() {
        // The deferred link is static, so finally clears it even if launch throws; a fresh launch
        // is expected to store it as the install source.
        AppLinkData.deferredTargetUri = Uri.parse("poker://invite?from=ann");
        try {
            Start.launch(gl);
        } finally {
            AppLinkData.deferredTargetUri = null;
        }
        assertEquals("poker://invite?from=ann", GameActivity.getInstallSource());
    }
}
