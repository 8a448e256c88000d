/*
 * Data of known size that feeds a range of bytes, given as offset and length, into several
 * MessageDigests in one call.
 */
package com.jaltevik;

import java.io.IOException;
import java.security.MessageDigest;

public interface DigestSource {
    public abstract long size();

    public abstract void updateDigests(MessageDigest[] digests, long offset, int length) throws IOException;
}
