/*
 * Reports each activity's hashCode to IWA.INSTANCE.appState through a on create, b on pause and c
 * on resume, for every subclass that calls these super methods.
 */
package com.jaltevik.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import pl.obsalix.iwamobilesdk.IWA;

public class BaseActivity extends AppCompatActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWA.INSTANCE.appState.a(hashCode());
    }

    @Override
    public void onPause() {
        IWA.INSTANCE.appState.b(hashCode());
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        IWA.INSTANCE.appState.c(hashCode());
    }

}
