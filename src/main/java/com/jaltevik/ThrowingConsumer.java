package com.jaltevik;

/**
 * An operation that accepts a single input argument, returns no result and may throw.
 */
public interface ThrowingConsumer<T> {

    /**
     * Performs this operation on the given argument.
     *
     * @param value the input argument
     */
    void accept(T value) throws Exception;
}
