/*
 * Holds a place as an address, a coordinate pair, latitude bounds and a distance d, built either
 * from JSON or from raw values. The five-value constructor derives d from the bounds through
 * Android's distance calculation, while the JSON path reads d directly. toJSONForPref writes
 * address, d, lat and lng under the same keys that update reads, so those four fields round-trip
 * but the bounds do not.
 */
package com.mitanix.dimelosdk.Models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Location implements Serializable {

    public String address;
    /**
     * Metres between southWestLat and northEastLat along one longitude, or the value read from the
     * JSON key d.
     */
    public float d;
    public double lat;
    public double lng;

    public double southWestLat ;
    public double northEastLat;

    public Location(JSONObject jsonObject) {
        update(jsonObject);
    }

    public Location(String address, double lat, double lng, double southWestLat, double northEastLat) {
        this.address = address;
        this.lat = lat;
        this.lng = lng;
        this.southWestLat = southWestLat;
        this.northEastLat = northEastLat;
        // Runs after the bounds are assigned because boundsToDistance reads them from the fields;
        // for example, bounds 0 and 1 give about 111 km.
        this.d = boundsToDistance(lng);
    }

    public Location (double aLatitude, double aLongitude) {
        this.d = boundsToDistance(lng);
        this.lat = aLatitude;
        this.lng = aLongitude;
    }

    private static class JSONField {
        private static final String ADDRESS		= "address";
        private static final String D           = "d";
        private static final String LAT			= "lat";
        private static final String LNG			= "lng";
    }

    // distance between the south and north bounds along the given longitude
    private float boundsToDistance(double lng) {
        float[] results = new float[1];
        // results[0] receives the distance in metres, so the array needs at least one slot.
        android.location.Location.distanceBetween(southWestLat, lng, northEastLat, lng, results);

        return results[0];
    }

    /**
     * Keys absent from the object leave their field untouched, so a new instance keeps null or 0
     * there; a JSONException stops reading at the failing key and is only printed.
     */
    private void update(JSONObject jsonObject) {
        try {
            if (jsonObject.has(JSONField.ADDRESS)) {
                this.address 	= jsonObject.getString(JSONField.ADDRESS);
            }
            if (jsonObject.has(JSONField.D)) {
                this.d 	= Float.valueOf(jsonObject.getString(JSONField.D));
            }
            if (jsonObject.has(JSONField.LAT)) {
                this.lat 	= Double.valueOf(jsonObject.getString(JSONField.LAT));
            }
            if (jsonObject.has(JSONField.LNG)) {
                this.lng 	= Double.valueOf(jsonObject.getString(JSONField.LNG));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJSONForPref() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSONField.ADDRESS,  	this.address);
            jsonObject.put(JSONField.D,  		this.d);
            jsonObject.put(JSONField.LAT,  		this.lat);
            jsonObject.put(JSONField.LNG,  		this.lng);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return this.address  +" ("+this.lat+", "+this.lng+")";
    }

}
