/*
 * Parses a timetable file header from a BinaryInput in a fixed order. First a 58-byte block, from
 * which prefix, name and code are cut at fixed character positions and the last 16 bytes are kept
 * as trailer. Then nine ints, after which the input is advanced to the next '1' byte.
 */
package com.jaltevik;

public class TimetableHeader {
    public String prefix;
    public String name; // nazwa rozkładu jazdy
    public String code;
    public byte[] trailer = new byte[16];
    public int version;
    public int flags;
    public int stopCount;
    public int routeCount;
    public int tripCount;
    public int offset1;
    public int offset2;
    public int offset3;
    public int offset4;


    public TimetableHeader(BinaryInput input, ByteUtils byteUtils) {
        byte[] headerBytes = new byte[58];
        input.read(headerBytes);
        StringBuilder headerB = new StringBuilder();
        for (int i = 0; i < headerBytes.length; i++) {
            // Masking with 0xff maps each byte to one char from 0 to 255, so string indexes equal
            // byte offsets.
            headerB.append((char)(headerBytes[i] & 0xff));
        }
        String header = headerB.toString();
        prefix = header.substring(23, 26);
        name = header.substring(26, 36);
        code = header.substring(36, 42);
        System.arraycopy(headerBytes, 42, trailer, 0, trailer.length);


        version = input.readInt();
        flags = input.readInt();
        stopCount = input.readInt();
        routeCount = input.readInt();
        tripCount = input.readInt();
        offset1 = input.readInt();
        offset2 = input.readInt();
        offset3 = input.readInt();
        offset4 = input.readInt();
        // Leaves the input positioned at the next '1' byte for whatever reads after the header.
        ByteUtils.skipTo(input, (byte)'1');
    }
}
