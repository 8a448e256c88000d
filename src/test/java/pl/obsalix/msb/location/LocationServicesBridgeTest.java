/*
 * Checks that LocationServicesBridge hands Android LocationManager fixes to a LocationCallback.
 * requestLocationUpdates registers the callback on the main looper, and a simulated GPS fix
 * reaches onLocationResult once that looper is idled. After removeLocationUpdates, a second fix is
 * no longer delivered.
 */
package pl.obsalix.msb.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.jaltevik.LocationRequest2;
import com.jaltevik.LocationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationServicesBridgeTest {

    /**
     * Builds a GPS-provider fix at the given coordinates, stamped with the current wall-clock
     * time.
     */
    private static Location at(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void positionGivenToAndroidReachesTheCallbackUntilRemoved() {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted first, because location requests on Android need that
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        List<Location> received = new ArrayList<>();
        LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                received.add(result.getLastLocation());
            }
        };
        LocationRequest2 request = new LocationRequest2();
        request.setInterval(5000L);
        request.setPriority(100);
        LocationServicesBridge bridge = new LocationServicesBridge(app);

        bridge.requestLocationUpdates(request, callback, Looper.getMainLooper());
        shadowOf(manager).simulateLocation(at(52.2297, 21.0122));
        // Delivery is posted to the main looper passed to requestLocationUpdates, so the callback
        // runs only after that looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals(52.2297, received.get(0).getLatitude(), 1e-9);

        bridge.removeLocationUpdates(callback);
        shadowOf(manager).simulateLocation(at(50.06, 19.94));
        shadowOf(Looper.getMainLooper()).idle();
        // The count is still one: the fix at 50.06, 19.94 came after removal and never reached the
        // callback.
        assertEquals(1, received.size());
    }
}
