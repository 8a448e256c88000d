/*
 * Final class with no declared members, used only as its type.
 */
package com.jaltevik;

public final class EmptyMarkerB {}
