/*
 * Stand-in for the gym web site's backend, which can't be reached from here: one HTTP server on
 * localhost, started in-process by the tests and by the start command. It keeps its users in
 * memory, seeded from seed.json beside this file, and answers the app's API paths and the bill
 * pages. Taking money is a billing service: payments are refused unless a test turns them on.
 */
package com.galvirex.wodconnect.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubBackend {
    private static final String API = "/api/v1/mobile";
    private static final Pattern BILL = Pattern.compile("/bills/([0-9]+)(/pay|/success)?");
    private static StubBackend running;

    public static class User {
        int id;
        String email, password, firstName, lastName, slug, facebookToken;
        boolean isOwner;
        int unreadNotifications;
        final String authToken = UUID.randomUUID().toString();
        final Set<String> devices = new LinkedHashSet<>();

        public String getAuthToken() {
            return authToken;
        }

        public synchronized Set<String> getDevices() {
            return new LinkedHashSet<>(devices);
        }
    }

    private final List<User> users = new ArrayList<>();
    private final Set<String> bills = new LinkedHashSet<>();
    private final Map<String, String> billTokens = new HashMap<>();
    private final Set<String> paidBills = new LinkedHashSet<>();
    private volatile boolean paymentsAccepted;
    private volatile boolean maintenance;
    private HttpServer server;

    /**
     * Starts the backend once for this process and points the app's settings (BuildConfig) at it.
     * Must run before BuildConfig is first read.
     */
    public static synchronized StubBackend startForApp() throws IOException {
        if (running == null) {
            running = new StubBackend();
            running.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            running.server.createContext("/", running::handle);
            running.server.start();
            String url = running.getUrl();
            System.setProperty("wodconnect.base_url", url);
            System.setProperty("wodconnect.web_url", url);
            System.setProperty("wodconnect.domain_name", "localhost");
        }
        return running;
    }

    StubBackend() {
        InputStream seed = StubBackend.class.getResourceAsStream("seed.json");
        JsonObject data = JsonParser.parseReader(new InputStreamReader(seed, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject json = element.getAsJsonObject();
            User user = new User();
            user.id = json.get("id").getAsInt();
            user.email = json.get("email").getAsString();
            user.password = json.get("password").getAsString();
            user.firstName = json.get("first_name").getAsString();
            user.lastName = json.get("last_name").getAsString();
            user.slug = json.get("current_admin_gym_slug").getAsString();
            user.isOwner = json.get("is_owner").getAsBoolean();
            user.facebookToken = json.get("facebook_token").getAsString();
            user.unreadNotifications = json.get("unread_notifications").getAsInt();
            users.add(user);
        }
        for (JsonElement bill : data.getAsJsonArray("bills")) {
            bills.add(bill.getAsString());
        }
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public synchronized User findUser(String email) {
        for (User user : users) {
            if (user.email.equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    /** Only a test's own call turns payments on; nothing else does. */
    public void setPaymentsAccepted(boolean accepted) {
        paymentsAccepted = accepted;
    }

    /** While on, every API call answers 503, as the real site does during maintenance. */
    public void setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher bill = BILL.matcher(path);

            if (maintenance && path.startsWith(API + "/")) {
                sendJson(exchange, 503, error("Down for maintenance"));
            } else if (method.equals("POST") && path.equals(API + "/users")) {
                signup(exchange, JsonParser.parseString(body).getAsJsonObject());
            } else if (method.equals("POST") && path.equals(API + "/users/password_token_exchange")) {
                Map<String, String> form = parseForm(body);
                User user = findUser(form.getOrDefault("email", ""));
                if (user != null && user.password.equals(form.get("password"))) {
                    sendJson(exchange, 200, credentials(user));
                } else {
                    sendJson(exchange, 401, error("Invalid email or password"));
                }
            } else if (method.equals("POST") && path.equals(API + "/users/facebook_token_exchange")) {
                facebookTokenExchange(exchange, parseForm(body).getOrDefault("facebook_access_token", ""));
            } else if (path.startsWith(API + "/")) {
                User user = findByAuthToken(params.get("auth_token"));
                if (user == null) {
                    sendJson(exchange, 401, error("Invalid auth token"));
                } else if (method.equals("GET") && path.equals(API + "/users/get_user_info.json")) {
                    JsonObject info = credentials(user);
                    info.remove("authentication_token");
                    sendJson(exchange, 200, info);
                } else if (method.equals("GET") && path.equals(API + "/users/get_notifications_count.json")) {
                    JsonObject count = new JsonObject();
                    synchronized (this) {
                        count.addProperty("count", user.unreadNotifications);
                    }
                    sendJson(exchange, 200, count);
                } else if (path.matches(API + "/devices/[^/]+\\.json") && params.containsKey("apn_token")) {
                    devices(exchange, method, user, params.get("apn_token"));
                } else {
                    sendJson(exchange, 404, error("Not found"));
                }
            } else if (bill.matches() && bills.contains(bill.group(1))) {
                bill(exchange, method, bill.group(1), bill.group(2), parseForm(body));
            } else {
                sendHtml(exchange, 404, "<h1>Not found</h1>");
            }
        } catch (RuntimeException e) {
            sendJson(exchange, 400, error(String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private synchronized void signup(HttpExchange exchange, JsonObject payload) throws IOException {
        String email = string(payload, "email");
        String password = string(payload, "password");
        String firstName = string(payload, "first_name");
        String lastName = string(payload, "last_name");

        Map<String, List<String>> errors = new LinkedHashMap<>();
        if (!email.matches("[^@\\s]+@[^@\\s]+")) {
            errors.computeIfAbsent("email", k -> new ArrayList<>()).add("is invalid");
        } else if (findUser(email) != null) {
            errors.computeIfAbsent("email", k -> new ArrayList<>()).add("has already been taken");
        }
        if (password.length() < 6) {
            errors.computeIfAbsent("password", k -> new ArrayList<>()).add("is too short (minimum is 6 characters)");
        }
        if (firstName.trim().isEmpty()) {
            errors.computeIfAbsent("first_name", k -> new ArrayList<>()).add("can't be blank");
        }
        if (lastName.trim().isEmpty()) {
            errors.computeIfAbsent("last_name", k -> new ArrayList<>()).add("can't be blank");
        }
        if (!errors.isEmpty()) {
            sendJson(exchange, 200, errors(errors));
            return;
        }

        User user = new User();
        user.id = users.stream().mapToInt(u -> u.id).max().orElse(0) + 1;
        user.email = email;
        user.password = password;
        user.firstName = firstName;
        user.lastName = lastName;
        user.slug = "";
        users.add(user);
        sendJson(exchange, 200, credentials(user));
    }

    private synchronized void facebookTokenExchange(HttpExchange exchange, String facebookToken) throws IOException {
        for (User user : users) {
            if (facebookToken.equals(user.facebookToken)) {
                sendJson(exchange, 200, credentials(user));
                return;
            }
        }
        Map<String, List<String>> errors = new LinkedHashMap<>();
        errors.put("facebook_access_token", List.of("is invalid"));
        sendJson(exchange, 200, errors(errors));
    }

    private void devices(HttpExchange exchange, String method, User user, String pushToken) throws IOException {
        JsonObject result = new JsonObject();
        synchronized (user) {
            if (method.equals("POST")) {
                user.devices.add(pushToken);
            } else if (method.equals("DELETE")) {
                user.devices.remove(pushToken);
            } else {
                sendJson(exchange, 405, error("Method not allowed"));
                return;
            }
            result.addProperty("devices", user.devices.size());
        }
        sendJson(exchange, 200, result);
    }

    private void bill(HttpExchange exchange, String method, String billId, String action, Map<String, String> form) throws IOException {
        if (action == null && method.equals("GET")) {
            String token;
            synchronized (this) {
                token = billTokens.computeIfAbsent(billId, k -> UUID.randomUUID().toString());
            }
            sendHtml(exchange, 200, "<h1>Bill " + billId + (paidBills.contains(billId) ? " (paid)" : "") + "</h1>"
                    + "<form method=\"post\" action=\"/bills/" + billId + "/pay\">"
                    + "<input type=\"hidden\" name=\"authenticity_token\" value=\"" + token + "\">"
                    + "<input type=\"submit\" value=\"Pay\"></form>");
        } else if ("/pay".equals(action) && method.equals("POST")) {
            boolean paid;
            synchronized (this) {
                String token = billTokens.get(billId);
                paid = paymentsAccepted && token != null && token.equals(form.get("authenticity_token"));
                if (paid) {
                    paidBills.add(billId);
                    billTokens.remove(billId);
                }
            }
            exchange.getResponseHeaders().set("Location", "/bills/" + billId + (paid ? "/success" : ""));
            exchange.sendResponseHeaders(302, -1);
        } else if ("/success".equals(action) && method.equals("GET") && paidBills.contains(billId)) {
            sendHtml(exchange, 200, "<h1>Bill " + billId + " paid</h1>");
        } else {
            sendHtml(exchange, 404, "<h1>Not found</h1>");
        }
    }

    private synchronized User findByAuthToken(String authToken) {
        for (User user : users) {
            if (user.authToken.equals(authToken)) return user;
        }
        return null;
    }

    /** The keys that the app's Store.saveCredentials reads. */
    private JsonObject credentials(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("authentication_token", user.authToken);
        json.addProperty("billing_email", user.email);
        json.addProperty("first_name", user.firstName);
        json.addProperty("last_name", user.lastName);
        json.addProperty("id", user.id);
        json.addProperty("current_admin_gym_slug", user.slug);
        json.addProperty("is_owner", user.isOwner);
        json.addProperty("melvinia_user_hash", sha256("user-" + user.id + ":" + user.email));
        return json;
    }

    private static JsonObject errors(Map<String, List<String>> errors) {
        JsonObject fields = new JsonObject();
        errors.forEach((field, messages) -> {
            JsonArray array = new JsonArray();
            messages.forEach(array::add);
            fields.add(field, array);
        });
        JsonObject json = new JsonObject();
        json.add("errors", fields);
        return json;
    }

    private static JsonObject error(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("error", message);
        return json;
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** Parses a query string or form body; the first of repeated keys wins. */
    private static Map<String, String> parseForm(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null || raw.isEmpty()) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            result.putIfAbsent(key, value);
        }
        return result;
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, json.toString());
    }

    private static void sendHtml(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        send(exchange, status, "<!DOCTYPE html><html><body>" + body + "</body></html>");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
