/*
 * Stand-in for the support desk's server and for the support-code lookup service, neither of which
 * can be had here: a small HTTP (or HTTPS) server on 127.0.0.1, on the JDK's com.sun.net.httpserver,
 * that answers every request the app makes, written from the app's own requests and types. It keeps
 * its sessions by the shcust cookie. A run sets what the server says about itself, registers support
 * codes, and drives the technician's side with plain calls: connect, say, ask for screen sharing,
 * require a queue password, end; and reads what the person sent. A session is launched (in the
 * queue) as soon as it is created.
 */
package com.quanevik.supportserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SupportServer {
    private static final String SESSION_API = "/api/customer/v1/session/";

    /** CURRENT answers everything; OLD answers only /version; NONE answers nothing. */
    public enum Kind { CURRENT, OLD, NONE }

    // What /serverinfo.json and /version say; a run may change any of them.
    public volatile Kind kind = Kind.CURRENT;
    public volatile String brandingName = "Example Helpdesk";
    public volatile String brandingColor = "#2E7D32";
    public volatile String disclaimer;
    public volatile String privacyPolicyURL;
    public volatile boolean online = true;
    public volatile String version = "7.2";
    public volatile String[] detailsLabels = {};
    // What the status of a session suggests for screen capture, when set.
    public volatile Integer suggestedDelayMS;
    public volatile Integer jpegLevel;
    // While down, the session API answers 503.
    public volatile boolean down;

    private final HttpServer http;
    private final SSLContext sslContext;
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, CustomerSession> sessions = new HashMap<>();
    private CustomerSession latest;
    private String queuePassword;
    private int chatPutsToRefuse;

    /** One person's session, as the server keeps it. */
    public static class CustomerSession {
        public final String cookie = UUID.randomUUID().toString();
        public final JsonObject request;
        public boolean connected, ended, screenSharingAsked;
        public String technicianName, avatarBase64;
        public final List<JsonObject> history = new ArrayList<>();
        public final List<JsonObject> undelivered = new ArrayList<>();
        /** What the person sent through chat/put: content and imageBase64. */
        public final List<JsonObject> received = new ArrayList<>();
        /** Each screenshot: x, y, width and height of the decoded picture. */
        public final List<int[]> screenshots = new ArrayList<>();

        CustomerSession(JsonObject request) {
            this.request = request;
        }
    }

    /** A plain HTTP server on a free port of 127.0.0.1. */
    public SupportServer() throws IOException {
        this(false);
    }

    /**
     * With https, the server has a certificate of its own for 127.0.0.1, made here with the JDK's
     * keytool; see trustOnThisDevice.
     */
    public SupportServer(boolean https) throws IOException {
        InetSocketAddress local = new InetSocketAddress("127.0.0.1", 0);
        if (https) {
            sslContext = selfSignedContext();
            HttpsServer server = HttpsServer.create(local, 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            http = server;
        } else {
            sslContext = null;
            http = HttpServer.create(local, 0);
        }
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", e.toString());
            }
        });
        http.start();
    }

    public String address() {
        return (sslContext != null ? "https" : "http") + "://127.0.0.1:" + port();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Makes this JVM's HTTPS connections trust the server's certificate, as a device would once it is installed there. */
    public void trustOnThisDevice() {
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

    // ---- the lookup service and the technician's side ----

    /** The lookup answers this code with this server's address. */
    public synchronized void registerCode(String code) {
        codes.put(code, address());
    }

    /** New sessions need this password; null needs none. */
    public synchronized void requireQueuePassword(String password) {
        queuePassword = password;
    }

    /** The next chat/put requests are refused, as by a server that fails. */
    public synchronized void refuseChatPuts(int count) {
        chatPutsToRefuse = count;
    }

    public synchronized CustomerSession latest() {
        return latest;
    }

    public synchronized int sessionCount() {
        return sessions.size();
    }

    public synchronized void connect(String technicianName, String avatarBase64) {
        latest.technicianName = technicianName;
        latest.avatarBase64 = avatarBase64;
        latest.connected = true;
    }

    public synchronized void say(String text) {
        JsonObject message = message(latest.technicianName, text, true);
        latest.history.add(message);
        latest.undelivered.add(message);
    }

    public synchronized void askForScreenSharing() {
        latest.screenSharingAsked = true;
    }

    public synchronized void end() {
        latest.ended = true;
    }

    /** What the person sent, oldest first. */
    public synchronized List<JsonObject> received() {
        return new ArrayList<>(latest.received);
    }

    // ---- the requests ----

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        JsonObject request = body.length > 0
                ? new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class) : new JsonObject();

        if (path.equals("/dns")) {
            String code = request.get("code").getAsString();
            JsonObject answer = new JsonObject();
            boolean known = "get".equals(request.get("action").getAsString()) && codes.containsKey(code);
            answer.addProperty("success", known);
            if (known) {
                answer.addProperty("url", codes.get(code));
            } else {
                answer.addProperty("reason", "No support desk has this code");
                answer.addProperty("reasonCode", 1);
            }
            sendJson(exchange, answer);
        } else if (path.equals("/serverinfo.json") && kind == Kind.CURRENT) {
            sendJson(exchange, serverInfo());
        } else if (path.equals("/version") && kind != Kind.NONE) {
            send(exchange, 200, "text/plain", "SSuite-" + version);
        } else if (path.startsWith(SESSION_API) && kind == Kind.CURRENT) {
            if (down) {
                send(exchange, 503, "text/plain", "down");
            } else {
                session(exchange, path.substring(SESSION_API.length()), request);
            }
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private JsonObject serverInfo() throws IOException {
        JsonObject branding = new JsonObject();
        branding.addProperty("name", brandingName);
        branding.addProperty("colorHex", brandingColor);
        branding.addProperty("imageBase64", brandingImage());

        JsonArray details = new JsonArray();
        for (String label : detailsLabels) {
            JsonObject field = new JsonObject();
            field.addProperty("type", "text");
            field.addProperty("label", label);
            details.add(field);
        }

        JsonObject info = new JsonObject();
        info.add("branding", branding);
        info.addProperty("disclaimer", disclaimer);
        info.addProperty("privacyPolicyURL", privacyPolicyURL);
        info.addProperty("online", online);
        info.addProperty("version", "SSuite-" + version);
        info.add("details", details);
        return info;
    }

    /** A small square of the branding colour, as a base64 PNG. */
    private String brandingImage() throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                image.setRGB(x, y, Color.decode(brandingColor).getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private void session(HttpExchange exchange, String operation, JsonObject request) throws IOException {
        if (operation.equals("new")) {
            JsonObject answer = new JsonObject();
            JsonElement sent = request.get("queuePassword");
            if (queuePassword != null && (sent == null || !queuePassword.equals(sent.getAsString()))) {
                answer.addProperty("success", false);
                answer.addProperty("reason", "This queue needs its password");
                answer.addProperty("errorCode", 1);
            } else {
                latest = new CustomerSession(request);
                sessions.put(latest.cookie, latest);
                exchange.getResponseHeaders().add("Set-Cookie", "shcust=" + latest.cookie + "; Path=/");
                answer.addProperty("success", true);
            }
            sendJson(exchange, answer);
            return;
        }

        CustomerSession session = sessionOf(exchange);
        if (session == null) {
            if (operation.equals("status")) {
                // a session this server doesn't have: an old one
                JsonObject status = new JsonObject();
                status.addProperty("launched", false);
                sendJson(exchange, status);
            } else {
                send(exchange, 404, "text/plain", "no such session");
            }
            return;
        }

        switch (operation) {
            case "status": {
                JsonObject status = new JsonObject();
                status.addProperty("launched", true);
                status.addProperty("connected", session.connected);
                status.addProperty("ended", session.ended);
                status.addProperty("queuePasswordRequired", false);
                status.add("newChatMessages", take(session.undelivered));
                status.addProperty("showScreenRecordingPrompt", session.screenSharingAsked);
                session.screenSharingAsked = false;
                status.addProperty("suggestedDelayMS", suggestedDelayMS);
                status.addProperty("jpegLevel", jpegLevel);
                sendJson(exchange, status);
                break;
            }
            case "tech": {
                JsonObject tech = new JsonObject();
                tech.addProperty("technicianName", session.technicianName);
                tech.addProperty("avatarBase64", session.avatarBase64);
                sendJson(exchange, tech);
                break;
            }
            case "finish":
                session.ended = true;
                sendJson(exchange, success(true));
                break;
            case "chat/all":
                sendJson(exchange, new Gson().toJsonTree(session.history));
                break;
            case "chat/get":
                sendJson(exchange, take(session.undelivered));
                break;
            case "chat/put":
                if (chatPutsToRefuse > 0) {
                    chatPutsToRefuse--;
                    sendJson(exchange, success(false));
                    break;
                }
                for (JsonElement sent : request.getAsJsonArray("messages")) {
                    JsonObject message = sent.getAsJsonObject();
                    session.received.add(message);
                    JsonElement content = message.get("content");
                    session.history.add(message("Customer", content != null ? content.getAsString() : null, false));
                }
                sendJson(exchange, success(true));
                break;
            case "screenshot": {
                byte[] picture = Base64.getDecoder().decode(request.get("base64image").getAsString());
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
                session.screenshots.add(new int[]{request.get("x").getAsInt(), request.get("y").getAsInt(),
                        image.getWidth(), image.getHeight()});
                sendJson(exchange, success(true));
                break;
            }
            default:
                send(exchange, 404, "text/plain", "not found");
        }
    }

    /** The session named by a shcust cookie of the request. */
    private CustomerSession sessionOf(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String pair : header.split(";")) {
                    String[] nameValue = pair.trim().split("=", 2);
                    if (nameValue.length == 2 && nameValue[0].equals("shcust") && sessions.containsKey(nameValue[1])) {
                        return sessions.get(nameValue[1]);
                    }
                }
            }
        }
        return null;
    }

    private static JsonArray take(List<JsonObject> messages) {
        JsonArray array = new Gson().toJsonTree(messages).getAsJsonArray();
        messages.clear();
        return array;
    }

    private static JsonObject message(String name, String content, boolean fromTechnician) {
        JsonObject message = new JsonObject();
        message.addProperty("name", name);
        message.addProperty("content", content);
        message.addProperty("isTechnician", fromTechnician);
        message.addProperty("safeTime", System.currentTimeMillis());
        return message;
    }

    private static JsonObject success(boolean success) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", success);
        return answer;
    }

    private static void sendJson(HttpExchange exchange, JsonElement json) throws IOException {
        send(exchange, 200, "application/json", json.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static SSLContext selfSignedContext() throws IOException {
        char[] password = "changeit".toCharArray();
        Path store = Files.createTempFile("support-server", ".p12");
        Files.delete(store);
        try {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", store.toString(),
                    "-storepass", new String(password), "-keypass", new String(password))
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store.toFile())) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
            keys.init(keyStore, password);
            TrustManagerFactory trust = TrustManagerFactory.getInstance("SunX509");
            trust.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            Files.deleteIfExists(store);
        }
    }
}
