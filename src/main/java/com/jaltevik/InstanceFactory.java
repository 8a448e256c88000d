/*
 * A Factory whose get returns, on every call, the single instance it was given at construction.
 */
package com.jaltevik;

@SuppressWarnings("rawtypes")
public final class InstanceFactory<T> implements Factory<T> {

    @SuppressWarnings("unchecked")
    public static final InstanceFactory<Object> EMPTY =
            new InstanceFactory<Object>(null);

    public final T instance;

    public InstanceFactory(T instance) {
        this.instance = instance;
    }

    public static <T> Factory<T> of(T instance) {
        return new InstanceFactory<T>(Preconditions.checkNotNull(instance, "instance cannot be null"));
    }

    @Override
    public T get() {
        return instance;
    }
}
