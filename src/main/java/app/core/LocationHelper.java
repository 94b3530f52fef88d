/*
 * Keeps a shared last known location current by registering one listener with the system location
 * manager for the best enabled low-power fine and coarse providers. Setup runs only while
 * locationManager is null, so repeated calls after a successful setup do nothing. The listener
 * writes the static lastLocation, throttled by minTimeMs unless a fix is more accurate, and clears
 * it when a provider is disabled. Status and provider-enabled events are only logged.
 */
package app.core;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import java.util.Locale;

public class LocationHelper {

    /** Last known location and location manager, set by {@link #enableUpdates(Context)}. */
    private static Location lastLocation = null;
    private static LocationManager locationManager = null;
    /**
     * Milliseconds, used both as the provider update interval and as the listener's own throttle
     * window.
     */
    private static int minTimeMs = 10000;
    
    /**
     * Registers location updates for the best fine and coarse providers, once.
     */
    public static void enableUpdates(final Context context) {
        try {
            // Setup runs only while locationManager is null. If registration throws, the manager
            // is cleared again, so a later call retries setup.
            if (locationManager == null) {
                // Define a listener that responds to location updates
                LocationListener locationListener = new LocationListener() {
                	// Throttle state belongs to this one listener; nextAllowedTime starting at 0
                	// lets the first fix through.
                	long nextAllowedTime = 0;
                	float lastAccuracy = 0;
                    public void onLocationChanged (Location location) {
                    	String reason = "";
                    	// A fix is accepted when the window has passed or its accuracy radius is
                    	// smaller than the last accepted one; e.g. a 50 m fix accepted at t, then
                    	// a 20 m fix at t+3 s still replaces it, while a 60 m fix at t+3 s is
                    	// dropped.
                    	if (nextAllowedTime < System.currentTimeMillis() || location.getAccuracy() < lastAccuracy) {
                    		// Each accepted fix restarts the window, even one let in early by
                    		// better accuracy.
                    		nextAllowedTime = System.currentTimeMillis() + minTimeMs;
                        	lastAccuracy = location.getAccuracy();
                        	lastLocation = location;
                        	// Locale.GERMAN prints decimals with a comma, e.g. 12,500000.
                        	reason = String.format(Locale.GERMAN, "onLocationChanged: %s-accuracy: %f; %f|%f", 
                        			location.getProvider(), location.getAccuracy(), lastLocation.getLatitude(), lastLocation.getLongitude());
                    	}else {
                    		reason = "onLocationChanged - new location too early and not accurate enough";
                    	}
                    	Logger.info("GPS", reason);
                    }
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    	String reason = "";
                    	switch (status) {
                    	case LocationProvider.OUT_OF_SERVICE:
                    		reason = String.format(Locale.GERMAN, "onStatusChanged: %s | OUT_OF_SERVICE", provider);
                    		break;
                    	case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    		reason = String.format(Locale.GERMAN, "onStatusChanged: %s | TEMPORARILY_UNAVAILABLE", provider);
                    		break;
                    	case LocationProvider.AVAILABLE:
                    		reason = String.format(Locale.GERMAN, "onStatusChanged: %s | AVAILABLE", provider);
                    		break;
                    	// Unknown status codes return early and are not logged.
                    	default:
                    		return;
                    	}
                    	Logger.info("GPS", reason);
                    }
                    public void onProviderEnabled(String provider) {
                    	Logger.info("GPS", "onProviderEnabled: " + provider);
                    }

                    public void onProviderDisabled(String provider) {
                    	// Both providers share this listener, so disabling either one clears the
                    	// shared location.
                    	lastLocation = null;
                    	Logger.info("GPS", "onProviderDisabled: " + provider);
                    }
                };
                // Acquire a reference to the system Location Manager
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Criteria fineCrit = new Criteria(); 
                fineCrit.setAltitudeRequired(false);
                fineCrit.setBearingRequired(false);
                fineCrit.setCostAllowed(false);
                fineCrit.setPowerRequirement(Criteria.POWER_LOW);
                fineCrit.setAccuracy(Criteria.ACCURACY_FINE);
                // Passing true limits the choice to enabled providers; null comes back when none
                // matches.
                String fine = locationManager.getBestProvider(fineCrit, true);
                
                // The same criteria are reused with only the accuracy changed.
                fineCrit.setAccuracy(Criteria.ACCURACY_COARSE);
                String coarse = locationManager.getBestProvider(fineCrit, true);

                // Register the listener with the Location Manager to receive location updates
                if (coarse != null) {
                    // Updates come every minTimeMs and after 10 m of movement; coarse is
                    // registered before fine, and both feed the same listener.
                    locationManager.requestLocationUpdates(coarse, minTimeMs, 10, locationListener);
                    Logger.info("GPS", String.format(Locale.GERMAN, "%s-provider enabled", coarse));
                }
                if (fine != null) {
                    locationManager.requestLocationUpdates(fine, minTimeMs, 10, locationListener);
                    Logger.info("GPS", String.format(Locale.GERMAN, "%s-provider enabled", fine));
                }
            }
        } catch (Exception e) {
            locationManager = null;
            Logger.errorWithException("GPS", "enableUpdate", e);
        }
    }
}
