/*
 * Reverse geocoding with one blocking HTTP GET per call. The whole body is read into a string and
 * parsed as JSON, and one Address is built from each result's address_components, up to
 * maxResults. Callers must tell null apart from an empty list. Null means the request failed, the
 * status was not OK or the response could not be parsed. An empty list comes from an OK response
 * that has no results, or from a maxResults of zero or less. The connection is disconnected in the
 * finally block on every path, including the early return.
 */
package com.sylerex.bgtweather.util;

import android.location.Address;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoding through the Google geocoding web service, in the language of the given
 * Locale. Failures give null; no exception leaves getFromLocation.
 */
public class GoogleGeoCoder {
    private static final String TAG = "bgtWeather.GeoCoder";
    private static final String GEOCODE_URL = "http://maps.googleapis.com/maps/api/geocode/json?sensor=true";

    private final Locale mLocale;

    public GoogleGeoCoder(Locale locale) {
        mLocale = locale;
    }

    public List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        HttpURLConnection conn = null;
        try {
            // Joining a double into a string always writes '.' as the decimal point, whatever the
            // locale, so the coordinates keep the form the query needs.
            URL url = new URL(GEOCODE_URL + "&latlng=" + latitude + "," + longitude + "&language=" + mLocale.getLanguage());
            conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 10 s. A server that does not answer ends in an exception, which
            // the catch below turns into null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            // The lines are joined with no separators, which leaves the JSON unchanged in meaning,
            // since line breaks in JSON are only whitespace.
            for (String line; (line = reader.readLine()) != null;) body.append(line);
            reader.close();

            JSONObject json = new JSONObject(body.toString());
            // optString gives "" when the status is missing, so a body without a status also
            // returns null.
            if (!"OK".equals(json.optString("status"))) return null;
            JSONArray results = json.getJSONArray("results");
            List<Address> addresses = new ArrayList<Address>();
            // The maxResults check bounds the loop. With maxResults at 1 and five results, only
            // the first result is used.
            for (int i = 0; i < results.length() && addresses.size() < maxResults; i++) {
                Address address = new Address(mLocale);
                // Every Address carries the coordinates that were asked for, not a position taken
                // from the result.
                address.setLatitude(latitude);
                address.setLongitude(longitude);
                JSONArray components = results.getJSONObject(i).getJSONArray("address_components");
                for (int j = 0; j < components.length(); j++) {
                    JSONObject component = components.getJSONObject(j);
                    String name = component.getString("long_name");
                    JSONArray types = component.getJSONArray("types");
                    // A component that lists several of these types sets each matching field. A
                    // later component of the same type overwrites the value set by an earlier one.
                    for (int k = 0; k < types.length(); k++) {
                        String type = types.getString(k);
                        if (type.equals("locality")) address.setLocality(name);
                        else if (type.equals("administrative_area_level_1")) address.setAdminArea(name);
                        else if (type.equals("administrative_area_level_2")) address.setSubAdminArea(name);
                        else if (type.equals("country")) {
                            address.setCountryName(name);
                            // The country code is the component's short_name. optString leaves it
                            // "" when the component has none.
                            address.setCountryCode(component.optString("short_name"));
                        }
                    }
                }
                addresses.add(address);
            }
            return addresses;
        } catch (Exception e) {
            Log.e(TAG, "reverse geocoding failed: " + e);
            // Missing keys and malformed JSON also end here, because getJSONArray, getJSONObject
            // and getString throw instead of returning null.
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
