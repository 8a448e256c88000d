package com.jaltevik;

import com.google.protobuf.ProtoSyntax;

// A container with information about a message type
public interface MessageInfo {
    // Returns true if message type is message set wire format
    public boolean isMessageSetWireFormat();
    //Gets the default instance for the message type
    public com.google.protobuf.z getDefaultInstance();
    // Gets the syntax of the message type
    public ProtoSyntax getSyntax();
}
