/*
 * Computes a latitude/longitude box around a point, extending the given distance in meters each
 * way, and returns it as [minLat, minLong, maxLat, maxLong].
 */
package com.mitanix.dimelosdk.utilities;

public class MapUtil {

    public static double[] getBoundingBox(double pLatitude, double pLongitude, double pDistanceInMeters){
        double[] boundingBox = new double[4];

        final double latRadian = Math.toRadians(pLatitude);

        final double degLatKmAv = 110.574235;
        final double degLongKmAt0 = 110.572833;
        // A degree of longitude shrinks with the cosine of latitude. For 1000 m at 60°, deltaLat ≈
        // 0.00904° and deltaLong ≈ 0.01809°. Near the poles deltaLong grows very large.
        final double degLongKmAvAtLatitude = degLongKmAt0 * Math.cos(latRadian);

        double deltaLat = pDistanceInMeters / 1000.0 / degLatKmAv;
        double deltaLong = pDistanceInMeters / 1000.0 / degLongKmAvAtLatitude;

        double minLat = pLatitude - deltaLat;
        double minLong = pLongitude - deltaLong;
        double maxLat = pLatitude + deltaLat;
        double maxLong = pLongitude + deltaLong;

        boundingBox[0] = minLat;
        boundingBox[1] = minLong;
        boundingBox[2] = maxLat;
        boundingBox[3] = maxLong;

        return boundingBox;
    }

}
