/*
 * Holds a message's default instance, info string and object array. The constructor decodes a
 * flags integer from the start of the info string, once. The syntax and message-set getters each
 * test one bit of it.
 */
package com.jaltevik;

import com.google.protobuf.ProtoSyntax;

public final class ProtoMessageSchema implements MessageInfo {

    public final com.google.protobuf.z defaultInstance;

    public final String info;

    public final Object[] objects;

    public final int flags;

    public ProtoMessageSchema(
            com.google.protobuf.z defaultInstance,
            String info,
            Object objects[]) {
        this.defaultInstance = defaultInstance;
        this.info = info;
        this.objects = objects;

        // Flags are stored as a variable-length sequence of 13-bit chunks
        char firstChar = info.charAt(0);
        // A first char below 0xD800 is the whole flag value, so 'A' (0x41) gives 65. An empty info
        // makes charAt(0) throw.
        if (firstChar < 0xD800) {
            this.flags = firstChar;
            return;
        }
        // Each char at or above 0xD800 adds its low 13 bits, and the first char below 0xD800 is
        // shifted in whole. For example, 0xD801 followed by 0x0005 gives 1 | (5 << 13) = 40961.
        int result = firstChar & 0x1FFF;
        int shift = 13;
        int index = 1;
        char cur;
        while ((cur = info.charAt(index++)) >= 0xD800) {
            result |= (cur & 0x1FFF) << shift;
            shift += 13;
        }
        this.flags = result | (cur << shift);
    }

    @Override
    public boolean isMessageSetWireFormat() {
        return (flags & 0x2) == 0x2;
    }

    @Override
    public com.google.protobuf.z getDefaultInstance() {
        return defaultInstance;
    }

    @Override
    public ProtoSyntax getSyntax() {
        // Bit 0x1 set means PROTO2; clear means PROTO3.
        return (flags & 0x1) == 0x1 ? ProtoSyntax.PROTO2 : ProtoSyntax.PROTO3;
    }

    public Object[] getObjects() {
        return objects;
    }

    public String getInfo() {
        return info;
    }
}
