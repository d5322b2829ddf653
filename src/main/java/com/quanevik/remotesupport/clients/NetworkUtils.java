/*
 * Runs HTTP requests on Android AsyncTask background threads and hands the text or Gson-parsed
 * JSON result to a Completion on the main thread. The public helpers turn a string into a URL,
 * optionally serialize a body to UTF-8 JSON, and start an HTTPRequestTask. JSONRequestTask wraps
 * the caller's handler in JSONCompletion so that the response text is parsed before it is
 * delivered. Every failure during the HTTP exchange reaches the callback as
 * UnableToConnectToServerException with a null result. A single static CookieManager, installed as
 * the process-wide CookieHandler, keeps cookies across requests and backs the cookie helpers,
 * while safeParseURL splits loose server addresses into host, port and protocol.
 */
package com.quanevik.remotesupport.clients;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.quanevik.remotesupport.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class NetworkUtils {
    /**
     * Timeouts are in milliseconds and apply separately to connecting and to each read.
     */
    public static final int DEFAULT_TIMEOUT = 10000; // 10s
    public static final int LONG_TIMEOUT = 20000; // 20s


    private final static CookieManager cookieManager = new CookieManager();
    static{
        // As the default CookieHandler it makes HttpURLConnection store cookies from responses and
        // send them on later requests, which is how the session cookie read after session creation
        // gets into the store.
        CookieHandler.setDefault(cookieManager);
    }


    /**
     * Holds the pieces of an address from safeParseURL; port may be -1 or out of range and
     * protocol may be null, and the getters fill in the defaults.
     */
    public static class URLParts {
        final String hostname;
        final int port;
        final String urlProtocol;

        public URLParts(String hostname, int port, String urlProtocol) {
            this.hostname = hostname;
            this.port = port;
            this.urlProtocol = urlProtocol;
        }

        public String getHostname() {
            return hostname;
        }

        /**
         * Example: port -1 with protocol "http" gives 80, with a null protocol gives 443; a port
         * from 1 to 65535 is returned as given.
         */
        public int getPort() {
            if (port > 0 && port < 65536) {
                return port;
            }

            String protocol = getProtocol();
            if (protocol != null && protocol.equals("http")) {
                return 80;
            }

            return 443;
        }

        /**
         * A stored protocol wins; without one, port 80 implies http and anything else implies
         * https, so "host:80" becomes http and "host" becomes https.
         */
        public String getProtocol() {
            if (urlProtocol != null) {
                return urlProtocol;
            } else if (port == 80) {
                return "http";
            } else {
                return "https";
            }
        }

        public String getCompleteURL() {
            return getProtocol() + "://" + hostname + ":" + getPort();
        }
    }

    public static URLParts safeParseURL(String url) {
        String address = url.trim();
        String protocol = null;

        int protocolIndex = address.indexOf("://");
        // A match at index 0, as in "://x", is not taken as a scheme, so a scheme needs at least
        // one character.
        if (protocolIndex > 0) {
            protocol = address.substring(0, protocolIndex);
            protocolIndex += 3;
            address = address.substring(protocolIndex);
        }

        // Remove any leading slashes
        while (address.startsWith("/")) {
            address = address.substring(1);
        }

        // Remove subpages / path stuff
        int firstPath = address.indexOf('/');
        if (firstPath > -1) {
            address = address.substring(0,firstPath);
        }

        if (address.length() == 0) {
            return null;
        }

        // Is there a port number
        int colon = address.indexOf(':');
        int port = -1;
        // Trace: "myhost:8443/app" arrives here as "myhost:8443", giving host "myhost" and port
        // 8443; a non-numeric port such as "myhost:abc" leaves port at -1, so URLParts chooses the
        // default.
        if (colon != -1) {
            String portString = address.substring(colon+1);
            try{
                port = Integer.parseInt(portString);
            } catch(Throwable t){}
            address = address.substring(0,colon);
        }

        return new URLParts(address,port,protocol);
    }

    /**
     * Returns only the host, without scheme, port or path; null for null input or for an address
     * with no host text.
     */
    public static String extractDomainFrom(String input) {
        if (input == null) {
            return null;
        }

        URLParts parts = NetworkUtils.safeParseURL(input);
        if (parts != null) {
            return parts.getHostname();
        }

        return null;
    }

    /**
     * Null maps to null rather than to an exception; a malformed string becomes
     * InvalidServerAddressException so callers can report it through their completion.
     */
    public static URL toURL(String url) throws InvalidServerAddressException {
        if (url == null) {
            return null;
        }

        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new InvalidServerAddressException();
        }
    }

    /**
     * An unparseable address is reported to the completion at once, on the caller's thread, and no
     * task is started.
     */
    public static void downloadTextFromURL(final String url, Completion<String, Exception> completion) {
        try {
            downloadTextFromURL(toURL(url), completion);
        } catch (InvalidServerAddressException e) {
            completion.register(null,e);
        }
    }
    /**
     * With no body the task keeps HttpURLConnection's default GET method and uses the default
     * timeout.
     */
    public static void downloadTextFromURL(final URL url, Completion<String, Exception> completion) {
        HTTPRequestTask task = new HTTPRequestTask(completion);
        task.execute(url);
    }

    /**
     * The body is sent as a POST with Content-Type application/json, whatever the bytes contain.
     */
    public static void postToURL(URL url, byte[] data, int timeout, Completion<String, Exception> completion) {
        HTTPRequestTask task = new HTTPRequestTask(data, timeout, completion);
        task.execute(url);
    }

    public static void postToURL(URL url, byte[] data, Completion<String, Exception> completion) {
        HTTPRequestTask task = new HTTPRequestTask(data, completion);
        task.execute(url);
    }

    /**
     * Same as the URL overload, but a bad address fails immediately through the completion and no
     * task is started.
     */
    public static void postToURL(String url, byte[] data, int timeout, Completion<String, Exception> completion) {
        URL theURL = null;
        try {
            theURL = toURL(url);
        } catch (InvalidServerAddressException e) {
            e.printStackTrace();
            completion.register(null,e);
            return;
        }

        HTTPRequestTask task = new HTTPRequestTask(data, timeout, completion);
        task.execute(theURL);
    }


    public static void postToURL(String url, byte[] data, Completion<String, Exception> completion) {
        postToURL(url, data, DEFAULT_TIMEOUT, completion);
    }


    public static class WrongServerVersionException extends Exception {}
    public static class InvalidServerAddressException extends Exception {
    }
    /**
     * Wraps whatever failed inside a request so that completions see a single exception type; the
     * cause is kept when there was one.
     */
    public static class UnableToConnectToServerException extends Exception {
        public UnableToConnectToServerException(Exception e) { super(e); }
        public UnableToConnectToServerException() { super(); }
    }

    /**
     * Adapts a text completion to a typed one: transport errors pass through unchanged, otherwise
     * Gson parses the body into jClass, and a parse failure is delivered as the error with a null
     * result.
     */
    static class JSONCompletion<J> implements NetworkUtils.Completion<String, Exception> {
        private final Completion<J, Exception> jsonCompletionHandler;
        private final Class<J> jClass;

        public JSONCompletion(Class<J> jClass, Completion<J, Exception> jsonCompletionHandler) {
            this.jsonCompletionHandler = jsonCompletionHandler;
            this.jClass = jClass;
        }

        @Override
        public void register(String result, Exception error) {
            if (error != null) {
                jsonCompletionHandler.register(null, error);
                return;
            }

            Gson gson = new Gson();
            try {
                J jResult = gson.fromJson(result, jClass);
                jsonCompletionHandler.register(jResult, null);
            } catch(Exception e) {
                jsonCompletionHandler.register(null, e);
            }
        }
    }



    /**
     * An HTTPRequestTask whose completion is a JSONCompletion, so the same background request
     * delivers a parsed object instead of raw text.
     */
    static class JSONRequestTask<J> extends HTTPRequestTask {
        public JSONRequestTask(Class<J> jClass, Completion<J, Exception> jsonCompletionHandler) {
            this(null, jClass, jsonCompletionHandler);
        }

        public JSONRequestTask(byte[] dataToPost, Class<J> jClass, Completion<J, Exception> jsonCompletionHandler) {
            this(dataToPost, DEFAULT_TIMEOUT, jClass, jsonCompletionHandler);
        }

        public JSONRequestTask(byte[] dataToPost, int timeoutInterval, Class<J> jClass, Completion<J, Exception> jsonCompletionHandler) {
            super(dataToPost, timeoutInterval, new JSONCompletion<>(jClass, jsonCompletionHandler));
        }


    }

    /**
     * Performs one HTTP exchange per execute: doInBackground runs off the main thread and records
     * any failure in error, then onPostExecute passes the body or that error to the completion on
     * the main thread. As with any AsyncTask, an instance can be executed only once.
     */
    public static class HTTPRequestTask extends AsyncTask<URL, Integer, String> {
        private final Completion<String, Exception> completion;
        private final byte[] dataToPost;
        private final int timeoutInterval;

        /**
         * Set only on failure and stays null when a body is returned.
         */
        protected Exception error = null;

        public HTTPRequestTask(byte[] dataToPost, int timeoutInterval, Completion<String, Exception> completion) {
            this.completion = completion;
            this.dataToPost = dataToPost;
            this.timeoutInterval = timeoutInterval;
        }

        public HTTPRequestTask(Completion<String, Exception> completion) {
            this(null, completion);
        }

        public HTTPRequestTask(byte[] dataToPost, Completion<String, Exception> completion) {
            this(dataToPost, DEFAULT_TIMEOUT, completion);
        }

        @Override
        public String doInBackground(URL... urls) {
            String requestId = UUID.randomUUID().toString();
            long startRequest = System.currentTimeMillis();
            try {
                System.out.println("[" + requestId + "] Hitting " + urls[0] + " / timeout:" + this.timeoutInterval);
                HttpURLConnection urlConnection = (HttpURLConnection) urls[0].openConnection();
                urlConnection.setUseCaches(false);
                urlConnection.setReadTimeout(this.timeoutInterval);
                urlConnection.setConnectTimeout(this.timeoutInterval);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                System.out.println("DataToPost: " + dataToPost);
                if (dataToPost != null) {
                    System.out.println("DataToPostLength: " + dataToPost.length);
                }
                // The presence of a body decides the method: with data it becomes a POST with an
                // explicit Content-Length, without data the connection keeps its default GET.
                if (dataToPost != null) {
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Length", String.valueOf(dataToPost.length));
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(dataToPost);
                    os.flush();
                }

                // Only status 200 counts as success, and its body is decoded as UTF-8; any other
                // status logs both response streams and then becomes
                // UnableToConnectToServerException.
                if (urlConnection.getResponseCode() == 200) {
                    System.out.println("["+requestId+"] Response (took "+(System.currentTimeMillis()-startRequest)+")!");
                    InputStream in = urlConnection.getInputStream();
                    byte[] data = Utils.readAllFromStream(in);
                    return new String(data, StandardCharsets.UTF_8);
                } else {
                    System.out.println("HTTP Response code: "+urlConnection.getResponseCode());
                    byte[] data = Utils.readAllFromStream(urlConnection.getErrorStream());
                    byte[] data2 = Utils.readAllFromStream(urlConnection.getInputStream());
                    System.out.println(new String(data2, StandardCharsets.UTF_8));
                    System.out.println(new String(data, StandardCharsets.UTF_8));
                    throw new UnableToConnectToServerException();
                }

            } catch (Exception e) {
                System.out.println("["+requestId+"] FAILED  (took "+(System.currentTimeMillis()-startRequest)+")!");
                e.printStackTrace();
                // A non-200 status already arrives as UnableToConnectToServerException; any other
                // exception, such as a timeout or I/O error, is wrapped so the completion always
                // sees that type, together with a null result.
                if (e instanceof UnableToConnectToServerException) {
                    error = e;
                } else {
                    error = new UnableToConnectToServerException(e);
                }
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread, so completions may touch the UI; result is null exactly
            // when error is set.
            completion.register(result, error);
        }
    }


    /**
     * Receives a result or an error; the callers here pass null in place of whichever one is
     * absent.
     */
    public interface Completion<T, E> {
        void register(T result, E error);
    }



    /**
     * Without a body the request goes out as a GET; the parsed response reaches the handler on the
     * main thread.
     */
    public static <T> void doJSONPost(String url, Class<T> jClass, final Completion<T, Exception> jsonCompletionHandler) {
        doJSONPost(url, DEFAULT_TIMEOUT, jClass, jsonCompletionHandler);
    }

    public static <T> void doJSONPost(String url, int timeout, Class<T> jClass, final Completion<T, Exception> jsonCompletionHandler) {
        doJSONPost(url, null, timeout, jClass, jsonCompletionHandler);
    }

    public static <T> void doJSONPost(String url, Object jsonObject, Class<T> jClass, final Completion<T, Exception> jsonCompletionHandler) {
        doJSONPost(url, jsonObject, DEFAULT_TIMEOUT, jClass, jsonCompletionHandler);
    }

    /**
     * Any body object is serialized with Gson to UTF-8 JSON before the task starts; an invalid URL
     * or a serialization error is reported synchronously to the handler and no request is made.
     */
    public static <T> void doJSONPost(String url, Object jsonObject, int timeout, Class<T> jClass, final Completion<T, Exception> jsonCompletionHandler) {
        URL theURL = null;
        try {
            theURL = toURL(url);
        } catch (InvalidServerAddressException e) {
            e.printStackTrace();
            jsonCompletionHandler.register(null,e);
            return;
        }

        byte[] dataToPost = null;
        if (jsonObject != null) {
            try {
                String jsonBody = new Gson().toJson(jsonObject);
                dataToPost = jsonBody.getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                jsonCompletionHandler.register(null,e);
                return;
            }
        }

        JSONRequestTask<T> task = new JSONRequestTask<>(dataToPost, timeout, jClass, jsonCompletionHandler);
        task.execute(theURL);
    }

    /**
     * Removes every cookie with that name for the URI; matches are collected first and removed
     * afterwards, so the store is not changed while its list is being iterated.
     */
    public static void removeCookie(URI uri, String cookieName) {
        List<HttpCookie> list = cookieManager.getCookieStore().get(uri);
        ArrayList<HttpCookie> toRemove = new ArrayList<>();
        for (HttpCookie c : list) {
            if (c.getName().equals(cookieName)) {
                toRemove.add(c);
            }
        }
        for (HttpCookie c : toRemove) {
            System.out.println("[SessionController] Removed session cookie");
            cookieManager.getCookieStore().remove(uri, c);
        }
    }


    /**
     * Returns the value of the first cookie with that name that the store holds for the URI, or
     * null when there is none.
     */
    public static String getCookieValue(URI uri, String cookieName) {
        List<HttpCookie> list = cookieManager.getCookieStore().get(uri);
        if (list != null) {
            for (HttpCookie c : list) {
                if (c.getName().equals(cookieName)) {
                    System.out.println("[NetworkUtils] Got cookie "+cookieName);
                    return c.getValue();
                }
            }
        }

        return null;
    }

    /**
     * Stores a cookie valid for all paths; forDomain serves both as the cookie domain and, through
     * URI.create, as the store key, so it has to be a valid URI string.
     */
    public static void setCookie(String name, String value, String forDomain) {
        System.out.println("[NetworkUtils] Setting cookie "+name+" for " + forDomain);

        HttpCookie cookie = new HttpCookie(name, value);
        cookie.setVersion(0);
        cookie.setDomain(forDomain);
        cookie.setMaxAge(86400000);
        cookie.setPath("/");

        cookieManager.getCookieStore().add(URI.create(forDomain), cookie);
    }


}
