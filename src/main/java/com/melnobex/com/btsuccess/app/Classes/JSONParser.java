/*
 * Sends a request to a URL and parses the whole reply body into a JSONObject. Both getJsonFromURL
 * overloads open their own HttpURLConnection and hand it to readJson, which reads the body as
 * UTF-8 and disconnects whether or not parsing succeeds. The POST overload writes its JSON body
 * first; the other leaves the connection's default GET method.
 */
package com.melnobex.com.btsuccess.app.Classes;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL over HTTP and parses the reply into a JSONObject.
 */
public class JSONParser {

    /**
     * POSTs the JSON body to the URL.
     */
    public JSONObject getJsonFromURL(String url, String json) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // The body has to be written and its stream closed before readJson asks for the response,
        // because asking for the input stream is what sends the request.
        OutputStream os = connection.getOutputStream();
        os.write(json.getBytes("UTF-8"));
        os.close();
        return readJson(connection);
    }

    /**
     * GETs the URL.
     */
    public JSONObject getJsonFromURL(String url) throws IOException, JSONException {
        return readJson((HttpURLConnection) new URL(url).openConnection());
    }

    private JSONObject readJson(HttpURLConnection connection) throws IOException, JSONException {
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips each line end, so a newline is put back and the text keeps its
                // line breaks.
                sb.append(line).append('\n');
            }
            reader.close();
            return new JSONObject(sb.toString());
        } finally {
            connection.disconnect();
        }
    }
}
