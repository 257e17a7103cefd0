/*
 * Holds six text values (speed, distance, shield, time, latitude, longitude) behind plain getters
 * and setters that store and return each value unchanged, with no parsing or checks.
 */
package com.zenlemex.app.model;

public class SpeedData {

    /**
     * Fields have package access, so code in this package can bypass the accessors, and each stays
     * null until set.
     */
    String strSpeed;

    String strDistance;

    String strShield;

    String strTime;

    /**
     * Coordinates are plain strings, so no numeric range or format is enforced.
     */
    String latitude;

    String longitude;


    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getStrTime() {
        return strTime;
    }

    public void setStrTime(String strTime) {
        this.strTime = strTime;
    }

    public String getStrSpeed() {
        return strSpeed;
    }

    public void setStrSpeed(String strSpeed) {
        this.strSpeed = strSpeed;
    }

    public String getStrDistance() {
        return strDistance;
    }

    public void setStrDistance(String strDistance) {
        this.strDistance = strDistance;
    }

    public String getStrShield() {
        return strShield;
    }

    public void setStrShield(String strShield) {
        this.strShield = strShield;
    }
}
