package com.calnobex.style;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the portal and shop API (https://portal.example and https://shop.example), which
 * cannot be had here. Serves POST /api/login and GET /api/notify/check over HTTPS on 127.0.0.1:443,
 * computing each reply from a JSON data file (accounts, batches, app release) and the request. The
 * build's hosts file and trust store (surefire's argLine) point both names at it.
 */
public class ApiStub {

    final HttpsServer server;
    private final JSONObject data;

    /** dataFile null means stubs/data.json. */
    public static ApiStub start(String dataFile) throws Exception {
        return new ApiStub(dataFile == null ? "stubs/data.json" : dataFile);
    }

    private ApiStub(String dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        // The certificate the build made for both names is also the app's trust store.
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String out = null;
        try {
            if (path.equals("/api/login") && ex.getRequestMethod().equals("POST")) out = login(ex);
            else if (path.equals("/api/notify/check")) out = check(ex.getRequestURI().getQuery());
        } catch (Exception e) {
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        if (out == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            byte[] b = out.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
        }
        ex.close();
    }

    /** The account with that phone and password gives its state; none gives "bad". */
    private String login(HttpExchange ex) throws Exception {
        JSONObject in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String state = "bad";
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a.getString("phone").equals(in.optString("phone")) && a.getString("pw").equals(in.optString("pw"))) {
                state = a.getString("state");
            }
        }
        if (state.equals("approved")) {
            ex.getResponseHeaders().add("Set-Cookie", "csess=" + UUID.randomUUID() + "; Path=/");
            return new JSONObject().put("ok", 1).toString();
        }
        return new JSONObject().put("ok", 0).put("why", state).toString();
    }

    /** The batches with an id above since, in file order, and the app release if the file has one. */
    private String check(String query) throws Exception {
        int since = 0;
        for (String p : query == null ? new String[0] : query.split("&")) {
            if (p.startsWith("since=")) since = Integer.parseInt(p.substring(6));
        }
        JSONArray all = data.getJSONArray("batches");
        JSONArray batches = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("id") > since) batches.put(all.getJSONObject(i));
        }
        JSONObject o = new JSONObject().put("batches", batches);
        if (data.has("app")) o.put("app", data.getJSONObject("app"));
        return o.toString();
    }
}
