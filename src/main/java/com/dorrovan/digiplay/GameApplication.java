/*
 * Application subclass that gets the input method manager and initialises `DigiplayAnalytics` at
 * startup. It shows and hides the soft keyboard by toggling it, and uses the `keyboardVisible`
 * flag so a toggle happens only when the flag says the state must change.
 */
package com.dorrovan.digiplay;

import android.app.Application;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class GameApplication extends Application {
    
    private InputMethodManager imm;
    
    boolean keyboardVisible = false;
    
    @Override
    public void onCreate() {
        super.onCreate();

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        DigiplayAnalytics.init();
    }
    
    public void showKeyboard() {
        if (keyboardVisible == false) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            keyboardVisible = true;
        }
    }
    
    public void hideKeyboard() {
        if (keyboardVisible == true) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            keyboardVisible = false;
        }
    }
    
    /**
     * Changes only the flag, with no call to the input manager, so later show and hide calls
     * decide based on this value.
     */
    public void setKeyboard(final boolean visible) {
        keyboardVisible = visible;
    }
}
