package de.pelronex.picontrol.Classes.Network;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Simple HTTP library for PiControl to perform HTTP calls to the PiControl API.
 * Contains methods to execute HTTP GET/POST requests, set additional HTTP headers like cookies or basic authentication,
 * methods to append parameters to the HTTP requests or methods to read the response code or body of the executed requests.
 */
public class HTTPManager {

    private static final String TAG = "HTTPManager"; /*Tag for this class, primarily used for logging operations with the Log class.*/

    public static final String METHOD_POST = "POST"; /*Constant for Request-Method POST*/
    public static final String METHOD_GET = "GET"; /*Constant for Request-Method GET*/

    // Initialize private vars
    private String output = ""; /*Temporary var which stores the http-response*/
    private String url = "http://example.com"; /*URL which is used for the requests*/
    private String exception = ""; /*Temporary var which stores the message of occurred I/O exceptions*/
    private int responseCode = -1; /*Temporary var which stores the HTTP-Response-Code*/
    private String requestMethod = "GET"; /*Request method which is used for the requests*/
    private int readTimeout = 10000; /*Read timeout in milliseconds*/
    private int connectTimeout = 15000; /*Connect timeout in milliseconds*/

    private String httpAuthentication; /*The basic auth header value which will be used in a HTTP-Basic-Authentication scenario*/
    private List<NameValuePair> paramsGet = new ArrayList<>(); /*List which contains name-value pairs for the GET parameters*/
    private List<NameValuePair> paramsPost = new ArrayList<>(); /*List which contains name-value pairs for the POST parameters*/
    private List<HashMap<String,String>> cookies = new ArrayList<>(); /*List which contains cookies which will be set with the requests*/

    /*List which contains all header fields of the response*/
    private Map<String, List<String>> headerFields = new HashMap<>();

    /**
     * Constructor for this library class.
     */
    public HTTPManager() {

    }

    /**
     * Executes a HTTP request to the specified URL.
     * If there are any GET parameters they will be appended to the request URL,
     * POST parameters are written to the body if the request method is POST.
     * It also handles cookies and basic http authentication.
     *
     * @return A string containing the response body read so far, or an empty string if an error occurs before reading.
     */
    public String execute() {

        // Initialize vars
        HttpURLConnection conn = null;
        BufferedReader reader;
        StringBuilder sb = new StringBuilder();
        String line = "";

        try {
            // Create a new url
            URL urlObj = new URL(this.url + ((!this.paramsGet.isEmpty()) ? getQuery(this.paramsGet, true) : ""));

            // Open a new connection for the url
            conn = (HttpURLConnection) urlObj.openConnection();

            // Set connection properties
            conn.setReadTimeout(this.readTimeout /*milliseconds */);
            conn.setConnectTimeout(this.connectTimeout /*milliseconds */);
            conn.setRequestMethod(this.requestMethod);
            conn.setDoInput(true);

            // Add basic auth header to the connection object if this is set
            if (this.httpAuthentication != null) {
                conn.setRequestProperty("Authorization", this.httpAuthentication);
            }

            // Append the cookies if they are set
            if (!this.cookies.isEmpty()) {
                String rawData = "";
                Set<String> keys;
                String key;
                String value;

                for (HashMap<String, String> cookie : this.cookies) {

                    // Get all keys and values from the cookies list
                    keys = cookie.keySet();
                    for (Iterator<String> iterator = keys.iterator(); iterator.hasNext(); ) {
                        key = iterator.next();
                        value = cookie.get(key);

                        rawData += key + "=" + value;

                    }
                    // If this is not the last entry add a delimiter (;) to the string
                    if (this.cookies.get(this.cookies.size() - 1) != cookie) {
                        rawData += "; ";
                    }
                }

                conn.setRequestProperty("Cookie", rawData);
            }

            // Write POST params to output stream
            if (METHOD_POST.equals(this.requestMethod) && !this.paramsPost.isEmpty()) {
                conn.setDoOutput(true); // Allow to connection to reserve an output stream
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(this.paramsPost, false));
                writer.flush();
                writer.close();
                os.close();
            }

            // Handle the response code of the executed request
            this.responseCode = conn.getResponseCode();

            // Store the header fields of the response
            this.headerFields = conn.getHeaderFields();

            // Check if the response code is an error code (400 or greather), if so, get the error stream
            if (this.responseCode >= 400) {
                reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
            } else {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            }

            // Read the response until it ends (null)
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }

            // Close the reader object
            reader.close();

