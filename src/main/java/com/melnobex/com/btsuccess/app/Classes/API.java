/*
 * Builds JSON request bodies for the service endpoints and sends them through one JSONParser. Each
 * call returns the parsed response object. Any failure is logged and yields null, so callers must
 * check the result instead of catching exceptions.
 */
package com.melnobex.com.btsuccess.app.Classes;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class API {
    /**
     * One parser per API instance, shared by every request that this instance makes.
     */
    private JSONParser mParser;

    private static final String TAG = "API-CALL";

    public API() {
        mParser = new JSONParser();
    }

    public JSONObject authenticate(String email, String password) {
        String json;
        JSONObject credentials, results = null;
        // The endpoint is the base API address followed by the operation name.
        String apiUrl = Library.API_URL + "Authenticate";

        credentials = new JSONObject();
        try {
            credentials.put("EmailAddress", email);
            credentials.put("Password", password);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }

        // Wraps the credentials as {'AuthenticationRequest':{...}}.
        json = "{'AuthenticationRequest':" + credentials.toString() + "}";

        try {
            // Any exception from the parser is logged and leaves results null.
            results = mParser.getJsonFromURL(apiUrl, json);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }

        return results;
    }

    public JSONObject getDigitalItems(String customerId) {
        JSONObject customer;
        JSONObject results = null;
        String apiUrl = Library.API_URL + "DigitalProducts";
        String json;

        customer = new JSONObject();

        try {
            customer.put("CustomerID", customerId);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }

        // Unlike authenticate, the body is the bare object, with no wrapper key around CustomerID.
        json = customer.toString();

        try {
            results = mParser.getJsonFromURL(apiUrl, json);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }

        return results;
    }

    /**
     * Takes a complete URL rather than a base plus operation name, and sends no body, using the
     * parser's one-argument overload.
     */
    public JSONObject getYouTubeVideo(String url) {
        JSONObject results = null;

        try {
            results = mParser.getJsonFromURL(url);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }

        return results;
    }

}
