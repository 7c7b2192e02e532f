package melbetix.jxxhy.zhxy.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

/**
 * The device position for the pages, over the platform LocationManager: the newest last known
 * fix of the GPS and network providers, kept up to date by the provider's new fixes, with its
 * address from the Geocoder when the device has one. Needs a location permission.
 */
public class GDLocation {

    public static Location location;
    public static double longitude;
    public static double latitude;
    public static String address = "";

    private static final LocationListener LISTENER = new LocationListener() {
        @Override
        public void onLocationChanged(final Location loc) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    update(loc);
                }
            }).start();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private static Context appContext;

    /** True when GPS or network location is switched on. */
    public static boolean CheckAPSService(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Fills the fields from the newest last known fix at once and asks an enabled provider for
     * new fixes (every 2 s at most), which replace them as they arrive: callers start it once.
     */
    public static void initLocation(Context context) {
        appContext = context.getApplicationContext();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return;
        }
        try {
            Location best = null;
            String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
            for (String provider : providers) {
                Location loc = lm.getLastKnownLocation(provider);
                if (loc != null && (best == null || loc.getTime() > best.getTime())) {
                    best = loc;
                }
            }
            if (best != null) {
                update(best);
            }
            for (String provider : providers) {
                if (lm.isProviderEnabled(provider)) {
                    lm.requestLocationUpdates(provider, 2000, 0, LISTENER, Looper.getMainLooper());
                    break;
                }
            }
        } catch (SecurityException e) {
            LogUtils.e(e.toString());
        }
    }

    private static void update(Location loc) {
        location = loc;
        longitude = loc.getLongitude();
        latitude = loc.getLatitude();
        if (appContext == null || !Geocoder.isPresent()) {
            return;
        }
        try {
            List<Address> list = new Geocoder(appContext, Locale.getDefault())
                    .getFromLocation(latitude, longitude, 1);
            if (list != null && !list.isEmpty() && list.get(0).getMaxAddressLineIndex() >= 0) {
                address = list.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            LogUtils.e(e.toString());
        }
    }
}
