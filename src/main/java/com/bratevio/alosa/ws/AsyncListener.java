/*
 * A single no-argument callback, onComplete, to signal that background work has finished.
 */
package com.bratevio.alosa.ws;

public interface AsyncListener {
    void onComplete();
}
