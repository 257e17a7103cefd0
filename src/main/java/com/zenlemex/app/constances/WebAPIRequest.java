/*
 * Wraps Apache HttpClient for blocking server calls. Both public methods build a GET or POST
 * request and hand it to execute. execute creates a fresh client with 30-second timeouts, reads
 * the whole body as UTF-8 text and then shuts the client down. makeJsonObjHttpRequest also parses
 * that text as one JSON object, so a body that is not a JSON object ends in JSONException.
 */
package com.zenlemex.app.constances;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking calls to the server; run them off the main thread (every caller uses an AsyncTask).
 */
public class WebAPIRequest {

    /**
     * Milliseconds, used for both the connection timeout and the socket read timeout.
     */
    private static final int TIMEOUT = 30000;

    /**
     * Sends the pairs (form-encoded for "POST", as the query for "GET") and parses the answer as
     * one JSON object.
     */
    public static JSONObject makeJsonObjHttpRequest(String url, String method, List<NameValuePair> params)
            throws IOException, JSONException {
        HttpUriRequest request;
        // Any method string other than exactly "POST" is sent as a GET, including "post".
        if (method.equals("POST")) {
            HttpPost post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            request = post;
        } else {
            request = new HttpGet(url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8"));
        }
        return new JSONObject(execute(request));
    }

    /**
     * Returns the body of the answer as text.
     */
    public static String GetDataFromServer(String url, String method) throws IOException {
        // No parameters are sent either way; the POST goes out with no body.
        return execute(method.equals("POST") ? new HttpPost(url) : new HttpGet(url));
    }

    private static String execute(HttpUriRequest request) throws IOException {
        // A new client per call means no connection is reused between requests.
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams httpParams = client.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
        try {
            HttpResponse response = client.execute(request);
            // The body is read whatever the HTTP status, so an error page reaches the caller as
            // text.
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } finally {
            // The shutdown sits in finally, so the connection is released whether reading
            // succeeded or threw.
            client.getConnectionManager().shutdown();
        }
    }
}