            // Connect to the host
            conn.connect();

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (UnknownHostException e) {
            this.responseCode = 404;
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (SSLHandshakeException e) {
            this.responseCode = 403;
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (IOException e) {
            this.exception = e.getMessage();
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            // Close the connection
            if (conn != null) {
                conn.disconnect();
            }
        }

        this.output = sb.toString();

        // Return the whole response (StringBuilder)
        return this.output;
    }

    /**
     * Builds a correct query string from a NameValuePair list.
     *
     * @param params             The values which should be appended after the query or included into the post body.
     * @param convertToGetParams To use the returned String as GET parameters, prepend a '?' to the query.
     * @return String containing all GET or POST parameters ready to append them to a URL.
     * @throws UnsupportedEncodingException
     */
    private String getQuery(List<NameValuePair> params, boolean convertToGetParams) throws UnsupportedEncodingException {

        // Initialize StringBuilder obj to store the new URL+params
        StringBuilder result = new StringBuilder();

        // Iterate over the NameValuePair list
        boolean first = true;
        for (NameValuePair pair : params) {
            if (first) {
                first = false;

                // Append the '?' just on the first occurrence
                if (convertToGetParams)
                    result.append("?");
            } else
                result.append("&");

            // Build the parameter, prepared for HTTP query (encoded)
            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        // Return the concatenated query
        return result.toString();
    }

    /**
     * Makes all HTTPS connections trust any certificate and any host name, as the network search's
     * probe does when the trusted certificate setting is on.
     */
    public void setSSLAllTrusted() {
        try {
            TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) {}
                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) {}
            }};
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

    }

    /**
     * Sets the URL for the HTTP request, the query string will not be appended.
     *
     * @param url The HTTP URL to call
     */
    public void setURL(String url) {
        this.url = url;
    }

    /**
     * Sets the HTTP request method (POST, GET) for the request.
     *
     * @param method The string representation of the HTTP request method (POST, GET)
     */
    public void setRequestMethod(String method) {
        this.requestMethod = method;
    }

    /**
     * Sets the read timeout (in milliseconds) for the HTTP request.
     *
     * @param milliseconds Provide the integer for the read timeout (in milliseconds)
     */
    public void setReadTimeout(int milliseconds) {
        this.readTimeout = milliseconds;
    }

    /**
     * Sets the connect timeout (in milliseconds) for the HTTP request.
     *
     * @param milliseconds Provide the integer for the connect timeout (in milliseconds)
     */
    public void setConnectTimeout(int milliseconds) {
        this.connectTimeout = milliseconds;
    }

    /**
     * Gets the output of the HTTP request.
     *
     * @return the string containing the HTTP-Body
     */
    public String getOutput() {
        return this.output;
    }

    /**
     * Gets the HTTP-Response-Code
     *
     * @return integer containing the HTTP-Response-Code
     */
    public int getResponseCode() {
        return this.responseCode;
    }

    /**
     * Gets the message of occurred I/O errors
     *
     * @return String containing the message of the thrown exception when an error occurred
     */
    public String getException() {
        return this.exception;
    }

    /**
     * Adds a query (GET-Parameter) to the http url.
     *
     * @param key   The key (GET-Param) for the query
     * @param value The value assigned to the key.
     */
    public void addGetParameter(String key, String value) {
        this.paramsGet.add(new BasicNameValuePair(key, value));
    }

    /**
     * Adds a post parameter to the request body.
     *
     * @param key   The key for the post param
     * @param value The value for the key
     */
    public void addPostParameter(String key, String value) {
        this.paramsPost.add(new BasicNameValuePair(key, value));
    }

    public void addCookie(String key, String value) {
        HashMap<String, String> cookie = new HashMap<String, String>();
        cookie.put(key, value);
        this.cookies.add(cookie);
    }

    /**
     * Gets all cookies from the headerFields
     *
     * @return A List of cookie strings in the form of key=value
     */
    public List<String> getCookies() {
        return this.headerFields.get("Set-Cookie");
    }

    /**
     * Sets the HTTP-Authentication header for the HTTP request.
     *
     * @param usernamePasswordPair A String containing the username and password, separated by ':' (Username:Password)
     */
    public void setHTTPAuthentication(String usernamePasswordPair) {
        byte[] data = usernamePasswordPair.getBytes();
        this.httpAuthentication = "Basic " + Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Sets the HTTP-Authentication header for the HTTP request.
     *
     * @param username A String containing the username in plaintext
     * @param password A String containing the password in plaintext
     */
    public void setHTTPAuthentication(String username, String password) {
        String usernamePasswordPair = username + ":" + password;
        byte[] data = usernamePasswordPair.getBytes();
        this.httpAuthentication = "Basic " + Base64.encodeToString(data, Base64.NO_WRAP);
    }

}
