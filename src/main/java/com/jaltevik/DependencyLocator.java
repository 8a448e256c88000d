package com.jaltevik;

import java.util.Set;

/**
 * A locator that hands out instances, providers and lazy wrappers for dependencies,
 * looked up either by key or by class.
 */
public interface DependencyLocator {

    /**
     * Grab a provider for a key.
     */
    <T> Provider<T> getProvider(DependencyKey<T> key);

    /**
     * Grab a provider for a class.
     */
    <T> Provider<T> getProviderForClass(Class<T> key);

    /**
     * Grab a lazy wrapper for a key.
     */
    <T> LazyProvider<T> getLazy(DependencyKey<T> key);

    /**
     * Grab a lazy wrapper for a class.
     */
    <T> LazyProvider<T> getLazyForClass(Class<T> key);

    /**
     * Grab a provider for the set of references for a key.
     */
    <T> Provider<Set<T>> getSetProvider(DependencyKey<T> key);

    /**
     * Grab an instance for a key.
     */
    public <T> T getInstanceForKey(DependencyKey<T> key);

    /**
     * Grab an instance for a class.
     */
    public <T> T getInstance(Class<T> key);

    /**
     * Grab the collection of references for a key.
     */
    public <T> Set<T> getAllInstances(DependencyKey<T> key);

    /**
     * Grab the collection of references for a class.
     */
    public <T> Set<T> getAllInstancesForClass(Class<T> key);

}
