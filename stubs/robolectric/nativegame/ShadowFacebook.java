/*
 * Part of the native game library's stand-in (see ShadowGameActivity): takes Facebook.haxeOnEvent.
 */
package nativegame;

import com.dorrovan.digiplay.Facebook;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Facebook.class, isInAndroidSdk = false)
public class ShadowFacebook {
    @Implementation
    protected static void haxeOnEvent(int type, String args) {
        ShadowGameActivity.record("haxeOnEvent", type, args);
    }
}
