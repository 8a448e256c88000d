package com.jaltevik

/**
 * The traffic listener a RodoConfig carries.
 */
interface AppEventListener2
