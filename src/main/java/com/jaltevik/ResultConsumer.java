/*
 * A one-method callback that receives a ResultHolder for a value of type T.
 */
package com.jaltevik;

public interface ResultConsumer<T> {
    void accept(ResultHolder<T> result);
}
