/*
 * Calls the getscreen.me support endpoints over HTTP: each public method passes an action and one
 * parameter to request, which builds the URL with the API key, sends it, parses a JSON body into
 * GsSupport only on status 200, and wraps status and body in GsResponse. The base address comes
 * from a system property, read anew on every call, and falls back to the built-in default.
 */
package me.getscreen.rest;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * getscreen.me API client
 */
public class GsRestApi {

    private static final Logger logger = LoggerFactory.getLogger(GsRestApi.class);

    /**
     * System property with the API base address
     */
    public static final String API_URL_PROPERTY = "getscreen.api.url";
    /**
     * Used only when the system property is unset.
     */
    private static final String API_URL = "https://api.getscreen.me/v1";

    private final String apiKey;

    public GsRestApi(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Create support
     * @param name Support name
     * @return Response with the new support
     */
    public GsResponse<GsSupport> createSupport(String name) throws IOException, URISyntaxException {
        return request("create", "name", name);
    }

    /**
     * Get support information
     * @param id Support id
     * @return Response with the support
     */
    public GsResponse<GsSupport> infoSupport(long id) throws IOException, URISyntaxException {
        return request("info", "id", String.valueOf(id));
    }

    /**
     * Close support
     * @param id Support id
     * @return HTTP status code
     */
    public int closeSupport(long id) throws IOException, URISyntaxException {
        // The parsed body is dropped; callers see only the status.
        return request("close", "id", String.valueOf(id)).getStatusCode();
    }

    private GsResponse<GsSupport> request(String method, String name, String value) throws IOException, URISyntaxException {
        URI uri = new URI(System.getProperty(API_URL_PROPERTY, API_URL) + "/support/" + method
                + "?apikey=" + URLEncoder.encode(apiKey, "UTF-8") + "&" + name + "=" + URLEncoder.encode(value, "UTF-8"));
        logger.debug("Request {}", method);
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        try {
            // Reading the status sends the request, with GET as HttpURLConnection's default.
            int statusCode = connection.getResponseCode();
            GsSupport support = null;
            // Any other status leaves the data null, so callers must check the status before using
            // getData.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                try {
                    support = new Gson().fromJson(reader, GsSupport.class);
                } finally {
                    reader.close();
                }
            }
            return new GsResponse<GsSupport>(statusCode, support);
        } finally {
            // Runs on both success and failure, after the body has been read and closed.
            connection.disconnect();
        }
    }
}
