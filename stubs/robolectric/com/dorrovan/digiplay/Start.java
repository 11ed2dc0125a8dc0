/*
 * The start: launches the real GameApplication and GameActivity under Robolectric, does the
 * host's part (the stand-in GL and a 480x800 surface for the renderer, a few frames, one touch)
 * and prints what the game stand-in received. The README's start command runs it.
 */
package com.dorrovan.digiplay;

import android.os.SystemClock;
import android.view.MotionEvent;

import host.StandInGL;
import nativegame.ShadowGameActivity;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Launches GameActivity and gives its renderer the GL and the surface. */
    static ActivityController<GameActivity> launch(GL10 gl) {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameView view = controller.get().gameView;
        view.renderer.onSurfaceCreated(gl, null);
        view.renderer.onSurfaceChanged(gl, 480, 800);
        return controller;
    }

    static void touch(GameView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void start() {
        GL10 gl = StandInGL.create("GL_OES_texture_npot");
        GameView view = launch(gl).get().gameView;
        view.renderer.onDrawFrame(gl);
        touch(view, MotionEvent.ACTION_DOWN, 100, 200);
        touch(view, MotionEvent.ACTION_UP, 100, 200);
        view.renderer.onDrawFrame(gl);
        view.renderer.onDrawFrame(gl);
        System.out.println("The game received:");
        for (String call : ShadowGameActivity.calls) {
            System.out.println("  " + call);
        }
    }
}
