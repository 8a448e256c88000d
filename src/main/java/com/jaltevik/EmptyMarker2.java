/*
 * Declares an empty final class with no fields or methods.
 */
package com.jaltevik;

public final class EmptyMarker2 {}
