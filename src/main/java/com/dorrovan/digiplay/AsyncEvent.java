package com.dorrovan.digiplay;

/**
 * Work queued with GameActivity.postAsyncEvent and run on the game's thread.
 */
public interface AsyncEvent {
    void handleAsync();
}
