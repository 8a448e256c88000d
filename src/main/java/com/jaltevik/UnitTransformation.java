/*
 * Supplies a Transformation that returns the resource unchanged and adds nothing to the disk cache
 * key.
 */
package com.jaltevik;

import android.content.Context;

import java.security.MessageDigest;

public final class UnitTransformation<T> implements Transformation<T> {
    public static final Transformation<?> INSTANCE = new UnitTransformation<>();

    @SuppressWarnings("unchecked")
    public static <T> UnitTransformation<T> getInstance() {
        // One shared instance serves every T because no method depends on T.
        return (UnitTransformation<T>) INSTANCE;
    }

    @Override public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Nothing to update our id with since we're a unit transform.
    }

    @Override
    public Resource<T> transform(Context context, Resource<T> resource, int outWidth, int outHeight) {
        return resource;
    }
}
