/*
 * Robolectric tests for the GameActivity entry points that reach the keyboard screen, the WebView
 * overlay, AES encryption and Firebase event logging. Each test starts from the game GameHarness
 * launched. It checks what Android recorded, such as started activities, views and keyboard state,
 * or the calls the game received. Where the work is queued for the game thread, it calls frame()
 * first.
 */
package com.dorrovan.digiplay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.Base64;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class ExtrasTest extends GameHarness {
    @Test
    public void keyboardActivitySendsTheEnteredText() {
        // With the keyboard activity on, the call starts DigiplayInputActivity for request 991.
        // Robolectric only records the start, so the test builds that activity from the recorded
        // intent itself.
        GameActivity.setKeyboardActivity(true);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(991, started.requestCode);
        ActivityController<DigiplayInputActivity> input = Robolectric.buildActivity(DigiplayInputActivity.class, started.intent).setup();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        input.get().inputText.setText("hello");
        // DONE reaches the editor listener, but the text is only queued, so frame() must run
        // before haxeOnKeyboardInput appears.
        input.get().inputText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(input.get().isFinishing());
        frame();
        assertEquals("haxeOnKeyboardInput(hello)", received("haxeOnKeyboardInput").get(0));
        // Destroying the input screen is what hides the keyboard again.
        input.destroy();
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // With the keyboard activity off, toggleKeyboard is expected to alternate: the first call
        // starts request 991 and the second starts nothing.
        GameActivity.setKeyboardActivity(false);
        GameActivity.toggleKeyboard();
        assertEquals(991, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        GameActivity.toggleKeyboard();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void webViewShowsOverTheGameAndCloses() {
        int views = activity.rootContainer.getChildCount();
        GameActivity.webviewLoadURL("https://example.com/news");
        // The WebView is added after the existing children, so it sits at the old child count. No
        // looper idle is needed because runOnUiThread runs the work at once when called on the UI
        // thread, as the test is.
        WebView web = (WebView) activity.rootContainer.getChildAt(views);
        assertEquals("https://example.com/news", shadowOf(web).getLastLoadedUrl());
        GameActivity.webviewLoadLocal("page.html");
        assertEquals("file:///android_asset/page.html", shadowOf(web).getLastLoadedUrl());
        // Loading a second page reuses the one view and adds no other.
        assertEquals(views + 1, activity.rootContainer.getChildCount());
        GameActivity.webviewClose();
        assertEquals(views, activity.rootContainer.getChildCount());
    }

    @Test
    public void encryptionDecryptsWithTheSameKey() throws Exception {
        // 16 UTF-8 bytes, a valid AES-128 key length.
        String key = "0123456789abcdef";
        String sealed = GameActivity.doEncryptedAES("chips=500", key);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        // Decrypting with a separate cipher and the same key shows the result is plain
        // AES/ECB/PKCS5 in Base64.
        assertEquals("chips=500", new String(cipher.doFinal(Base64.decode(sealed, Base64.DEFAULT)), StandardCharsets.UTF_8));
        // 100 bytes pad to 112 bytes of cipher text, which is 152 Base64 characters. That is past
        // the 76 at which default Base64 breaks lines, so this checks NO_WRAP.
        assertFalse(GameActivity.doEncryptedAES("x".repeat(100), key).contains("\n"));
        // The 9-byte key is no AES key length, so init throws and null is returned.
        assertNull(GameActivity.doEncryptedAES("chips=500", "short key"));
    }

    @Test
    public void firebaseEventsAreLoggedWithStringValues() {
        // The events list is static and shared between tests, so it is cleared first.
        FirebaseAnalytics.events.clear();
        GameActivity.logFirebaseEvent("");
        // An empty string and truncated JSON are both expected to log nothing and not throw.
        GameActivity.logFirebaseEvent("[{\"e\":\"win\"");
        assertTrue(FirebaseAnalytics.events.isEmpty());
        // The number in d comes out as the string "500" in the Bundle, and an empty d gives an
        // empty Bundle.
        GameActivity.logFirebaseEvent("[{\"e\":\"win\",\"d\":{\"chips\":500}},{\"e\":\"lose\",\"d\":{}}]");
        assertEquals("win", FirebaseAnalytics.events.get(0).getKey());
        assertEquals("500", FirebaseAnalytics.events.get(0).getValue().getString("chips"));
        assertEquals("lose", FirebaseAnalytics.events.get(1).getKey());
        assertTrue(FirebaseAnalytics.events.get(1).getValue().isEmpty());
    }
}
