/*
 * Builds a g on each get() call from nine injected providers, passing their values to g's
 * constructor in the same order as the fields are declared. Eight providers are called with get()
 * and cast to the constructor's parameter types. The session provider is not resolved here; it is
 * handed to ProviderUtil.storageHelper instead.
 */
package com.jaltevik;

import com.google.android.play.core.assetpacks.g;
import com.google.android.play.core.assetpacks.h;
import com.google.android.play.core.assetpacks.i;
import com.google.android.play.core.assetpacks.j;

public final class AssetPackComponents implements Provider3 {
    public final Provider3 assetPackProvider;
    public final Provider3 sessionProvider;
    public final Provider3 extractorProvider;
    public final Provider3 sliceProvider;
    public final Provider3 downloadProvider;
    public final Provider3 fileProvider;
    public final Provider3 verifierProvider;
    public final Provider3 extractionProvider;
    public final Provider3 notifierProvider;

    public AssetPackComponents(Provider3 assetPackProvider, Provider3 sessionProvider, Provider3 extractorProvider, Provider3 sliceProvider, Provider3 downloadProvider, Provider3 fileProvider, Provider3 verifierProvider, Provider3 extractionProvider, Provider3 notifierProvider) {
        this.assetPackProvider = assetPackProvider;
        this.sessionProvider = sessionProvider;
        this.extractorProvider = extractorProvider;
        this.sliceProvider = sliceProvider;
        this.downloadProvider = downloadProvider;
        this.fileProvider = fileProvider;
        this.verifierProvider = verifierProvider;
        this.extractionProvider = extractionProvider;
        this.notifierProvider = notifierProvider;
    }

    @Override
    public final Object get() {
        // The casts assume each provider returns the matching type. A wrong one throws
        // ClassCastException here, on first use, not when this object is constructed.
        return new g((h)this.assetPackProvider.get(), ProviderUtil.storageHelper(this.sessionProvider), (com.google.android.play.core.assetpacks.f)this.extractorProvider.get(), (com.google.android.play.core.assetpacks.p)this.sliceProvider.get(), (j)this.downloadProvider.get(), (com.google.android.play.core.assetpacks.k)this.fileProvider.get(), (com.google.android.play.core.assetpacks.l)this.verifierProvider.get(), (com.google.android.play.core.assetpacks.m)this.extractionProvider.get(), (i)this.notifierProvider.get());
    }
}
