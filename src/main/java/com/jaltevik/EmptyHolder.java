/*
 * Declares a final class with no fields or methods, only the implicit constructor.
 */
package com.jaltevik;

public final class EmptyHolder {
}
