/*
 * A Runnable whose run method does nothing, a no-op callback.
 */
package com.dallafen.masa2017;

public class EmptyRunnable implements Runnable {
    @Override
    public void run() {
    }
}
