/*
 * Binds one route end of the TR1 planner to its three views: kind, name, ad-hoc stops and map
 * point live in the ButtonPrzystanek, while this class keeps the icon index that picks both the
 * icon and the kind label. setPlace shows a stop or group through setAdhocPlace and then writes
 * its name and kind to the default preferences, whereas setAdhocPlace only shows. swapWith and
 * isSameAs read both ends through the button's getters. Since the direction is stored on the
 * button at construction, the start's and the finish's saved keys differ.
 */
package com.jaltevik;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltevik.tracks.ButtonPrzystanek;
import com.jaltevik.trcommon.TrackFavEntry;

import java.util.Arrays;

/**
 * One end of a TR1 route in the planner (the start or the finish). Its name view is the route-end
 * button of the planner's layout (ButtonPrzystanek), which keeps the place's kind, name, ad-hoc
 * stops and map point and reads the saved place; this adds the kind's label and icon and saves a
 * chosen stop or group under the button's keys (the direction followed by label_NAME and
 * label_KIND, in the default preferences).
 */
public class TrackEndpoint2 {
    /** Icons and kind labels by icon index: 0 stop, 1 favourite stop, 2 group, 3 position, 4 map, 5 address. */
    static final int[] ICONS = {R.drawable.ic_trasa_01_przystanek, R.drawable.ic_trasa_02_ulubiony,
            R.drawable.ic_trasa_03_grupy, R.drawable.ic_trasa_04_gps, R.drawable.ic_trasa_05_mapa,
            R.drawable.ic_trasa_06_adres};
    static final int[] LABELS = {R.string.label_track_place_kind_stop, R.string.label_track_place_kind_fav_stop,
            R.string.label_track_place_kind_stops_group, R.string.label_track_place_kind_location,
            R.string.label_track_place_kind_map, R.string.label_track_place_kind_address};

    public final ButtonPrzystanek button;
    public final TextView label;
    public final ImageView icon;
    /**
     * Index into ICONS and LABELS, 0 to 5; it starts as a plain stop.
     */
    public int iconIndex = 0;

    /** name must be the layout's ButtonPrzystanek. */
    public TrackEndpoint2(TrackFavEntry.Kierunek direction, TextView name, TextView label, ImageView icon) {
        // The cast throws ClassCastException if the name view is any other TextView.
        this.button = (ButtonPrzystanek) name;
        this.label = label;
        this.icon = icon;
        // setPlace builds its preference keys from this direction.
        button.direction = direction;
    }

    public TrackFavEntry.RodzajMiejsca getPlaceType() {
        return button.getRodzaj();
    }

    public String getName() {
        return button.getNazwa();
    }

    public int[] getStopIndices() {
        return button.getIndeksyAdHoc();
    }

    public int getX() {
        return button.getLastMapaWspX();
    }

    public int getY() {
        return button.getLastMapaWspY();
    }

    public String getSavedName() {
        return button.getZapisanaNazwa();
    }

    public TrackFavEntry.RodzajMiejsca getSavedPlaceType() {
        return button.getZapisanyRodzaj();
    }

    /** A stop or a group: shown, and saved for the next start. */
    public void setPlace(TrackFavEntry.RodzajMiejsca kind, int iconIndex, String name) {
        // The current map point is kept and the ad-hoc stops become null.
        setAdhocPlace(kind, iconIndex, name, getX(), getY(), null);
        Context c = button.getContext();
        // Each key is the direction's text followed by the label string; apply writes in the
        // background.
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putString(button.direction.toString() + c.getString(R.string.label_NAME), name)
                .putString(button.direction.toString() + c.getString(R.string.label_KIND), kind.toString())
                .apply();
    }

    /**
     * A place on the map or an address: the stops found near it and its map point (the map opens
     * there next time). It is shown but not saved.
     */
    public void setAdhocPlace(TrackFavEntry.RodzajMiejsca kind, int iconIndex, String name, int x, int y, int[] indices) {
        this.iconIndex = iconIndex;
        button.setRodzaj(kind);
        button.setNazwa(name);
        button.setIndeksyAdHoc(indices);
        button.setLastMapaWspX(x);
        button.setLastMapaWspY(y);
        // An index outside 0 to 5 throws here, after the button has already taken the new place.
        icon.setImageResource(ICONS[iconIndex]);
        label.setText(LABELS[iconIndex]);
    }

    /** Exchanges the places of the two ends (each end keeps its direction). */
    public void swapWith(TrackEndpoint2 other) {
        TrackFavEntry.RodzajMiejsca kind = getPlaceType();
        // This end's values are saved first, because the first copy overwrites them.
        int index = iconIndex, x = getX(), y = getY();
        String name = getName();
        int[] indices = getStopIndices();
        copy(this, other.getPlaceType(), other.iconIndex, other.getName(), other.getX(), other.getY(), other.getStopIndices());
        copy(other, kind, index, name, x, y, indices);
    }

    private static void copy(TrackEndpoint2 to, TrackFavEntry.RodzajMiejsca kind, int index, String name, int x, int y, int[] indices) {
        // Only an ad-hoc group keeps its stops and point and stays unsaved; every other kind goes
        // through setPlace, so it is written to the preferences under the receiving end's
        // direction.
        if (kind == TrackFavEntry.RodzajMiejsca.GRUPAADHOC) {
            to.setAdhocPlace(kind, index, name, x, y, indices);
        } else {
            to.setPlace(kind, index, name);
        }
    }

    /** The same kind and name, and for a map or address place the same stops. */
    public boolean isSameAs(TrackEndpoint2 other) {
        // Arrays.equals counts two null stop arrays as equal, so two places of one kind and name
        // with no ad-hoc stops match.
        return getPlaceType() == other.getPlaceType() && TextUtils.equals(getName(), other.getName())
                && Arrays.equals(getStopIndices(), other.getStopIndices());
    }
}
