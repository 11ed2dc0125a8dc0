package com.dorrovan.digiplay;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import host.StandInGL;
import nativegame.ShadowGameActivity;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Launches the game as the start does; the tests read what the game stand-in received. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHarness {
    final GL10 gl = StandInGL.create("");
    ActivityController<GameActivity> controller;
    GameActivity activity;

    @Before
    public void launch() {
        ShadowGameActivity.calls.clear();
        GameActivity.npotExtension = -1;
        controller = Start.launch(gl);
        activity = controller.get();
    }

    void frame() {
        activity.gameView.renderer.onDrawFrame(gl);
    }

    /** The game's calls that start with prefix. */
    static List<String> received(String prefix) {
        return ShadowGameActivity.calls.stream().filter(c -> c.startsWith(prefix)).collect(Collectors.toList());
    }

    /** Draws frames until the game got a call that starts with prefix, for up to 10 s. */
    String await(String prefix) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            frame();
            if (!received(prefix).isEmpty()) return received(prefix).get(0);
            Thread.sleep(10);
        }
        throw new AssertionError("no " + prefix + " in " + ShadowGameActivity.calls);
    }

    /** Waits for what the GL thread was given, runs what it posted to the UI thread, then a frame. */
    void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        activity.gameView.queueEvent(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        frame();
    }
}
