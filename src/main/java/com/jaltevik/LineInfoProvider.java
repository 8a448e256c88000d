package com.jaltevik;

/**
 * The line list a model hands to the screens (CityDataHandler.getLineProvider()).
 */
public interface LineInfoProvider {
}
