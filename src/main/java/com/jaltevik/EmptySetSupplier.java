/*
 * An ItemSetSupplier whose getItems always returns the shared, immutable empty set.
 */
package com.jaltevik;

import java.util.Collections;
import java.util.Set;

public final class EmptySetSupplier implements ItemSetSupplier {

    @Override
    public final Set<SetItem> getItems() {
        return Collections.emptySet();
    }
}
