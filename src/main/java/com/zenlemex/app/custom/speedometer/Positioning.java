/*
 * Receives GPS fixes at least minTime milliseconds apart once StartPositioning is called. Each fix
 * updates the in-memory speed, writes latitude and longitude as strings into the shared
 * preferences file, and then posts MSG_NEW_SPEED. GetSpeed returns -1 until the first fix.
 */
package com.zenlemex.app.custom.speedometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.zenlemex.app.constances.PARAMETERS;
import com.zenlemex.app2.NewHomeActivity;

/**
 * Listens to GPS fixes: each fix stores the position as current_latitude/current_longitude and its
 * speed, then tells NewHomeActivity.mHandler (MSG_NEW_SPEED) to read the new speed.
 */
public class Positioning implements LocationListener {

    private final Context mContext;
    private final int mMinTime;
    /**
     * Metres per second of the last fix; -1 until the first fix arrives.
     */
    private double mSpeed = -1;

    /**
     * @param minTime least time between two fixes, in milliseconds
     */
    public Positioning(Context context, int minTime) {
        mContext = context;
        mMinTime = minTime;
    }

    public void StartPositioning() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // A minimum distance of 0 means fixes come on time alone, however little the rider has
        // moved.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mMinTime, 0, this);
    }

    public double GetSpeed() {
        return mSpeed;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A fix without a speed reads as 0 rather than keeping the previous value.
        mSpeed = location.hasSpeed() ? location.getSpeed() : 0;
        SharedPreferences preferences = mContext.getSharedPreferences(
                PARAMETERS.SHARED_PREFERENCE_KEYS.SHARED_PREFERENCE_TITLE, Context.MODE_PRIVATE);
        // commit writes synchronously before the message below is sent, so the new position is
        // stored by the time the handler runs.
        preferences.edit()
                .putString(PARAMETERS.SHARED_PREFERENCE_KEYS.KEY_CURRENT_LATITUDE, "" + location.getLatitude())
                .putString(PARAMETERS.SHARED_PREFERENCE_KEYS.KEY_CURRENT_LONGITUDE, "" + location.getLongitude())
                .commit();
        // mHandler is a static field, so it must already hold a handler when the first fix
        // arrives, or this line throws.
        NewHomeActivity.mHandler.sendEmptyMessage(NewHomeActivity.MSG_NEW_SPEED);
    }

    /**
     * Provider status and enable/disable changes are ignored; the last speed simply stays until
     * the next fix.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
