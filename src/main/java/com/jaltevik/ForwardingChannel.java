/*
 * Passes authority and newCall straight to a wrapped CallChannel, so a subclass can override only
 * the calls it wants to intercept. The class is abstract although it declares no abstract method
 * of its own, and toString reports the delegate.
 */
package com.jaltevik;

import io.grpc.MethodDescriptor;

public abstract class ForwardingChannel extends CallChannel {
    public final CallChannel delegate;


    public ForwardingChannel(CallChannel delegate) {
        this.delegate = delegate;
    }

    @Override
    public String authority() {
        return this.delegate.authority();
    }

    @Override
    public <RequestT, ResponseT> io.grpc.ClientCall<RequestT, ResponseT> newCall(
            MethodDescriptor<RequestT, ResponseT> methodDescriptor, io.grpc.CallOptions callOptions) {
        return this.delegate.newCall(methodDescriptor, callOptions);
    }

    @Override
    public String toString() {
        return ToStringUtil.toStringHelper(this).add("delegate", this.delegate).toString();
    }
}
