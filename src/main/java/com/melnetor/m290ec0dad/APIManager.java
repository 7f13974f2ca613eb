package com.melnetor.m290ec0dad;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to the station's server. They block, so callers run them off the main thread.
 */
public class APIManager {

    /**
     * GETs the server's base URL plus name ("NowPlaying", "History") and parses the body. Returns
     * null when the request or the parsing fails.
     */
    public static JSONObject getDataFromServer(String name) {
        try (InputStream input = new URL(ConfigSingleton.getInstance().getServer() + name).openStream()) {
            Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A");
            return new JSONObject(scanner.hasNext() ? scanner.next() : "");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
