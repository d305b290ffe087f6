/*
 * Builds HMAC-signed JWTs from a JSON payload, and reads fields back out of a JWT's payload.
 * Signing joins the base64url header and payload with a dot, signs those ASCII bytes and appends
 * the base64url signature. Reading takes the middle segment, decodes it, parses the JSON and
 * copies a fixed set of keys into a map that isExpired-style checks use.
 */
package com.mitanix.dimelosdk.utilities;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitanix.dimelosdk.helpers.DimeLog;

import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DMXJWT {
    private JSONObject mPayload;

    /**
     * Returns this so the payload can be set and signed in one chained call.
     */
    public DMXJWT initWithPayload(@NonNull JSONObject payload) {
        mPayload = payload;
        return this;
    }

    @Nullable
    public String signedTokenWithSecret(@NonNull byte[] secret, Error errorOut) {


        JSONObject header = new JSONObject();
        try {
            header.put("typ", "JWT");

            // A new header never has "alg", so tokens are always signed with HS256.
            if (!header.has("alg")) {
                header.put("alg", "HS256");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // JSON headers to base64
        byte[] jsonheader = header.toString().getBytes();
        String base64header = DMXData.MitanixBase64URLWithData(jsonheader);

        //payload to base64
        byte[] jsonpayload = mPayload.toString().getBytes();
        String base64payload = DMXData.MitanixBase64URLWithData(jsonpayload);

        String messageToSign = base64header + "." + base64payload;

        //sign
        byte[] signature = null;
        try {
            signature = signatureForData(messageToSign.getBytes(Charset.forName("US-ASCII")), secret, header.getString("alg"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // No token is returned if signing fails or the algorithm is not supported.
        if (signature == null)
            return null;

        String base64signature = DMXData.MitanixBase64URLWithData(signature);

        return messageToSign + "." + base64signature;
    }


    @Nullable
    byte[] signatureForData(byte[] data, byte[] key, String algorithm) {

        // Only HS256 and HS512 are handled. Any other name gives null.
        if (algorithm.equals("HS256")) {
            return DMXData.MitanixHMACSHA256(key, data);
        } else if (algorithm.equals("HS512")) {
            return DMXData.MitanixHMACSHA512(key, data);
        }
        return null;
    }

    /**
     * Never returns null. A bad token gives an empty map, and a payload that decodes but is not
     * JSON also leaves the map empty.
     */
    public static HashMap<String, Object> getJWTPayloadHash(String jwt) {
        HashMap<String, Object> payloadHash = new HashMap<>();
        String jwtPayload = extractJWTPayload(jwt);
        if (jwtPayload != null) {

            byte[] jwtPayloadDecoded;
            JSONObject jwtPayloadJSON;
            jwtPayloadDecoded = Base64.decode(jwtPayload, Base64.URL_SAFE);
            try {
                jwtPayloadJSON = new JSONObject(new String(jwtPayloadDecoded));
                fillPayloadHash(payloadHash, jwtPayloadJSON);
            } catch (Exception e) {
                DimeLog.d("Bad payload JSON structure");
            }
        }
        return payloadHash;
    }

    /**
     * A null token counts as expired. A token with no "iat" counts as not expired. Otherwise "iat"
     * must not be earlier than now in seconds: with iat 1000, a clock of 999 gives true and 1001
     * gives false.
     */
    public static boolean isNotExpired(String jwt) {
        if (jwt != null) {
            Long iatTime, currentTime;
            iatTime = getJWTPayloadHash(jwt).get("iat") != null ? (Long.parseLong(getJWTPayloadHash(jwt).get("iat").toString())) : -1;
            currentTime = System.currentTimeMillis() / 1000;
            return iatTime == -1 ? true : iatTime >= currentTime;
        } else {
            return false;
        }
    }

    /**
     * Each key maps to null when missing. "extra" is parsed back into a JSONObject and is null
     * when missing or not valid JSON.
     */
    private static void fillPayloadHash(HashMap<String, Object> payloadHash, JSONObject payloadJSON) {
        payloadHash.put("userId", getJSONField(payloadJSON, "userId"));
        payloadHash.put("userName", getJSONField(payloadJSON, "userName"));
        payloadHash.put("apiKey", getJSONField(payloadJSON, "apiKey"));
        payloadHash.put("installationId", getJSONField(payloadJSON, "installationId"));
        payloadHash.put("iat", getJSONField(payloadJSON, "iat"));
        try {
            payloadHash.put("extra", new JSONObject(getJSONField(payloadJSON, "extra")));
        } catch (Exception e) {
            payloadHash.put("extra", null);
        }
    }

    private static String getJSONField(JSONObject obj, String key) {
        String result = null;
        try {
            // getString turns non-string values into text, so a numeric "iat" comes back as its
            // digits for Long.parseLong.
            result = obj.getString(key);
        } catch (Exception e) {
            DimeLog.d("No " + key + " found in the JWT token");
        }
        return result;
    }

    private static String extractJWTPayload(String jwt)  {
        if (jwt == null) {
            DimeLog.d("JWT is null");
            return null;
        }
        String[] jwtParts = null;
        // The dot is escaped because split takes a regex. Trailing empty parts are dropped, so
        // "a.b." yields two parts and is rejected.
        jwtParts = jwt.split("\\.");
        if (!(jwtParts.length == 3)) {
            DimeLog.d("Bad JWT format");
            return null;
        }
        return jwtParts[1]; // Return the payload of the JWT token
    }
}
