/*
 * Wraps a Resources delegate so that each drawable it loads through loadDrawable is also handed,
 * with its resource id, to the shared DrawableManager instance. The context is held weakly, so
 * once it has been collected drawables are still returned but are no longer passed on.
 */
package com.jaltevik;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;

public class DrawableCachingResources extends WrappedResources {

    public final WeakReference<Context> contextRef;

    public DrawableCachingResources(Context context, Resources delegate) {
        super(delegate);
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    public Drawable getDrawable(int id) throws Resources.NotFoundException {
        Drawable originalDrawable = loadDrawable(id);
        final Context context = contextRef.get();
        if (originalDrawable != null && context != null) {
            DrawableManager.getInstance().process(context, id, originalDrawable);
        }

        return originalDrawable;
    }
}
