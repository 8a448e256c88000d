/*
 * Registers a subscriber that accepts T or any supertype of T.
 */
package com.jaltevik;

public interface Subscribable<T> {
    void subscribe(Subscriber<? super T> subscriber);
}
