/*
 * Tests the activity shell around the game: startup and per-frame call order, touch queueing,
 * pause and resume, the soft keyboard, the back button, storage and device queries, outside
 * intents, the loading dialog, crash reports and the install referrer. Most checks read
 * ShadowGameActivity.calls, the ordered list of game calls. Many draw a frame first, because input
 * and callbacks wait for the renderer's next onDrawFrame.
 */
package com.dorrovan.digiplay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import nativegame.ShadowGameActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public class ShellTest extends GameHarness {
    @Test
    public void launchDrivesTheGameEveryFrame() {
        // Start.launch is expected to create the app's own GameApplication.
        assertTrue(activity.getApplication() instanceof GameApplication);
        frame();
        // Launch alone gives init, resize and the queued resume. The first frame adds the poll, in
        // this order.
        assertEquals(Arrays.asList("haxeOnInit(true)", "haxeOnResize(480, 800)", "haxeOnResume()", "haxeOnPoll(false)"), ShadowGameActivity.calls);
        // A second surface creation stands for a new EGL context, and the game is told this is not
        // the first init.
        activity.gameView.renderer.onSurfaceCreated(gl, null);
        assertEquals("haxeOnInit(false)", received("haxeOnInit").get(1));
    }

    @Test
    public void touchesReachTheGameOnTheNextFrame() {
        // The view only queues touches; none reach the game until a frame processes the queue.
        Start.touch(activity.gameView, MotionEvent.ACTION_DOWN, 10, 20);
        Start.touch(activity.gameView, MotionEvent.ACTION_MOVE, 30, 40);
        Start.touch(activity.gameView, MotionEvent.ACTION_UP, 50, 60);
        assertTrue(received("haxeOnPointer").isEmpty());
        frame();
        assertEquals(Arrays.asList("haxeOnPointerDown(10.0, 20.0)", "haxeOnPointerMove(30.0, 40.0)", "haxeOnPointerUp(50.0, 60.0)"), received("haxeOnPointer"));

        ShadowGameActivity.calls.clear();
        // Pointer index 1 in the action marks the second finger as the one that changes, so its
        // coordinates are reported, not the first finger's.
        activity.gameView.dispatchTouchEvent(secondFinger(MotionEvent.ACTION_POINTER_DOWN));
        activity.gameView.dispatchTouchEvent(secondFinger(MotionEvent.ACTION_POINTER_UP));
        frame();
        assertEquals(Arrays.asList("haxeOnPointerDown(300.0, 400.0)", "haxeOnPointerUp(300.0, 400.0)"), received("haxeOnPointer"));
    }

    /** The second finger, at (300, 400), goes down or up while the first stays at (10, 20). */
    static MotionEvent secondFinger(int action) {
        // The second pointer gets id 1. After the coords, obtain takes meta state, button state, x
        // and y precision of 1, device id, edge flags, source and flags.
        MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        properties[1].id = 1;
        coords[0].x = 10;
        coords[0].y = 20;
        coords[1].x = 300;
        coords[1].y = 400;
        // The pointer index is shifted into the action bits, next to the action itself.
        return MotionEvent.obtain(0, 0, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesPastAFullQueueAreDroppedAndTheRestKept() {
        // Of the QUEUESIZE moves sent, QUEUESIZE - 1 reach the game, starting with the first. The
        // queue keeps the earliest touches and drops the overflow, and four frames let it drain.
        for (int i = 0; i < TouchInput.QUEUESIZE; i++) {
            Start.touch(activity.gameView, MotionEvent.ACTION_MOVE, i, 0);
        }
        for (int i = 0; i < 4; i++) frame();
        assertEquals(TouchInput.QUEUESIZE - 1, received("haxeOnPointerMove").size());
        assertEquals("haxeOnPointerMove(0.0, 0.0)", received("haxeOnPointerMove").get(0));
    }

    @Test
    public void pauseRunsEventsAtOnceAndResumeKeepsTheContext() {
        // Pausing runs haxeOnPause at once, without a frame. It follows the resume still queued
        // from launch, and no poll appears.
        controller.pause();
        assertTrue(activity.paused && Sound.paused);
        assertEquals(Arrays.asList("haxeOnInit(true)", "haxeOnResize(480, 800)", "haxeOnResume()", "haxeOnPause()"), ShadowGameActivity.calls);
        // While paused, key events also reach the game at once.
        activity.postKeyEvent(5);
        assertEquals("haxeOnKeyboard(1, 5)", received("haxeOnKeyboard").get(0));
        controller.resume();
        assertFalse(activity.paused || Sound.paused);
        // Right after resume the context is not marked as preserved. The first frame marks it and
        // also runs the queued haxeOnResume.
        assertFalse(GameActivity.hasPreserveContext());
        frame();
        assertEquals(2, received("haxeOnResume").size());
        assertTrue(GameActivity.hasPreserveContext());
        controller.pause().resume();
        // A new surface after the pause clears the flag, so the frame after it leaves
        // hasPreserveContext false.
        activity.gameView.renderer.onSurfaceCreated(gl, null);
        frame();
        assertFalse(GameActivity.hasPreserveContext());
    }

    @Test
    public void softKeyboardSendsKeysAndText() {
        // Each typed character reaches the game as a key code, 104 and 105 for h and i, then the
        // whole text follows.
        activity.inputText.append("hi");
        frame();
        assertEquals(Arrays.asList("haxeOnKeyboard(1, 104)", "haxeOnKeyboard(1, 105)", "haxeOnKeyboardTextChange(hi)"), received("haxeOnKeyboard"));
        ShadowGameActivity.calls.clear();
        // Delete arrives as 8, followed by the shortened text. Editor action 6 is IME_ACTION_DONE
        // and arrives as -66.
        activity.inputText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        activity.inputText.onEditorAction(6);
        frame();
        assertEquals(Arrays.asList("haxeOnKeyboard(1, 8)", "haxeOnKeyboardTextChange(h)", "haxeOnKeyboard(1, -66)"), received("haxeOnKeyboard"));

        // Setting text puts the cursor at its end and shows the keyboard.
        GameActivity.setKeyboardWithText(true, "hello");
        assertEquals("hello", activity.inputText.getText().toString());
        assertEquals(5, activity.inputText.getSelectionStart());
        assertTrue(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        assertTrue(((GameApplication) activity.getApplication()).keyboardVisible);
        GameActivity.setCursorLocation(2);
        assertEquals(2, activity.inputText.getSelectionStart());
        // A position past the end is clamped to the text length, 5.
        GameActivity.setCursorLocation(9);
        assertEquals(5, activity.inputText.getSelectionStart());
    }

    @Test
    public void backButtonGoesToTheGameOnlyWhenCaught() {
        // While the button is caught, back goes to the game and the activity stays. Once released,
        // back finishes the activity as usual.
        GameActivity.catchBackButton(true);
        activity.onBackPressed();
        frame();
        assertEquals(1, received("haxeOnBackPressed").size());
        assertFalse(activity.isFinishing());
        GameActivity.catchBackButton(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storageAndDeviceFacts() {
        // A missing key reads as an empty string.
        assertEquals("", GameActivity.loadStorage("missing"));
        // getDeviceId_2 is expected to return the value stored under storedDeviceKey.
        GameActivity.saveStorage("storedDeviceKey", "dev-1");
        assertEquals("dev-1", GameActivity.getDeviceId_2());
        GameActivity.clearStorage("storedDeviceKey");
        assertEquals("", GameActivity.loadStorage("storedDeviceKey"));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // Connected Wi-Fi gives 2, a mobile network still connecting gives 1, and no active
        // network gives 0.
        assertEquals(2, GameActivity.getInternetConnectionState());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING));
        assertEquals(1, GameActivity.getInternetConnectionState());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, GameActivity.getInternetConnectionState());

        // Index 0 asks for the horizontal DPI; special dir 1 is the files dir, and an unknown
        // index gives an empty string.
        assertEquals(activity.getResources().getDisplayMetrics().xdpi, GameActivity.getDPI(0), 0.01);
        assertEquals(activity.getFilesDir().getAbsolutePath(), GameActivity.getSpecialDir(1));
        assertEquals("", GameActivity.getSpecialDir(7));
        assertTrue(GameActivity.getTotalRAM() > 0);
        assertEquals("en", GameActivity.getDefaultLanguage());
        // The test configuration fixes these: the en locale, the defaultApi flavor and version 35.
        assertEquals("defaultApi", GameActivity.getFlavor());
        assertEquals(35, activity.getVersion());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1d");
        assertEquals("a1d", GameActivity.getSecureAndroidId());
        // The installer, the MAC address and the vibration length are read back from what the
        // shadows were given.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        assertEquals("com.android.vending", GameActivity.getInstallerId());
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("02:00:00:aa:bb:cc");
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertEquals("02:00:00:aa:bb:cc", GameActivity.getMacAddress());
        GameActivity.vibrate(40);
        assertEquals(40, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void outsideAppsAreStartedForRealRequestsOnly() {
        // An empty URL or empty text starts nothing.
        GameActivity.openURL("");
        GameActivity.share("");
        assertNull(shadowOf(activity).getNextStartedActivity());
        GameActivity.openURL("https://example.com/a");
        assertEquals("https://example.com/a", shadowOf(activity).getNextStartedActivity().getDataString());
        GameActivity.share("hi");
        assertEquals("hi", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        GameActivity.openMusicPlayer();
        assertEquals(MediaStore.INTENT_ACTION_MUSIC_PLAYER, shadowOf(activity).getNextStartedActivity().getAction());
        // restartApp finishes this activity and starts GameActivity again.
        activity.restartApp();
        assertTrue(activity.isFinishing());
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quitGameFinishes() {
        GameActivity.quitGame();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadingScreenShowsAndHides() {
        GameActivity.setLoadingScreen(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Loading", ((TextView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
        // A second call while the dialog shows keeps the same dialog and does not stack another.
        GameActivity.setLoadingScreen(true);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        GameActivity.setLoadingScreen(false);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void crashReportIsThrownOnceUnlessNotFatal() throws Throwable {
        // The once-only flag is static, so it is reset for this test.
        GameActivity.crashAlreadyCaught = false;
        // A message marked [NF] is not fatal and returns without throwing.
        GameActivity.throwException("warn [NF]", "a.b.C.run|C.hx|42");
        try {
            // Each stack line reads class.method|file|line. The test expects a line with fewer
            // than three parts to be skipped, a name without a dot to serve as both class and
            // method, and an unparsable line number to become 0.
            GameActivity.throwException("Boom", "a.b.C.run|C.hx|42\nshort|x\nNoDot|D.hx|zz");
            fail("not thrown");
        } catch (Throwable t) {
            assertEquals("Boom", t.getMessage());
            assertEquals(Arrays.asList(new StackTraceElement("a.b.C", "run", "C.hx", 42), new StackTraceElement("NoDot", "NoDot", "D.hx", 0)),
                    Arrays.asList(t.getStackTrace()));
        }
        // Throwing the crash report also pauses the activity.
        assertTrue(activity.paused);
        // Once a crash has been thrown, later ones return without throwing.
        GameActivity.throwException("Again", "");
    }

    @Test
    public void installReferrerIsDecodedAndStored() {
        // The referrer extra arrives URL-encoded. Idling the main looper delivers the broadcast,
        // and the stored install source is the decoded text.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dads%26x%3D1"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("utm_source=ads&x=1", GameActivity.getInstallSource());
    }
}
