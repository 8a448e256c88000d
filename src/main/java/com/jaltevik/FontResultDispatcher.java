/*
 * Forwards the outcome of a font request to a callback by posting it on the given Handler, so
 * onTypefaceLoaded or onFailed runs on that handler's thread rather than the caller's.
 */
package com.jaltevik;

import android.graphics.Typeface;
import android.os.Handler;

public class FontResultDispatcher {
    public final FontProvider.FontCallback callback;
    public final Handler handler;

    public FontResultDispatcher(
            FontProvider.FontCallback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    public final void notifyFailure(final int reason) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailed(reason);
            }
        });
    }

    public void dispatchResult(FontLoader.FontRequestResult result) {
        // A successful result carries a typeface; any other result carries the failure reason
        // passed to onFailed.
        if (result.isSuccess()) {
            notifyTypefaceLoaded(result.typeface);
        } else {
            notifyFailure(result.reason);
        }
    }

    public final void notifyTypefaceLoaded(final Typeface typeface) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onTypefaceLoaded(typeface);
            }
        });
    }
}
