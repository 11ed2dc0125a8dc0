/*
 * Stand-in for the native game library, which is compiled elsewhere and not in this repo. As a
 * Robolectric shadow it takes every native callback of GameActivity (and, through ShadowFacebook,
 * Facebook.haxeOnEvent) and keeps each call, in order and with its arguments, as text such as
 * "haxeOnResize(480, 800)", for tests and the start to read.
 */
package nativegame;

import com.dorrovan.digiplay.GameActivity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(value = GameActivity.class, isInAndroidSdk = false)
public class ShadowGameActivity extends ShadowActivity {
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i == 0 ? "" : ", ").append(args[i]);
        }
        calls.add(call.append(')').toString());
    }

    static String text(byte[] bytes, int length) {
        return bytes == null ? null : new String(bytes, 0, length, StandardCharsets.UTF_8);
    }

    @Implementation
    protected static void haxeOnKeyboard(int action, int code) {
        record("haxeOnKeyboard", action, code);
    }

    @Implementation
    protected static void haxeOnKeyboardTextChange(String text) {
        record("haxeOnKeyboardTextChange", text);
    }

    @Implementation
    protected static void haxeOnHttpResponse(long handle, byte[] response) {
        record("haxeOnHttpResponse", handle, text(response, response == null ? 0 : response.length));
    }

    @Implementation
    protected static void haxeOnTCPSocketEvent(long handle, int type, byte[] arg1, int arg2) {
        record("haxeOnTCPSocketEvent", handle, type, text(arg1, arg2), arg2);
    }

    @Implementation
    protected static void haxeOnIAP(int event, boolean error, String data) {
        record("haxeOnIAP", event, error, data);
    }

    @Implementation
    protected static void haxeOnInit(boolean firstInit) {
        record("haxeOnInit", firstInit);
    }

    @Implementation
    protected static void haxeOnBackPressed() {
        record("haxeOnBackPressed");
    }

    @Implementation
    protected static void haxeOnPoll(boolean stop) {
        record("haxeOnPoll", stop);
    }

    @Implementation
    protected static void haxeOnPointerMove(float x, float y) {
        record("haxeOnPointerMove", x, y);
    }

    @Implementation
    protected static void haxeOnPointerDown(float x, float y) {
        record("haxeOnPointerDown", x, y);
    }

    @Implementation
    protected static void haxeOnPointerUp(float x, float y) {
        record("haxeOnPointerUp", x, y);
    }

    @Implementation
    protected static void haxeOnResize(int width, int height) {
        record("haxeOnResize", width, height);
    }

    @Implementation
    protected static void haxeOnResume() {
        record("haxeOnResume");
    }

    @Implementation
    protected static void haxeOnPause() {
        record("haxeOnPause");
    }

    @Implementation
    protected static void haxeOnKeyboardInput(String s) {
        record("haxeOnKeyboardInput", s);
    }

    @Implementation
    protected static void haxeCompleteTexture(int id, int textureId, int width, int height, int surfaceWidth, int surfaceHeight) {
        record("haxeCompleteTexture", id, textureId, width, height, surfaceWidth, surfaceHeight);
    }
}
