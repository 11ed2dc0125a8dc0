/*
 * A one-line text screen that sends what the user typed to the game. onCreate makes an EditText
 * the whole content, focuses it and asks GameApplication to show the keyboard. The editor listener
 * queues the text for the game's thread and finishes the screen. onDestroy hides the keyboard
 * again.
 */
package com.dorrovan.digiplay;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Text-entry screen started for request 991 by setKeyboardActivity and toggleKeyboard. Done or
 * Enter sends the text to the game through haxeOnKeyboardInput and closes the screen.
 */
public class DigiplayInputActivity extends Activity {
    /**
     * Package-private, so tests can set its text and fire editor actions directly.
     */
    EditText inputText;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputText = new EditText(this);
        inputText.setMaxLines(1);
        inputText.setInputType(InputType.TYPE_CLASS_TEXT);
        // With NO_EXTRACT_UI the keyboard in landscape edits this field itself, not a full-screen
        // copy of it.
        inputText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Soft keyboards report IME_ACTION_DONE; a hardware Enter arrives with a KeyEvent.
                // event is null for plain IME actions, hence the null check.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // The text is read now, on the UI thread, so the queued event carries it as it
                    // was when the user confirmed.
                    final String text = v.getText().toString();
                    GameActivity.I.postAsyncEvent(new AsyncEvent() {
                        public void handleAsync() {
                            GameActivity.haxeOnKeyboardInput(text);
                        }
                    });
                    // Finishing only closes the screen; the text is already queued for the game.
                    finish();
                    // Returning true consumes the action so no default handling follows it.
                    return true;
                }
                // Other actions, such as Next, fall through to the default handling.
                return false;
            }
        });
        setContentView(inputText);
        // Focus first, so the keyboard shown next types into this field.
        inputText.requestFocus();
        ((GameApplication) getApplication()).showKeyboard();
    }

    /**
     * Hiding here covers every way the screen closes, including Back, not only confirmation.
     */
    protected void onDestroy() {
        ((GameApplication) getApplication()).hideKeyboard();
        super.onDestroy();
    }
}
