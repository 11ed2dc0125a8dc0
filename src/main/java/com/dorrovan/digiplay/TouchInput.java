/*
 * Buffers touch input in a fixed ring of reusable TouchEvent slots and replays it to the game as
 * pointer down, up and move calls when processQueue runs. onTouch only writes at putPtr and
 * processQueue only advances getPtr, and no lock is taken. Coordinates pass through unchanged
 * except y, which is shifted by UIBOTTOM.
 */
package com.dorrovan.digiplay;

import android.view.MotionEvent;

public class TouchInput{
    class TouchEvent{
        public float x;
        public float y;
        public int type;
        public static final int DOWN=0;
        public static final int UP=1;
        public static final int MOVE=2;
    }
    /**
     * One slot stays free, so putPtr never meets getPtr: a new event that finds 63 unread ones is
     * dropped.
     */
    static final int QUEUESIZE = 64;
    /**
     * getPtr equal to putPtr means the ring is empty.
     */
    int getPtr;
    int putPtr;
    TouchEvent[] queue = new TouchEvent[QUEUESIZE];
    public TouchInput(){
        for (int i = 0; i < QUEUESIZE; i++) {
            queue[i] = new TouchEvent();
        }
        getPtr = 0;
        putPtr = 0;
    }

    public void onTouch(MotionEvent event) {
        onTouch(event, 0);
    }

    public void onTouch(MotionEvent event, int UIBOTTOM) {
        // Full when the next write slot is the read slot, e.g. putPtr 10 and getPtr 11; the event
        // is then dropped.
        if ((putPtr + 1) % QUEUESIZE == getPtr) return;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
            {
                // The action index gives the finger that went down.
                queue[putPtr].x = event.getX(event.getActionIndex());
                // With UIBOTTOM 80, a touch at y 500 is queued as 420; the one-argument overload
                // passes 0.
                queue[putPtr].y = event.getY(event.getActionIndex()) - UIBOTTOM;
                queue[putPtr].type = TouchEvent.DOWN;
                putPtr = (putPtr + 1) % QUEUESIZE;
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            // A cancelled gesture is delivered as a pointer up.
            case MotionEvent.ACTION_CANCEL:
            {
                queue[putPtr].x = event.getX(event.getActionIndex());
                queue[putPtr].y = event.getY(event.getActionIndex()) - UIBOTTOM;
                queue[putPtr].type = TouchEvent.UP;
                putPtr = (putPtr + 1) % QUEUESIZE;
            }
            break;
            case MotionEvent.ACTION_MOVE:
            {
                // Without an index these read pointer 0, so only the first finger's movement is
                // queued.
                queue[putPtr].x = event.getX();
                queue[putPtr].y = event.getY() - UIBOTTOM;
                queue[putPtr].type = TouchEvent.MOVE;
                putPtr = (putPtr + 1) % QUEUESIZE;
            }
            break;
        }
    }

    // Dispatches at most 16 queued events per call
    public void processQueue() {
        for (int i = 0; i < 16; i++) {
            if (getPtr == putPtr) {
                return;
            }
            switch(queue[getPtr].type) {
                case TouchEvent.DOWN:
                    GameActivity.haxeOnPointerDown(queue[getPtr].x, queue[getPtr].y);
                    break;
                case TouchEvent.UP:
                    GameActivity.haxeOnPointerUp(queue[getPtr].x, queue[getPtr].y);
                    break;
                case TouchEvent.MOVE:
                    GameActivity.haxeOnPointerMove(queue[getPtr].x, queue[getPtr].y);
                    break;
            }

            // The slot is consumed even if its type matched no case.
            getPtr = (getPtr + 1) % QUEUESIZE;
        }
    }
}
