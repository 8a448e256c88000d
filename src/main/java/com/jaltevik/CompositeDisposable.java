/*
 * Keeps a list of Disposables that can be disposed together. Once disposed, it stays disposed:
 * later add() calls dispose their item at once and return false. Every mutation checks the
 * volatile disposed flag first, without a lock, then again inside synchronized(this), so calls
 * after disposal skip locking. The list is created on the first add and detached by dispose.
 */
package com.jaltevik;

import io.reactivex.exceptions.CompositeException;
import io.reactivex.internal.util.ExceptionHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class CompositeDisposable implements Disposable, DisposableContainer {

    /**
     * Null until the first add and again after dispose. It is only read or changed while holding
     * this object's lock. Duplicates are allowed.
     */
    public List<Disposable> disposables;
    public volatile boolean disposed;


    @Override
    public boolean delete(Disposable d) {
        Preconditions.checkNotNull(d, "Disposable item is null");
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed) {
                return false;
            }

            List<Disposable> set = disposables;
            if (set == null || !set.remove(d)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean remove(Disposable d) {
        // d is disposed only when it was actually removed, so an item that was never added is left
        // untouched.
        if (delete(d)) {
            d.dispose();
            return true;
        }
        return false;
    }

    @Override
    public boolean add(Disposable d) {
        Preconditions.checkNotNull(d, "d is null");
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    List<Disposable> set = disposables;
                    if (set == null) {
                        set = new LinkedList<Disposable>();
                        disposables = set;
                    }
                    set.add(d);
                    return true;
                }
            }
        }
        // Reached only when the container is already disposed, so the new item is disposed rather
        // than leaked.
        d.dispose();
        return false;
    }

    /**
     * Disposes every item even when earlier ones throw. Each failure is reported through
     * ErrorReporter and collected. A single failure is rethrown through
     * ExceptionHelper.wrapOrThrow; two or more are wrapped in a CompositeException.
     */
    public void disposeAll(List<Disposable> list) {
        if (list == null) {
            return;
        }
        List<Throwable> errors = null;
        for (Disposable d : list) {
            try {
                d.dispose();
            } catch (Throwable ex) {
                ErrorReporter.report(ex);
                if (errors == null) {
                    errors = new ArrayList<Throwable>();
                }
                errors.add(ex);
            }
        }
        if (errors != null) {
            if (errors.size() == 1) {
                throw ExceptionHelper.wrapOrThrow(errors.get(0));
            }
            throw new CompositeException(errors);
        }
    }

    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        List<Disposable> set;
        synchronized (this) {
            if (disposed) {
                return;
            }
            // The flag is set and the list detached under the lock, but disposal runs after the
            // lock is released. Items' dispose() therefore runs without holding it, and concurrent
            // add() calls see disposed and dispose their own item.
            disposed = true;
            set = disposables;
            disposables = null;
        }

        disposeAll(set);
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }
}
