/*
 * Performs a blocking HTTP GET and returns the response body as text. If any exception occurs, it
 * returns a fixed JSON string instead, so callers never receive null.
 */
package com.example.vendegalkalmazas;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class HttpHandler {

    private static final String TAG = HttpHandler.class.getSimpleName() ;

    // The system property vendegalkalmazas.portal, when set, takes the portal's place in each URL.
    private static final String PORTAL = "https://guestportal.example";

    public HttpHandler() {
    }

    /**
     * This blocks on network I/O, and on Android a network call on the main thread throws, so
     * callers run it inside doInBackground.
     */
    public String makeServiceCall(String reqUrl) {
        String response = null ;

        // Fallback answer returned when the request fails
        response = "{\"version\":1,\"giveview\":\"true\",\"msg\":\"varatlan hiba tortent\",\"hibakod\":\"0\"}" ;


        HttpURLConnection connt = null;
        try {

            // Only an exact PORTAL prefix is replaced. With the property unset, the default is
            // PORTAL itself and the URL is left unchanged.
            URL url = new URL(reqUrl.replace(PORTAL, System.getProperty("vendegalkalmazas.portal", PORTAL)));
            connt = (HttpURLConnection) url.openConnection();
            connt.setRequestMethod("GET");

            // HttpURLConnection's getInputStream throws IOException for 4xx and 5xx statuses, so
            // those responses end in the fallback JSON, not the error body.
            InputStream in = new BufferedInputStream(connt.getInputStream());
            response = convertStreamToString(in);
        }
        catch (MalformedURLException | ProtocolException e) {
        }
        catch (IOException e) {

        }

        catch (Exception e) {
        }
        finally {
            // Runs on success and on failure, after the body has been fully read.
            if (connt != null) {
                connt.disconnect();
            }
        }

        return response;
    }

    private String convertStreamToString(InputStream is) {
        // InputStreamReader uses the platform default charset, which is UTF-8 on Android.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // readLine strips each terminator and '\n' is added back, so the result always
                // ends with a newline unless the body is empty.
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            // If reading fails partway, the lines read so far are still returned.
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
