/*
 * Declares one callback that receives an Android Context to initialize against.
 */
package com.jaltevik;

import android.content.Context;

public interface ContextInitializer {

    public void initialize(Context app);
}
