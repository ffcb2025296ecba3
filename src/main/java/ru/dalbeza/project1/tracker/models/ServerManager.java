package ru.dalbeza.project1.tracker.models;

/*
 * Wire format of the phone tracker (the terminal server, App.getTerminalServerUrl()):
 *
 *   POST <terminal>/tracker/data?simId=<SIM id, URL-encoded>
 *     Content-Type: application/json; charset=UTF-8
 *     Body: {"all_items":[
 *       {"type":"location","log_time":"2024-05-01T10:15:30","lat":55.75,"lng":37.61,
 *        "speed":12.5,"course":90.0,"altitude":150.0,"accuracy":5.0,"satellites":7},
 *       {"type":"sensor","log_time":"2024-05-01T10:15:30","number":51,"value":0},
 *       {"type":"photo","log_time":"2024-05-01T10:15:30","data":"<Base64 image>"}]}
 *     Keys are snake_case (AppSettings.getTrackerGson()); dates are ISODateAdapter's
 *     "yyyy-MM-dd'T'HH:mm:ss" in UTC; optional location keys (speed km/h, course degrees,
 *     altitude m, accuracy m, satellites) are left out when the fix has no such value.
 *     Sensors: 51 tracking mode (TrackingMode ordinal, 3 = SOS), 52 interval in seconds, 38 alarm 0/1.
 *
 *   GET <terminal>/tracker/schedules?simId=<SIM id, URL-encoded>
 *     Answer: JSON array of this SIM's schedules, each as /vehicles/schedule.aspx gives them:
 *     [{"id":1,"editable":true,"enabled":true,"days":["Monday","Friday"],"from":"9:0","to":"18:0"}]
 *
 *   Answers: 200 = done (the upload's body is not read); 404 = no SIM with this id;
 *   510 = the service is not provided for this SIM; anything else is an error.
 */

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.models.TrackerInterval;
import ru.dalbeza.project1.util.NetworkUtils;

/**
 * Talks to the terminal server for the phone tracker: uploads the queued data of this SIM and
 * fetches the SIM's own schedules. Both calls block, so they run off the main thread.
 */
public class ServerManager {

    public static final String URL_DATA = "/tracker/data";
    public static final String URL_SCHEDULES = "/tracker/schedules";

    public static final int HTTP_SIM_NOT_FOUND = 404;
    public static final int HTTP_SERVICE_NOT_PROVIDED = 510;
    /**
     * httpCode of a request that got no HTTP answer (no connection, timeout).
     */
    public static final int NO_HTTP_ANSWER = -1;

    /**
     * The request failed; httpCode is the server's status, or NO_HTTP_ANSWER.
     */
    public static class ConnectionException extends Exception {
        public final int httpCode;

        public ConnectionException(int httpCode, String message) {
            super(message);
            this.httpCode = httpCode;
        }

        public ConnectionException(int httpCode, String message, Throwable cause) {
            super(message, cause);
            this.httpCode = httpCode;
        }
    }

    /**
     * Returns only when the server took the whole upload; the caller then marks exactly these
     * items as sent. On an exception nothing was taken and the items stay queued.
     */
    public static void sendDataToServer(String simId, ApiMessages.Data data) throws ConnectionException {
        String body = AppSettings.getTrackerGson().toJson(data);
        doRequest("POST", URL_DATA, simId, body);
    }

    /**
     * The SIM's schedules, each initialised (hours and week days filled from "from", "to" and
     * "days"); an empty answer gives an empty array.
     */
    public static TrackerInterval[] getOwnSchedules(String simId) throws ConnectionException {
        String response = doRequest("GET", URL_SCHEDULES, simId, null);
        TrackerInterval[] result;
        try {
            result = AppSettings.getTrackerGson().fromJson(response, TrackerInterval[].class);
        } catch (JsonParseException e) {
            throw new ConnectionException(HttpURLConnection.HTTP_OK, "Wrong schedules answer", e);
        }
        if (result == null) {
            return new TrackerInterval[0];
        }
        for (TrackerInterval interval : result) {
            interval.init();
        }
        return result;
    }

    private static String doRequest(String method, String path, String simId, String body) throws ConnectionException {
        HttpURLConnection conn = null;
        try {
            String url = App.getInstance().getTerminalServerUrl() + path + "?simId=" + urlEncode(simId);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] bytes = body.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream os = conn.getOutputStream();
                try {
                    os.write(bytes);
                } finally {
                    os.close();
                }
            }

            int code = conn.getResponseCode();
            if (code == HTTP_SIM_NOT_FOUND) {
                throw new ConnectionException(code, "SIM not found by ID");
            }
            if (code == HTTP_SERVICE_NOT_PROVIDED) {
                throw new ConnectionException(code, "Service is not provided for specified SIM");
            }
            if (code < 200 || code >= 300) {
                throw new ConnectionException(code, "Terminal server answered " + code);
            }
            InputStream is = conn.getInputStream();
            try {
                return NetworkUtils.convertStreamToString(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            throw new ConnectionException(NO_HTTP_ANSWER, String.valueOf(e.getMessage()), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String urlEncode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value != null ? value : "", "UTF-8");
    }
}
