package com.jaltevik;

import android.os.AsyncTask;

/**
 * The TR1 route search task that TransitDataModel.executeTask starts. Declared here only as far
 * as the model needs it; the search itself comes with the route search step.
 */
public class ZipLoadTask extends AsyncTask<Object, Void, Void> {
    @Override
    protected Void doInBackground(Object... params) {
        return null;
    }
}
