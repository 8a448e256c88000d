/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.jaltevik;

public final class PlaceholderHolder
{
}
