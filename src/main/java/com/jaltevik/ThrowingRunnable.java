/*
 * Like Runnable, except that its run method may throw checked exceptions.
 */
package com.jaltevik;

public interface ThrowingRunnable {
    void run() throws Exception;
}
