/*
 * Wraps a read-only memory map of the whole file with a single read position. Each read advances
 * the position, seek and rewind move it, and every underflow or bad seek becomes the same
 * unchecked end-of-file error. Numbers are big-endian because that is a ByteBuffer's default byte
 * order. close releases the file handle.
 */
package com.jaltevik;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.BufferUnderflowException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * Reads a .tr2 file (README, "TR2 format"): big-endian numbers and strings at any position. The
 * file is mapped, not read whole, so only the parts that are asked for are read. Reading past the
 * end throws an UncheckedIOException whose cause is an EOFException.
 */
public class BinaryInput {
    private final RandomAccessFile file;
    private final MappedByteBuffer buffer;

    public BinaryInput(File f) throws IOException {
        file = new RandomAccessFile(f, "r");
        try {
            // If the mapping fails, the file is closed before the error is rethrown, so no handle
            // is left open.
            buffer = file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
        } catch (IOException e) {
            file.close();
            throw e;
        }
    }

    /** Fills the array from the current position. */
    public void read(byte[] bytes) {
        try {
            buffer.get(bytes);
        } catch (BufferUnderflowException e) {
            throw endOfFile();
        }
    }

    public byte readByte() {
        try {
            return buffer.get();
        } catch (BufferUnderflowException e) {
            throw endOfFile();
        }
    }

    /** An unsigned 16-bit number, 0 to 65535. */
    public int readShort() {
        try {
            // The mask keeps the 16 bits unsigned: bytes FF FE give getShort -2, which becomes
            // 65534.
            return buffer.getShort() & 0xffff;
        } catch (BufferUnderflowException e) {
            throw endOfFile();
        }
    }

    /** A signed 16-bit number (times: -1 marks a stop a trip does not serve). */
    public int readSignedShort() {
        try {
            return buffer.getShort();
        } catch (BufferUnderflowException e) {
            throw endOfFile();
        }
    }

    public int readInt() {
        try {
            return buffer.getInt();
        } catch (BufferUnderflowException e) {
            throw endOfFile();
        }
    }

    /** A string: its UTF-8 byte count (readShort), then the bytes. */
    public String readString() {
        // The length prefix allows 0 to 65535 bytes, so 00 03 61 62 63 reads as "abc".
        byte[] bytes = new byte[readShort()];
        read(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Moves to a byte position from the start of the file. */
    public void seek(int position) {
        // A position equal to the limit is allowed and leaves the next read to fail. A position
        // beyond it would make ByteBuffer throw IllegalArgumentException, so it is turned into the
        // end-of-file error instead.
        if (position < 0 || position > buffer.limit()) {
            throw endOfFile();
        }
        buffer.position(position);
    }

    public void rewind() {
        buffer.rewind();
    }

    public void close() {
        try {
            file.close();
        } catch (IOException e) {
            // nothing more is read from it
        }
    }

    /**
     * Returned rather than thrown, so callers write "throw endOfFile()" and the compiler can see
     * that those paths end there.
     */
    private UncheckedIOException endOfFile() {
        return new UncheckedIOException(new EOFException("tr2: past the end of the file"));
    }
}
