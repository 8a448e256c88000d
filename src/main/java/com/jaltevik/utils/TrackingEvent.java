/*
 * A closed set of analytics event names, so a screen can report only one of these constants.
 */
package com.jaltevik.utils;

/**
 * Names of the analytics events the screens send through ThemeHelper.
 */
public enum TrackingEvent {
    ABOUT,
    BAZA_DANYCH,
    ZMIEN_MIASTO,
    ZMIEN_MIASTO_TAK,
    ZMIEN_MIASTO_NIE,
    USTAWIENIA,
    GRUPY_PRZYSTANKOW,
    BILET_OKRESOWY,
    ULUBIONE,
    PRZSTANKI,
    LINIE,
    TRASY
}
