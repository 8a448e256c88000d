/*
 * Value object holding a pack's storage method, path and assets path. Its equality and hash cover
 * all three fields, so it compares equal to any AssetPackLocation that reports the same three
 * values through its accessors.
 */
package com.jaltevik;

public final class AssetPackLocationValue extends AssetPackLocation {
    public final int packStorageMethod;
    public final String path;
    public final String assetsPath;

    public AssetPackLocationValue(int packStorageMethod, String path, String assetsPath) {
        this.packStorageMethod = packStorageMethod;
        this.path = path;
        this.assetsPath = assetsPath;
    }

    @Override
    public final String assetsPath() {
        return this.assetsPath;
    }

    @Override
    public final int packStorageMethod() {
        return this.packStorageMethod;
    }

    @Override
    public final String path() {
        return this.path;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (other instanceof AssetPackLocation) {
            AssetPackLocation location = (AssetPackLocation)other;
            if (this.packStorageMethod == location.packStorageMethod()) {
                String value = this.path;
                if (value == null ? location.path() == null : value.equals(location.path())) {
                    value = this.assetsPath;
                    if (value == null ? location.assetsPath() == null : value.equals(location.assetsPath())) return true;
                }
            }
        }

        return false;
    }

    @Override
    public final int hashCode() {
        // Computes ((method ^ 1000003) * 1000003 ^ hash(path)) * 1000003 ^ hash(assetsPath), with
        // int overflow wrapping. A null string contributes 0, which keeps the hash consistent with
        // equals for null fields.
        int result = this.packStorageMethod;
        int hash = result ^ 1000003;
        result = hash * 1000003;
        String text = this.path;
        int emptyHash = 0;
        if (text == null) {
            hash = 0;
        } else {
            hash = text.hashCode();
        }

        hash = (result ^ hash) * 1000003;
        text = this.assetsPath;
        result = emptyHash;
        if (text != null) {
            result = text.hashCode();
        }

        return hash ^ result;
    }

    @Override
    public final String toString() {
        int storageMethod = this.packStorageMethod;
        String packPath = this.path;
        String packAssetsPath = this.assetsPath;
        // 68 is a capacity hint. It covers the 57 fixed characters plus up to 11 for the int, as
        // in -2147483648. String.valueOf counts a null path as the 4 characters of "null", which
        // append also writes.
        return (new StringBuilder(String.valueOf(packPath).length() + 68 + String.valueOf(packAssetsPath).length())).append("AssetPackLocation{packStorageMethod=").append(storageMethod).append(", path=").append(packPath).append(", assetsPath=").append(packAssetsPath).append("}").toString();
    }
}
