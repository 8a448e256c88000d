/*
 * Relays ad SDK callbacks to a MediationBannerListener, adding to every call the adapter this
 * forwarder was built with, so the listener knows which adapter the event belongs to. Each
 * AdListener event maps one-to-one onto the listener method of the same name.
 */
package com.jaltevik;

import com.google.ads.mediation.AbstractAdViewAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AppEventListener;
import com.google.android.gms.ads.internal.client.zza;
import com.google.android.gms.ads.mediation.MediationBannerListener;
import com.google.android.gms.common.util.VisibleForTesting;

@VisibleForTesting
public final class BannerListenerForwarder extends AdListener implements AppEventListener, zza {
    @VisibleForTesting
    public final MediationBannerListener listener;
    @VisibleForTesting
    public final AbstractAdViewAdapter adapter;

    public BannerListenerForwarder(final AbstractAdViewAdapter adapter, final MediationBannerListener listener) {
        this.adapter = adapter;
        this.listener = listener;
    }

    @Override
    public final void onAdClicked() {
        this.listener.onAdClicked(this.adapter);
    }

    @Override
    public final void onAdClosed() {
        this.listener.onAdClosed(this.adapter);
    }

    @Override
    public final void onAdFailedToLoad(final LoadAdError error) {
        this.listener.onAdFailedToLoad(this.adapter, error);
    }

    @Override
    public final void onAdLoaded() {
        this.listener.onAdLoaded(this.adapter);
    }

    @Override
    public final void onAdOpened() {
        this.listener.onAdOpened(this.adapter);
    }

    @Override
    public final void onAppEvent(final String name, final String data) {
        this.listener.zzd(this.adapter, name, data);
    }
}
