/*
 * When run, takes the owner's lock and, if a failure listener is set, passes it the stored
 * failure's exception; with no listener it does nothing.
 */
package com.jaltevik;

public final class FailureDispatcher implements Runnable {
    public final FailureInfo cause;
    public final CallbackHolder owner;

    public FailureDispatcher(CallbackHolder owner, FailureInfo cause) {
        this.owner = owner;
        this.cause = cause;
    }

    @Override
    public final void run() {
        synchronized(CallbackHolder.getLock(this.owner))
        {
            if(CallbackHolder.getFailureListener(this.owner) != null)
            {
                CallbackHolder.getFailureListener(this.owner).onFailure(this.cause.getException());
            }
        }
    }
}
