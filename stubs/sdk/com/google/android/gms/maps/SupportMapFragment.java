/*
 * Stand-in for Google Play services' SupportMapFragment: a blank view whose size the map takes,
 * and a GoogleMap handed to each getMapAsync callback on the main thread.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> map.setSize(r - l, b - t));
        return view;
    }

    /**
     * Posts the map at once, even before any view exists, so its size may still be the 256 by 256
     * default; the real fragment waits until its map is ready.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
