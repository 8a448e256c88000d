package com.jaltevik

/**
 * The consent result callback a RodoConfig carries.
 */
interface RodoListener
