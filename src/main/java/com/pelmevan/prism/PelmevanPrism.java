/*
 * Cordova plugin that sends GPS fixes to one JavaScript callback. The start action stores the
 * caller's callback and subscribes this object to GPS updates. If a last known fix exists, it is
 * reported at once, and each later fix arrives through onLocationChanged. Every fix becomes a JSON
 * object with latitude, longitude and timestamp, sent from the Cordova thread pool with the
 * callback kept open, so one callback receives many results. Stop, page reset and destroy all
 * unsubscribe and clear the shared callback field, which pending sends check before use.
 */
package com.pelmevan.prism;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PelmevanPrism extends CordovaPlugin implements LocationListener {

    private Activity activity;
    
    /**
     * Passed to requestLocationUpdates, these values ask for updates at most once a minute (60000
     * ms) and only after a move of at least 100 metres.
     */
    public static final int MIN_DISTANCE = 100;
    public static final int INTERVAL_TIME = 60000;
    
    private LocationManager locationManager;
    /**
     * Volatile because execute and stopMonitoring write it while thread-pool tasks read it.
     */
    private volatile CallbackContext locationChangeCallback;

    @Override
    public void pluginInitialize() {
        activity = cordova.getActivity();
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        boolean result = true;

        if (action.equals("initSignificantLocationChanges")) {
            callbackContext.success();
        } 
        else if (action.equals("startMonitoringSignificantLocationChanges")) {
            
            // No result is sent here; the callback stays pending and later receives each fix.
            locationChangeCallback = callbackContext;
            startMonitoring();
            
        } 
        else if (action.equals("stopMonitoringSignificantLocationChanges")) {
           
            stopMonitoring();
            callbackContext.success();
        } 
        else {
            // Returning false tells Cordova the action is not handled by this plugin.
            result = false;
        }

        return result;
    }

    private void startMonitoring() throws JSONException {

        locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, INTERVAL_TIME, MIN_DISTANCE, this);
        Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if( lastLocation != null ) { fireLocationChangeCallback(lastLocation); }

    }

    private void stopMonitoring() {

        locationManager.removeUpdates(this);
        locationChangeCallback = null;

    }

    private void addLocationToResponse(Location location, JSONObject response) throws JSONException {

        response.put("latitude", location.getLatitude());
        response.put("longitude", location.getLongitude());
        // This stamps the time the response is built, not the fix's own time, so a cached last
        // known location gets a current timestamp.
        response.put("timestamp", System.currentTimeMillis());

    }

    private void fireLocationChangeCallback(Location location) throws JSONException {

        final JSONObject response = new JSONObject();
        addLocationToResponse(location, response);

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, response);
                // Keeps the JavaScript callback registered so that later fixes can reuse it.
                pluginResult.setKeepCallback(true);
                // Monitoring may have been stopped before this task ran
                CallbackContext callback = locationChangeCallback;
                if (callback != null) {
                    callback.sendPluginResult(pluginResult);
                }

            }
        });

    }

    @Override
    public void onLocationChanged(Location location) {

        try { fireLocationChangeCallback(location); } catch (JSONException e) { e.printStackTrace(); }
    }

    // A reloaded page or a destroyed activity can no longer receive fixes.
    @Override
    public void onReset() { stopMonitoring(); }

    @Override
    public void onDestroy() { stopMonitoring(); }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }

}
