package com.dorrovan.digiplay;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's surface. The renderer drives the game on the GL thread: every frame runs the queued
 * AsyncEvents, then the touch queue, then haxeOnPoll.
 */
public class GameView extends GLSurfaceView {
    static GL10 gl;

    GameActivity activity;
    final List<AsyncEvent> asyncEvents = new ArrayList<AsyncEvent>();
    TouchInput touchInput = new TouchInput();
    Renderer renderer;
    /**
     * Set when a frame is drawn after a pause without a new EGL context; cleared by a new one.
     */
    boolean hasPreserveContext;
    volatile boolean pausedSinceContext;
    boolean firstInit = true;

    public GameView(GameActivity activity) {
        super(activity);
        this.activity = activity;
        setPreserveEGLContextOnPause(true);
        renderer = new Renderer() {
            public void onSurfaceCreated(GL10 gl10, EGLConfig config) {
                gl = gl10;
                hasPreserveContext = false;
                pausedSinceContext = false;
                GameActivity.haxeOnInit(firstInit);
                firstInit = false;
            }

            public void onSurfaceChanged(GL10 gl10, int width, int height) {
                GameActivity.haxeOnResize(width, height);
            }

            public void onDrawFrame(GL10 gl10) {
                if (pausedSinceContext) {
                    hasPreserveContext = true;
                    pausedSinceContext = false;
                }
                processBackground();
                touchInput.processQueue();
                GameActivity.haxeOnPoll(false);
            }
        };
        setRenderer(renderer);
    }

    /**
     * Runs the queued events, in order, on the calling thread.
     */
    public void processBackground() {
        List<AsyncEvent> events;
        synchronized (asyncEvents) {
            events = new ArrayList<AsyncEvent>(asyncEvents);
            asyncEvents.clear();
        }
        for (AsyncEvent event : events) {
            event.handleAsync();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchInput.onTouch(event);
        return true;
    }

    /**
     * While paused, posted events run at once through processBackground, haxeOnPause last.
     */
    @Override
    public void onPause() {
        super.onPause();
        pausedSinceContext = true;
        activity.paused = true;
        activity.postAsyncEvent(new AsyncEvent() {
            public void handleAsync() {
                GameActivity.haxeOnPause();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.paused = false;
        activity.postAsyncEvent(new AsyncEvent() {
            public void handleAsync() {
                GameActivity.haxeOnResume();
            }
        });
    }
}
